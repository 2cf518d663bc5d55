// Stand-in for the host IDE's simple tree nodes and tree.
package com.intellij.ui.treeStructure

import com.intellij.ide.util.treeView.AbstractTreeStructure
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

class Tree(model: TreeModel) : JTree(model)

class AutoExpandSimpleNodeListener(private val tree: JTree) : TreeModelListener {
  private fun expand() = SwingUtilities.invokeLater { var row = 0; while (row < tree.rowCount) tree.expandRow(row++) }
  override fun treeNodesChanged(e: TreeModelEvent) = expand()
  override fun treeNodesInserted(e: TreeModelEvent) = expand()
  override fun treeNodesRemoved(e: TreeModelEvent) = expand()
  override fun treeStructureChanged(e: TreeModelEvent) = expand()
}
