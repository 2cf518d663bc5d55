// Stand-in for the host IDE's tree structures and node renderer.
package com.intellij.ide.util.treeView

import javax.swing.tree.DefaultTreeCellRenderer

abstract class AbstractTreeStructure {
  abstract fun getRootElement(): Any
  abstract fun getChildElements(element: Any): Array<Any>
}

open class NodeRenderer : DefaultTreeCellRenderer()
