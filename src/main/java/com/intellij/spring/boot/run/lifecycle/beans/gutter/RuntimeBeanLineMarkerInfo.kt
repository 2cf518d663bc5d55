/*
 * Builds the four gutter icons shown for live Spring beans and provides a helper that computes
 * runtime data under a read action with a progress icon. Each icon is a scaled two-layer
 * LayeredIcon, with the bean or autowired icon at layer 0 and the dropdown arrow at layer 1, both
 * at offset 0,0. The inactive variants draw the static Spring icons translucent at alpha 0.45f.
 * All four are created once, when the top-level properties are initialized.
 */
package com.intellij.spring.boot.run.lifecycle.beans.gutter

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.IconLoader
import com.intellij.spring.SpringApiIcons
import com.intellij.spring.boot.run.icons.SpringBootRunIcons
import com.intellij.ui.LayeredIcon
import com.intellij.ui.scale.JBUIScale

import javax.swing.Icon
import javax.swing.JComponent

import com.intellij.ui.awt.RelativePoint

internal val SPRING_MERGED_RUNTIME_ICON = getSpringRuntimeGroupIcon()
internal val SPRING_AUTOWIRED_MERGED_RUNTIME_ICON = getSpringAutowiredRuntimeGroupIcon()
internal val SPRING_MERGED_INACTIVE_RUNTIME_ICON = getSpringInactiveRuntimeGroupIcon()
internal val SPRING_AUTOWIRED_MERGED_INACTIVE_RUNTIME_ICON = getSpringInactiveAutowiredRuntimeGroupIcon()


private fun getSpringRuntimeGroupIcon(): Icon {
  val baseIcon = JBUIScale.scaleIcon(LayeredIcon(2))
  baseIcon.setIcon(SpringBootRunIcons.Gutter.LiveBean, 0, 0, 0)
  baseIcon.setIcon(AllIcons.General.DropdownGutter, 1, 0, 0)
  return baseIcon
}

private fun getSpringAutowiredRuntimeGroupIcon(): Icon {
  val baseIcon = JBUIScale.scaleIcon(LayeredIcon(2))
  baseIcon.setIcon(SpringBootRunIcons.Gutter.AutowiredLiveBean, 0, 0, 0)
  baseIcon.setIcon(AllIcons.General.DropdownGutter, 1, 0, 0)
  return baseIcon
}

private fun getSpringInactiveRuntimeGroupIcon(): Icon {
  val baseIcon = JBUIScale.scaleIcon(LayeredIcon(2))
  baseIcon.setIcon(IconLoader.getTransparentIcon(SpringApiIcons.Gutter.SpringBean, 0.45f), 0, 0, 0)
  baseIcon.setIcon(AllIcons.General.DropdownGutter, 1, 0, 0)
  return baseIcon
}

private fun getSpringInactiveAutowiredRuntimeGroupIcon(): Icon {
  val baseIcon = JBUIScale.scaleIcon(LayeredIcon(2))
  baseIcon.setIcon(IconLoader.getTransparentIcon(SpringApiIcons.Gutter.ShowAutowiredCandidates, 0.45f), 0, 0, 0)
  baseIcon.setIcon(AllIcons.General.DropdownGutter, 1, 0, 0)
  return baseIcon
}

// Runs the task in a read action while a progress icon is shown at the given point or component.
fun <T> prepareRuntimeDependencies(point: RelativePoint?, component: JComponent?, task: () -> T): T {
  // The progress icon is placed at point or on component, and the task's value is returned
  // unchanged.
  return Utils.computeWithProgressIcon(point, component, "unknown") {
    readAction {
      task()
    }
  }
}
