// Stand-in for the host IDE's PSI of a class.
package com.intellij.psi

import com.intellij.openapi.project.Project

open class PsiElement(val project: Project, val text: String, val parent: PsiElement? = null)

class PsiAnnotation(project: Project, val qualifiedName: String, parent: PsiElement) : PsiElement(project, "@$qualifiedName", parent) {
  val nameReferenceElement = PsiElement(project, qualifiedName.substringAfterLast('.'), this)
}

class PsiClass(project: Project, val qualifiedName: String, annotationNames: List<String> = emptyList(), val containingClass: PsiClass? = null) :
  PsiElement(project, qualifiedName) {
  val annotations: List<PsiAnnotation> = annotationNames.map { PsiAnnotation(project, it, this) }
  val nameIdentifier = PsiElement(project, qualifiedName.substringAfterLast('.'), this)
  /**
   * Always valid here; a platform PsiClass stops being valid once its file changes.
   */
  val isValid = true
}

object JavaPsiFacade {
  val classes = java.util.concurrent.ConcurrentHashMap<String, PsiClass>()

  @JvmStatic fun findClass(qualifiedName: String?): PsiClass? = qualifiedName?.let { classes[it] }
}
