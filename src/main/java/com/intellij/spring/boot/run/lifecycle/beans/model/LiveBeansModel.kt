package com.intellij.spring.boot.run.lifecycle.beans.model

import com.intellij.psi.PsiClass
import com.intellij.spring.runtime.SpringRuntimeBean
import com.intellij.spring.runtime.SpringRuntimeResource
import com.intellij.spring.runtime.SpringRuntimeResourceContext

class LiveBeansModel(val beans: List<LiveBean>) {
  class LiveContext(val id: String) : SpringRuntimeResourceContext

  class LiveResource(private val description: String?) : SpringRuntimeResource {
    override fun hasDescription(): Boolean = !description.isNullOrEmpty()

    override fun matchesClass(psiClass: PsiClass, checkSources: Boolean): Boolean =
      description?.contains(binaryName(psiClass).replace('.', '/') + ".class") == true
  }

  class LiveBean(override val name: String, val type: String?, override val resource: LiveResource?, val context: LiveContext) : SpringRuntimeBean {
    override fun matches(psiClass: PsiClass): Boolean = type?.substringBefore("$$") == binaryName(psiClass)
  }

  companion object {
    /** The name the running application gives a class, com.example.App$Nested for a nested one. */
    private fun binaryName(psiClass: PsiClass): String =
      psiClass.containingClass?.let { binaryName(it) + "$" + psiClass.qualifiedName.substringAfterLast('.') } ?: psiClass.qualifiedName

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
