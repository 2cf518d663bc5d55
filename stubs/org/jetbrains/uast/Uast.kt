// Stand-in for the host IDE's UAST over the stand-in's PSI.
package org.jetbrains.uast

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

interface UElement {
  val sourcePsi: PsiElement
}

class UClass(override val sourcePsi: PsiClass) : UElement

class UAnnotation(override val sourcePsi: PsiAnnotation) : UElement

fun getUParentForIdentifier(identifier: PsiElement): UElement? = (identifier.parent as? PsiClass)?.let { UClass(it) }

/**
 * Converts only classes and annotations, unlike real UAST, which also converts methods and fields.
 */
inline fun <reified T : UElement> PsiElement?.toUElement(): T? = when (this) {
  is PsiClass -> UClass(this)
  is PsiAnnotation -> UAnnotation(this)
  else -> null
} as? T

val UAnnotation.namePsiElement: PsiElement
  get() = sourcePsi.nameReferenceElement

fun <T : PsiElement> UElement.getAsJavaPsiElement(cls: Class<T>): T? = sourcePsi.takeIf { cls.isInstance(it) }?.let { cls.cast(it) }
