package com.intellij.spring.boot.run.lifecycle.env.tab

import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.env.model.RuntimeEnvironmentModel
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure

/**
 * The property sources of the environment, each with its properties.
 */
class EnvironmentTreeStructure(private val runConfiguration: SpringBootApplicationRunConfigurationBase) : SimpleTreeStructure() {
  private var model: RuntimeEnvironmentModel? = null
  private val root = object : SimpleNode() {
    override fun getName(): String = runConfiguration.name

    override fun getChildren(): Array<SimpleNode> = model?.propertySources.orEmpty().map { SourceNode(it) }.toTypedArray()
  }

  fun setModel(model: RuntimeEnvironmentModel?) {
    this.model = model
  }

  override fun getRootElement(): Any = root

  private class SourceNode(private val source: RuntimeEnvironmentModel.PropertySource) : SimpleNode() {
    override fun getName(): String = source.name

    override fun getChildren(): Array<SimpleNode> = source.properties.map { PropertyNode(it) }.toTypedArray()
  }

  private class PropertyNode(private val property: RuntimeEnvironmentModel.Property) : SimpleNode() {
    override fun getName(): String = "${property.name} = ${property.value}" + (property.origin?.let { "  ($it)" } ?: "")

    override fun getChildren(): Array<SimpleNode> = emptyArray()
  }
}
