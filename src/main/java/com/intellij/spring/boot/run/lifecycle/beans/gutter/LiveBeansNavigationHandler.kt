/*
 * Gathers live bean models from every tracked running application. It uses them to add a gutter
 * marker that lists the running beans matching a statically known bean.
 */
package com.intellij.spring.boot.run.lifecycle.beans.gutter

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager
import com.intellij.spring.boot.run.lifecycle.beans.BeansEndpoint
import com.intellij.spring.boot.run.lifecycle.beans.model.LiveBeansModel
import com.intellij.spring.model.CommonSpringBean
import com.intellij.spring.runtime.SpringRuntimeBean
import com.intellij.spring.runtime.SpringRuntimeResourceContext
import java.util.function.BiPredicate

object LiveBeansNavigationHandler {
  /**
   * Uses a fresh BeansEndpoint for each call and skips applications whose current beans value is
   * null, so the list is empty when no application has beans data.
   */
  private fun liveBeansModels(element: PsiElement): List<LiveBeansModel> {
    val endpoint = BeansEndpoint()
    return SpringBootApplicationLifecycleManager.getInstance(element.project).getSpringBootApplicationInfos()
      .mapNotNull { it.getEndpointData(endpoint).value }
  }

  fun hasLiveBeansModels(element: PsiElement): Boolean = liveBeansModels(element).isNotEmpty()

  fun addLiveBeansGutterIcon(beans: Collection<CommonSpringBean>,
                             matcher: BiPredicate<SpringRuntimeBean, SpringRuntimeResourceContext>,
                             element: PsiElement,
                             isAutowired: Boolean,
                             result: MutableCollection<in LineMarkerInfo<*>>) {
    val liveBeans = prepareRuntimeDependencies(null, null) {
      // A live bean is kept when its runtime type matches the class of at least one given bean and
      // the matcher accepts it with its context. A type such as com.example.Foo$$SpringCGLIB$$0
      // still matches com.example.Foo because LiveBean.matches cuts the type at $$.
      liveBeansModels(element).flatMap { it.beans }.filter { bean ->
        beans.any { staticBean -> staticBean.beanClass?.let { bean.matches(it) } == true } && matcher.test(bean, bean.context)
      }
    }
    // The inactive icons mean no live bean matched; isAutowired picks the autowired variant in
    // either case.
    val icon = when {
      liveBeans.isEmpty() && isAutowired -> SPRING_AUTOWIRED_MERGED_INACTIVE_RUNTIME_ICON
      liveBeans.isEmpty() -> SPRING_MERGED_INACTIVE_RUNTIME_ICON
      isAutowired -> SPRING_AUTOWIRED_MERGED_RUNTIME_ICON
      else -> SPRING_MERGED_RUNTIME_ICON
    }
    result += LineMarkerInfo(element, icon, liveBeans.joinToString { it.name }) { liveBeans }
  }
}
