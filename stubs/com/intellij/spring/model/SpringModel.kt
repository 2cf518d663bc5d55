// Stand-in for the host's Spring model: a bean the host's model declares for a class.
package com.intellij.spring.model

import com.intellij.psi.PsiClass

interface CommonSpringBean {
  val beanClass: PsiClass?
}
