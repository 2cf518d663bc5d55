// Stand-in for the host IDE's tree expander and its actions.
package com.intellij.ide

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent
import javax.swing.JTree

open class DefaultTreeExpander(private val tree: JTree) {
  fun expandAll() { var row = 0; while (row < tree.rowCount) tree.expandRow(row++) }
  fun collapseAll() { for (row in tree.rowCount - 1 downTo 0) tree.collapseRow(row) }
}

class CommonActionsManager {
  /**
   * update stays empty here, so the action is always enabled; the platform's action disables
   * itself when nothing can expand.
   */
  fun createExpandAllAction(expander: DefaultTreeExpander, component: JComponent): AnAction = object : AnAction("Expand All") {
    init { templatePresentation.icon = AllIcons.Actions.Expandall }
    override fun actionPerformed(e: AnActionEvent) = expander.expandAll()
  }

  fun createCollapseAllAction(expander: DefaultTreeExpander, component: JComponent): AnAction = object : AnAction("Collapse All") {
    init { templatePresentation.icon = AllIcons.Actions.Collapseall }
    override fun actionPerformed(e: AnActionEvent) = expander.collapseAll()
  }

  companion object {
    private val instance = CommonActionsManager()
    @JvmStatic fun getInstance() = instance
  }
}
