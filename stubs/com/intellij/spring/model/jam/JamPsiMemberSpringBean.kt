// Stand-in for the host's bundled stereotype bean of a class.
package com.intellij.spring.model.jam

import com.intellij.jam.JamClassMeta
import com.intellij.psi.PsiClass
import com.intellij.spring.model.CommonSpringBean

class JamPsiMemberSpringBean(override val beanClass: PsiClass) : CommonSpringBean {
  companion object {
    @JvmField val PSI_MEMBER_SPRING_BEAN_JAM_KEY = JamClassMeta<JamPsiMemberSpringBean>("PsiMemberSpringBean")

    val STEREOTYPES = setOf("org.springframework.stereotype.Component", "org.springframework.stereotype.Service",
                            "org.springframework.stereotype.Repository", "org.springframework.stereotype.Controller",
                            "org.springframework.web.bind.annotation.RestController", "org.springframework.context.annotation.Configuration",
                            "org.springframework.boot.autoconfigure.SpringBootApplication")
  }
}
