// Stand-in for the host's bundled JAM service.
package com.intellij.jam

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.spring.model.jam.JamPsiMemberSpringBean

class JamClassMeta<T>(val name: String)

class JamService {
  /**
   * The key is ignored: any stereotype-annotated class gives a bean, whereas the real service
   * answers per meta.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getJamElement(key: JamClassMeta<T>, psiClass: PsiClass): T? =
    if (psiClass.annotations.any { it.qualifiedName in JamPsiMemberSpringBean.STEREOTYPES }) JamPsiMemberSpringBean(psiClass) as T else null

  companion object {
    private val instance = JamService()
    @JvmStatic fun getJamService(project: Project) = instance
  }
}
