// Stand-in for the host IDE's simple tree nodes and tree.
package com.intellij.ui.treeStructure

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel

abstract class SimpleNode {
  abstract fun getName(): String
  abstract fun getChildren(): Array<SimpleNode>
  override fun toString() = getName()
}

abstract class SimpleTreeStructure : AbstractTreeStructure() {
  override fun getChildElements(element: Any): Array<Any> = (element as SimpleNode).getChildren().map { it as Any }.toTypedArray()
}

/**
 * Unlike the host's Tree, which navigates on double-click only once a handler is installed, this
 * one navigates on double-click by itself.
 */
class Tree(model: TreeModel) : JTree(model) {
  init {
    // a double-click on a row navigates to what the data context offers for it
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) AnActionEvent.createFromComponent(this@Tree, "tree").getData(CommonDataKeys.NAVIGATABLE)?.navigate(true)
      }
    })
  }
}

class AutoExpandSimpleNodeListener(private val tree: JTree) : TreeModelListener {
  private fun expand() = SwingUtilities.invokeLater { var row = 0; while (row < tree.rowCount) tree.expandRow(row++) }
  override fun treeNodesChanged(e: TreeModelEvent) = expand()
  override fun treeNodesInserted(e: TreeModelEvent) = expand()
  override fun treeNodesRemoved(e: TreeModelEvent) = expand()
  override fun treeStructureChanged(e: TreeModelEvent) = expand()
}
