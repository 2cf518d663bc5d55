// Stand-in for the host's beans of a class that come from other declarations (XML, @Bean methods),
// as the host's part declares them.
package com.intellij.spring.java

import com.intellij.psi.PsiClass
import com.intellij.spring.model.CommonSpringBean

class SpringJavaClassInfo(private val psiClass: PsiClass) {
  class BeanPointer(val springBean: CommonSpringBean, val isValid: Boolean = true)
  class Resolved(val beans: List<BeanPointer>)

  fun resolve() = Resolved(declaredBeans[psiClass.qualifiedName].orEmpty().map { BeanPointer(it) })

  companion object {
    /** Beans declared for a class outside its annotations, by qualified class name. */
    val declaredBeans = java.util.concurrent.ConcurrentHashMap<String, List<CommonSpringBean>>()

    @JvmStatic fun getSpringJavaClassInfo(psiClass: PsiClass) = SpringJavaClassInfo(psiClass)
  }
}
