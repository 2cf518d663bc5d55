// Stand-in for the host IDE's tree models.
package com.intellij.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.openapi.Disposable
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel

class StructureTreeModel<S : AbstractTreeStructure>(private val structure: S, parent: Disposable) : DefaultTreeModel(null) {
  init {
    invalidateAsync()
  }

  /**
   * Builds every node at once on the Swing thread, where the platform loads children lazily.
   */
  fun invalidateAsync(): CompletableFuture<*> = CompletableFuture.runAsync({ setRoot(build(structure.getRootElement())) }, SwingUtilities::invokeLater)

  private fun build(element: Any): DefaultMutableTreeNode =
    DefaultMutableTreeNode(element).also { node -> structure.getChildElements(element).forEach { node.add(build(it)) } }
}

class AsyncTreeModel(model: TreeModel, parent: Disposable) : TreeModel by model
