/*
 * Shows a health endpoint result as a tree: the overall status is the root, nested components are
 * child nodes and details are text leaves. Each update replaces the root in a simple tree
 * structure and asks the structure model to rebuild. The async model then fills the tree, and the
 * auto-expand listener opens the new nodes.
 */
package com.intellij.spring.boot.run.lifecycle.health.tab

import com.intellij.execution.process.ProcessHandler
import com.intellij.icons.AllIcons
import com.intellij.ide.util.treeView.NodeRenderer
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.health.model.HealthComponent
import com.intellij.spring.boot.run.lifecycle.health.model.HealthModel
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.AutoExpandSimpleNodeListener
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure
import com.intellij.ui.treeStructure.Tree
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants

class HealthTab(endpoint: Endpoint<HealthModel>,
                runConfiguration: SpringBootApplicationRunConfigurationBase,
                processHandler: ProcessHandler) : EndpointTab<HealthModel>(endpoint, runConfiguration, processHandler) {
  private val treeStructure = HealthTreeStructure()
  /**
   * Both tree models take this tab as their parent disposable, so they are released with it.
   */
  private val treeModel = StructureTreeModel(treeStructure, this)
  override val endpointComponent: JComponent

  init {
    val asyncTreeModel = AsyncTreeModel(treeModel, this)
    val tree = Tree(asyncTreeModel)
    asyncTreeModel.addTreeModelListener(AutoExpandSimpleNodeListener(tree))
    tree.cellRenderer = NodeRenderer()
    endpointComponent = ScrollPaneFactory.createScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
  }

  override val title: String
    get() = SpringBootRunBundle.message("spring.boot.application.endpoints.health.tab.title")

  override val icon: Icon
    get() = AllIcons.General.InspectionsOK

  override fun doUpdateComponent(value: HealthModel?) {
    // The top-level status, components and details are wrapped in one HealthComponent, so the root
    // prints and expands like any nested component. A null value clears the root.
    treeStructure.root = value?.let { ComponentNode(SpringBootRunBundle.message("spring.boot.application.endpoints.health.tab.title"),
                                                    HealthComponent(it.status, it.components, it.details)) }
    treeModel.invalidateAsync()
  }

  private class HealthTreeStructure : SimpleTreeStructure() {
    var root: SimpleNode? = null

    /**
     * An empty text node stands in while there is no root.
     */
    override fun getRootElement(): Any = root ?: TextNode("")
  }

  private class ComponentNode(private val name: String, private val health: HealthComponent) : SimpleNode() {
    /**
     * A component db with status UP shows as "db: UP"; with no status, only the name is shown.
     */
    override fun getName(): String = if (health.status == null) name else "$name: ${health.status}"

    /**
     * Components come before details. A primitive detail prints as its plain text, so total 500
     * reads as "total: 500", while an object or array prints as its JSON text.
     */
    override fun getChildren(): Array<SimpleNode> =
      (health.components.map { (key, value) -> ComponentNode(key, value) } +
       health.details.map { (key, value) -> TextNode("$key: ${if (value.isJsonPrimitive) value.asString else value.toString()}") }).toTypedArray()
  }

  private class TextNode(private val text: String) : SimpleNode() {
    override fun getName(): String = text

    override fun getChildren(): Array<SimpleNode> = emptyArray()
  }
}
