/*
 * Shows the runtime environment endpoint data as a tree inside an endpoint tab. New data goes
 * through doUpdateComponent into the tree structure. The structure model is then invalidated, and
 * the async model rebuilds the tree in the background. The component returned to the tab wraps the
 * tree's scroll pane, so the current selection can serve as a navigation target. The toolbar's
 * expand and collapse actions share the same expander and component.
 */
package com.intellij.spring.boot.run.lifecycle.env.tab

import com.intellij.execution.process.ProcessHandler
import com.intellij.icons.AllIcons
import com.intellij.ide.CommonActionsManager
import com.intellij.ide.DefaultTreeExpander
import com.intellij.ide.util.treeView.NodeRenderer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.pom.Navigatable
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.env.model.RuntimeEnvironmentModel
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.AutoExpandSimpleNodeListener
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.ui.tree.TreeUtil

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
import javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED

internal class EnvironmentTab(endpoint: Endpoint<RuntimeEnvironmentModel>,
                              runConfiguration: SpringBootApplicationRunConfigurationBase,
                              processHandler: ProcessHandler)
  : EndpointTab<RuntimeEnvironmentModel>(endpoint, runConfiguration, processHandler) {

  override val title: String
    get() = SpringBootRunBundle.message("spring.boot.application.endpoints.env.tab.title")
  override val icon: Icon
    get() = AllIcons.FileTypes.Json

  private val treeStructure: EnvironmentTreeStructure = EnvironmentTreeStructure(runConfiguration)
  /**
   * Passing the tab as the parent disposable ties the model's lifetime to the tab's lifetime.
   */
  private val treeModel: StructureTreeModel<EnvironmentTreeStructure> = StructureTreeModel(treeStructure, this)
  private val expander: DefaultTreeExpander
  private val component: JComponent

  override val endpointComponent: JComponent
    get() = component

  /**
   * Property initializers run in declaration order before this block, so treeStructure and
   * treeModel already exist here, and expander and component must be assigned before the block
   * ends.
   */
  init {
    val asyncTreeModel = AsyncTreeModel(treeModel, this)
    val tree = Tree(asyncTreeModel).also {
      // Nodes load asynchronously, so this listener expands them as they arrive rather than all at
      // once.
      asyncTreeModel.addTreeModelListener(AutoExpandSimpleNodeListener(it))
      // With the root hidden, its children show up as the top-level rows.
      it.isRootVisible = false
      it.cellRenderer = NodeRenderer()
      // Speed search matches each node's presentation text, and the true flag lets it expand
      // collapsed nodes to reach matches.
      TreeSpeedSearch.installOn(it, true, TreeSpeedSearch.NODE_PRESENTATION_FUNCTION)
      PopupHandler.installPopupMenu(it, "Spring.Boot.Environment.Endpoint.Popup", ActionPlaces.POPUP)
    }
    // The toolbar's expand-all and collapse-all actions both use this expander.
    expander = DefaultTreeExpander(tree)

    val scrollPane = ScrollPaneFactory.createScrollPane(tree, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER)
    // Exposes the single selected node for navigation
    component = UiDataProvider.wrapComponent(scrollPane) { sink ->
      val nodes = TreeUtil.collectSelectedUserObjects(tree)
      // With no selection or more than one selected node, no navigation target is supplied. A
      // single node that is not Navigatable also supplies none.
      if (nodes.size == 1) {
        val node = nodes[0] as? Navigatable ?: return@wrapComponent
        sink[CommonDataKeys.NAVIGATABLE] = node
      }
    }
  }

  /**
   * The model is set before invalidating, so the async rebuild reads the new data. A null value is
   * passed through unchanged.
   */
  override fun doUpdateComponent(value: RuntimeEnvironmentModel?) {
    treeStructure.setModel(value)
    treeModel.invalidateAsync()
  }

  /**
   * The show and hide value actions are looked up by id, and addIfNotNull leaves out any id that
   * has no registered action.
   */
  override fun getToolbarActions(): List<AnAction> = ArrayList<AnAction>().also {
    it += CommonActionsManager.getInstance().createExpandAllAction(expander, component)
    it += CommonActionsManager.getInstance().createCollapseAllAction(expander, component)
    it.addIfNotNull(ActionManager.getInstance().getAction("Spring.Boot.Environment.Endpoint.Show.Values"))
    it.addIfNotNull(ActionManager.getInstance().getAction("Spring.Boot.Environment.Endpoint.Hide.Values"))
  }
}
