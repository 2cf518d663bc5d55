// Stand-in for the host IDE's tree helpers.
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

object TreeUtil {
  @JvmStatic fun collectSelectedUserObjects(tree: JTree): List<Any> =
    tree.selectionPaths.orEmpty().mapNotNull { (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject }
}
