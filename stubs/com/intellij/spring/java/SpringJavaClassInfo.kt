// Stand-in for the host's bundled beans of a class from other declarations.
package com.intellij.spring.java

import com.intellij.psi.PsiClass
import com.intellij.spring.model.CommonSpringBean

class SpringJavaClassInfo(private val psiClass: PsiClass) {
  class BeanPointer(val springBean: CommonSpringBean, val isValid: Boolean = true)
  class Resolved(val beans: List<BeanPointer>)

  /**
   * Reads only declaredBeans; the host's resolves beans from the Spring model.
   */
  fun resolve() = Resolved(declaredBeans[psiClass.qualifiedName].orEmpty().map { BeanPointer(it) })

  companion object {
    val declaredBeans = java.util.concurrent.ConcurrentHashMap<String, List<CommonSpringBean>>()

    @JvmStatic fun getSpringJavaClassInfo(psiClass: PsiClass) = SpringJavaClassInfo(psiClass)
  }
}
