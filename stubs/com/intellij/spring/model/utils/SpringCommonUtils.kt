// Stand-in for the host's Spring helpers.
package com.intellij.spring.model.utils

import com.intellij.psi.PsiClass

object SpringCommonUtils {
  /** A concrete class can be a bean; the stand-in's classes are all concrete. */
  @JvmStatic fun isSpringBeanCandidateClass(psiClass: PsiClass?): Boolean = psiClass != null && psiClass.isValid
}
