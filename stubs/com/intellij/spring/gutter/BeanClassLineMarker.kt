// Stand-in for the host's bundled bean gutter extension point.
package com.intellij.spring.gutter

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

interface BeanClassLineMarker {
  fun annotate(psiClass: PsiClass, psiElement: PsiElement, result: MutableCollection<in LineMarkerInfo<*>?>)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<BeanClassLineMarker>("com.intellij.spring.beanClassLineMarker")
  }
}
