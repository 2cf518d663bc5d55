// Stand-in for the host's bundled inlay at a build file's dependencies.
package com.intellij.microservices.jvm.dependencies

import com.intellij.openapi.editor.Editor
import javax.swing.Icon

abstract class FrameworkDependenciesInlayHintsCollectorBase(private val editor: Editor) {
  class Inlay(val offset: Int, val text: String, val icon: Icon, val handlerName: String)

  abstract fun getHandlerName(): String
  abstract fun getInlayText(): String
  abstract fun getIcon(): Icon

  fun collect(): List<Inlay> {
    val marker = when {
      editor.fileName == "pom.xml" -> "<dependencies>"
      editor.fileName.startsWith("build.gradle") -> "dependencies {"
      else -> return emptyList()
    }
    val offset = editor.text.indexOf(marker).takeIf { it >= 0 } ?: return emptyList()
    return listOf(Inlay(offset, getInlayText(), getIcon(), getHandlerName()))
  }
}
