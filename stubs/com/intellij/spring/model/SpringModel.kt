// Stand-in for the host's bundled Spring model bean.
package com.intellij.spring.model

import com.intellij.psi.PsiClass

interface CommonSpringBean {
  val beanClass: PsiClass?
}
