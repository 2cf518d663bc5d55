/*
 * Base for actions on the environment tab. Its helpers find the tab through the ENDPOINT_TAB data
 * key, read the tab's loaded model, change its run configuration, and rerun it.
 */
package com.intellij.spring.boot.run.lifecycle.env.tab

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.env.model.RuntimeEnvironmentModel
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab
import com.intellij.spring.boot.run.lifecycle.tabs.RerunActionListener

abstract class EnvironmentValuesAction : AnAction() {
  protected fun getModel(event: AnActionEvent): Pair<SpringBootApplicationRunConfigurationBase, RuntimeEnvironmentModel>? {
    // Null when the tab in the context is not an EnvironmentTab or has no value yet.
    val tab = event.getData(EndpointTab.ENDPOINT_TAB) as? EnvironmentTab ?: return null
    val model = tab.value ?: return null
    return tab.runConfiguration to model
  }

  protected fun modifyConfiguration(event: AnActionEvent, modification: (SpringBootApplicationRunConfigurationBase) -> Unit): Boolean {
    val tab = event.getData(EndpointTab.ENDPOINT_TAB) ?: return false
    modification(tab.runConfiguration)
    // Listeners learn of the change only after the modification has run; the result is false when
    // the context has no tab.
    tab.runConfiguration.fireRunConfigurationChanged()
    return true
  }

  protected fun rerun(event: AnActionEvent) {
    val tab = event.getData(EndpointTab.ENDPOINT_TAB) ?: return
    // Reruns through the Rerun action, using the tab's own component as the event context.
    RerunActionListener(tab.getComponent()).actionPerformed(null)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
