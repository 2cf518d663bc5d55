// Stand-in for the host's bundled Spring helpers.
package com.intellij.spring.model.utils

import com.intellij.psi.PsiClass

object SpringCommonUtils {
  @JvmStatic fun isSpringBeanCandidateClass(psiClass: PsiClass?): Boolean = psiClass != null && psiClass.isValid
}
