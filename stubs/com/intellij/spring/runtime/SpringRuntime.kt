// Stand-in for the host's bundled Spring runtime beans.
package com.intellij.spring.runtime

import com.intellij.psi.PsiClass

interface SpringRuntimeResource {
  fun hasDescription(): Boolean
  fun matchesClass(psiClass: PsiClass, checkSources: Boolean): Boolean
}

interface SpringRuntimeResourceContext

interface SpringRuntimeBean {
  val name: String
  val resource: SpringRuntimeResource?
  fun matches(psiClass: PsiClass): Boolean
}
