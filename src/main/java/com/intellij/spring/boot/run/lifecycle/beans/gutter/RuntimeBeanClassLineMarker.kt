/*
 * Adds a live-bean gutter icon to Spring bean classes while runtime bean models from a running
 * application are available. annotate resolves the class that owns the identifier and moves the
 * icon onto the name of a @SpringBootApplication or @EnableAutoConfiguration annotation when the
 * class has one. annotateClass then builds the bean list and a matcher, and
 * LiveBeansNavigationHandler adds the marker to result.
 */
package com.intellij.spring.boot.run.lifecycle.beans.gutter

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.jam.JamService
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.spring.gutter.BeanClassLineMarker
import com.intellij.spring.java.SpringJavaClassInfo
import com.intellij.spring.model.jam.JamPsiMemberSpringBean
import com.intellij.spring.model.utils.SpringCommonUtils
import com.intellij.spring.runtime.SpringRuntimeBean
import com.intellij.spring.runtime.SpringRuntimeResourceContext

import java.util.function.BiPredicate

import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getAsJavaPsiElement
import org.jetbrains.uast.getUParentForIdentifier
import org.jetbrains.uast.namePsiElement
import org.jetbrains.uast.toUElement

class RuntimeBeanClassLineMarker : BeanClassLineMarker {
  override fun annotate(psiClass: PsiClass,
                        psiElement: PsiElement,
                        result: MutableCollection<in LineMarkerInfo<*>?>) {
    // Returning early skips all UAST and model work when no runtime models exist.
    if (!LiveBeansNavigationHandler.hasLiveBeansModels(psiElement)) {
      return
    }

    // Only an identifier whose parent is a class gets a marker.
    val elementToProcess = getUParentForIdentifier(psiElement)
    if (elementToProcess is UClass) {
      // Falls back to the identifier itself when neither annotation is present.
      val nameIdentifier = adjustNameIdentifier(psiClass) ?: psiElement
      annotateClass(nameIdentifier, elementToProcess, result)
    }
  }

  private fun adjustNameIdentifier(psiClass: PsiClass): PsiElement? {
    val annotation = AnnotationUtil.findAnnotation(psiClass,
                                                   "org.springframework.boot.autoconfigure.SpringBootApplication",
                                                   "org.springframework.boot.autoconfigure.EnableAutoConfiguration")?.toUElement<UAnnotation>()
    return annotation?.namePsiElement
  }

  private fun annotateClass(nameIdentifier: PsiElement, uClass: UClass, result: MutableCollection<in LineMarkerInfo<*>>) {
    val psiClass = uClass.getAsJavaPsiElement(PsiClass::class.java) ?: return
    // Classes that cannot be Spring beans get no marker.
    if (!SpringCommonUtils.isSpringBeanCandidateClass(psiClass)) {
      return
    }

    val jamSpringBean = JamService.getJamService(psiClass.project).getJamElement(JamPsiMemberSpringBean.PSI_MEMBER_SPRING_BEAN_JAM_KEY, psiClass)
    if (jamSpringBean != null) {
      // A runtime bean matches only if it has a resource, a described resource also matches the
      // class, and the bean itself matches the class.
      val beanMatcher = BiPredicate<SpringRuntimeBean, SpringRuntimeResourceContext> { runtimeBean: SpringRuntimeBean, _: SpringRuntimeResourceContext ->
        runtimeBean.resource?.let {
          if (it.hasDescription() && !it.matchesClass(psiClass, true)) {
            return@BiPredicate false
          }

          runtimeBean.matches(psiClass)
        } ?: false
      }

      LiveBeansNavigationHandler.addLiveBeansGutterIcon(listOf(jamSpringBean), beanMatcher, nameIdentifier, false, result)
    }
    else {
      // Without a JAM bean, the valid beans from the class info are used, and any runtime bean is
      // accepted.
      val beans = SpringJavaClassInfo.getSpringJavaClassInfo(psiClass).resolve().beans
      val mappedBean = beans.mapNotNull {
        when (it.isValid) {
          true -> it.springBean
          false -> null
        }
      }
      if (mappedBean.isNotEmpty()) {
        LiveBeansNavigationHandler.addLiveBeansGutterIcon(mappedBean, BiPredicate { _, _ -> true }, nameIdentifier, false, result)
      }
    }
  }
}
