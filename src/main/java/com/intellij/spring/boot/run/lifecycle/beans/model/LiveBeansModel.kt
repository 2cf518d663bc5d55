package com.intellij.spring.boot.run.lifecycle.beans.model

import com.intellij.psi.PsiClass
import com.intellij.spring.runtime.SpringRuntimeBean
import com.intellij.spring.runtime.SpringRuntimeResource
import com.intellij.spring.runtime.SpringRuntimeResourceContext

/**
 * The beans of a running application, by application context.
 */
class LiveBeansModel(val beans: List<LiveBean>) {
  class LiveContext(val id: String) : SpringRuntimeResourceContext

  class LiveResource(private val description: String?) : SpringRuntimeResource {
    override fun hasDescription(): Boolean = !description.isNullOrEmpty()

    /** The resource is the class file of the class, as `file [...]` or `class path resource [...]`. */
    override fun matchesClass(psiClass: PsiClass, checkSources: Boolean): Boolean =
      description?.contains(psiClass.qualifiedName.replace('.', '/') + ".class") == true
  }

  class LiveBean(override val name: String, val type: String?, override val resource: LiveResource?, val context: LiveContext) : SpringRuntimeBean {
    /** A proxy class of the bean's class counts as that class. */
    override fun matches(psiClass: PsiClass): Boolean = type?.substringBefore("$$") == psiClass.qualifiedName
  }

  companion object {
    /** Reads the data of the beans endpoint; null when it is not a map. */
    fun parse(data: Any?): LiveBeansModel? {
      val contexts = (data as? Map<*, *>)?.get("contexts") as? Map<*, *> ?: return null
      return LiveBeansModel(contexts.flatMap { (contextId, context) ->
        val liveContext = LiveContext(contextId.toString())
        ((context as? Map<*, *>)?.get("beans") as? Map<*, *>).orEmpty().map { (name, bean) ->
          val details = bean as? Map<*, *>
          LiveBean(name.toString(), details?.get("type")?.toString(), LiveResource(details?.get("resource")?.toString()), liveContext)
        }
      })
    }
  }
}
