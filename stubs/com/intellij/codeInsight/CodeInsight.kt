// Stand-in for the host IDE's annotation lookup.
package com.intellij.codeInsight

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass

object AnnotationUtil {
  @JvmStatic fun findAnnotation(psiClass: PsiClass, vararg qualifiedNames: String): PsiAnnotation? =
    psiClass.annotations.firstOrNull { it.qualifiedName in qualifiedNames }
}
