package com.intellij.spring.boot.run.lifecycle.env.tab

import com.intellij.execution.process.ProcessHandler
import com.intellij.icons.AllIcons
import com.intellij.ide.CommonActionsManager
import com.intellij.ide.DefaultTreeExpander
import com.intellij.ide.util.treeView.NodeRenderer
import com.intellij.openapi.actionSystem.ActionManager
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
import javax.swing.ScrollPaneConstants

class EnvironmentTab(
    endpoint: Endpoint<RuntimeEnvironmentModel>,
    runConfiguration: SpringBootApplicationRunConfigurationBase,
    processHandler: ProcessHandler
) : EndpointTab<RuntimeEnvironmentModel>(endpoint, runConfiguration, processHandler) {

    private val treeStructure = EnvironmentTreeStructure(runConfiguration)
    /**
     * The tab is the parent disposable of both tree models, so they are released with it.
     */
    private val treeModel = StructureTreeModel(treeStructure, this)
    private val expander: DefaultTreeExpander
    private val component: JComponent

    init {
        val asyncTreeModel = AsyncTreeModel(treeModel, this)
        val tree = Tree(asyncTreeModel)
        // Nodes load asynchronously, so expansion follows model events rather than running once
        // after construction.
        asyncTreeModel.addTreeModelListener(AutoExpandSimpleNodeListener(tree))
        tree.isRootVisible = false
        tree.cellRenderer = NodeRenderer()

        TreeSpeedSearch.installOn(tree, true, TreeSpeedSearch.NODE_PRESENTATION_FUNCTION)

        PopupHandler.installPopupMenu(tree, "Spring.Boot.Environment.Endpoint.Popup", "popup")

        expander = DefaultTreeExpander(tree)
        val scrollPane = ScrollPaneFactory.createScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        component = UiDataProvider.wrapComponent(scrollPane) { sink ->
            val navigatables = TreeUtil.collectSelectedUserObjects(tree)
            // Navigation data is set only when exactly one node is selected and its user object is
            // a Navigatable; otherwise the lambda returns without setting it.
            if (navigatables.size == 1) sink[CommonDataKeys.NAVIGATABLE] = navigatables[0] as? Navigatable ?: return@wrapComponent
        }
    }

    override fun getTitle() = SpringBootRunBundle.message("spring.boot.application.endpoints.env.tab.title")

    override fun getIcon(): Icon = AllIcons.FileTypes.Json

    override fun getEndpointComponent() = component

    override fun doUpdateComponent(value: RuntimeEnvironmentModel?) {
        // The structure must hold the new model before the async invalidation rebuilds nodes from
        // it; a null value is passed through as is.
        treeStructure.setModel(value)
        treeModel.invalidateAsync()
    }

    override fun getToolbarActions(): List<AnAction> {
        val actions: MutableList<AnAction> = ArrayList()
        actions.add(CommonActionsManager.getInstance().createExpandAllAction(expander, component))
        actions.add(CommonActionsManager.getInstance().createCollapseAllAction(expander, component))
        // Either action may be unregistered; a missing one is skipped rather than added as null.
        actions.addIfNotNull(ActionManager.getInstance().getAction("Spring.Boot.Environment.Endpoint.Show.Values"))
        actions.addIfNotNull(ActionManager.getInstance().getAction("Spring.Boot.Environment.Endpoint.Hide.Values"))
        return actions
    }
}
