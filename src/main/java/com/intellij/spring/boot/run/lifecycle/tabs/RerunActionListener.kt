/*
 * Triggers the action registered under the id Rerun, with an event created from the given
 * component as its context.
 */
package com.intellij.spring.boot.run.lifecycle.tabs

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JComponent

class RerunActionListener(private val component: JComponent) : ActionListener {
  override fun actionPerformed(e: ActionEvent?) {
    // Nothing happens when no action is registered under that id.
    val action = ActionManager.getInstance().getAction(RERUN_ACTION_ID) ?: return
    action.actionPerformed(AnActionEvent.createFromComponent(component, "unknown"))
  }

  companion object {
    const val RERUN_ACTION_ID = "Rerun"
  }
}
