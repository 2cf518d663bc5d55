/*
 * Builds the tree for environment data: a root named after the run configuration, one node per
 * property source and one leaf per property. Nodes are made anew from the current model whenever
 * children are asked for. A property leaf can open the file and position its origin names.
 */
package com.intellij.spring.boot.run.lifecycle.env.tab

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.pom.Navigatable
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.env.model.RuntimeEnvironmentModel
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

class EnvironmentTreeStructure(private val runConfiguration: SpringBootApplicationRunConfigurationBase) : SimpleTreeStructure() {
  private var model: RuntimeEnvironmentModel? = null
  private val root = object : SimpleNode() {
    override fun getName(): String = runConfiguration.name

    override fun getChildren(): Array<SimpleNode> = model?.propertySources.orEmpty().map { SourceNode(it) }.toTypedArray()
  }

  /**
   * Only swaps the model; the tree shows it once its children are read again.
   */
  fun setModel(model: RuntimeEnvironmentModel?) {
    this.model = model
  }

  override fun getRootElement(): Any = root

  private inner class SourceNode(private val source: RuntimeEnvironmentModel.PropertySource) : SimpleNode() {
    override fun getName(): String = source.name

    override fun getChildren(): Array<SimpleNode> = source.properties.map { PropertyNode(it) }.toTypedArray()
  }

  private inner class PropertyNode(private val property: RuntimeEnvironmentModel.Property) : SimpleNode(), Navigatable {
    /**
     * Property server.port with value 8080 and origin X reads as "server.port = 8080  (X)".
     * Without an origin the suffix is left off, and a null value prints as null.
     */
    override fun getName(): String = "${property.name} = ${property.value}" + (property.origin?.let { "  ($it)" } ?: "")

    override fun getChildren(): Array<SimpleNode> = emptyArray()

    override fun navigate(requestFocus: Boolean) {
      // Does nothing when there is no origin or it does not fit ORIGIN.
      val (kind, path, line, column) = ORIGIN.find(property.origin ?: return)?.destructured ?: return
      // A class path resource is looked up under each class path root of the module, taking the
      // first path that is a regular file; with no module or no such file, nothing opens.
      val file = when (kind) {
        "file" -> Path.of(path)
        "URL" -> Path.of(URI(path))
        else -> runConfiguration.module?.classPath.orEmpty().map { Path.of(it, path) }.firstOrNull { Files.isRegularFile(it) } ?: return
      }
      OpenFileDescriptor(runConfiguration.project, file, line.toInt() - 1, column.toInt() - 1).navigate(requestFocus)
    }
  }

  companion object {
    /** Where a property is set: a class path resource, a file, or a file URL (an imported file). */
    private val ORIGIN = Regex("(class path resource|file|URL(?= \\[file:)) \\[(.+?)] - (\\d+):(\\d+)")
  }
}
