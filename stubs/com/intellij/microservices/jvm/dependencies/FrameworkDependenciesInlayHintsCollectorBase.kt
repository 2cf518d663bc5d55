// Stand-in for the host's bundled inlay at a build file's dependencies, made by the collectors that plugin.xml registers.
package com.intellij.microservices.jvm.dependencies

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.PluginDescriptor
import javax.swing.Icon

abstract class FrameworkDependenciesInlayHintsCollectorBase(private val editor: Editor) {
  class Inlay(val offset: Int, val text: String, val icon: Icon, val handlerName: String)

  abstract fun getHandlerName(): String
  abstract fun getInlayText(): String
  abstract fun getIcon(): Icon

  fun collect(): List<Inlay> {
    val offset = when {
      editor.fileName == "pom.xml" -> pomDependenciesOffset(editor.text)
      editor.fileName.startsWith("build.gradle") -> topLevelOffset(editor.text, Regex("\\bdependencies\\s*\\{|[{}]"), "dependencies", 0)
      else -> null
    } ?: return emptyList()
    return listOf(Inlay(offset, getInlayText(), getIcon(), getHandlerName()))
  }

  companion object {
    /** The project's own dependencies: the [marker] at [level] of the tags or braces that open and close the file's levels. */
    private fun topLevelOffset(text: String, tokens: Regex, marker: String, level: Int): Int? {
      var depth = 0
      for (token in tokens.findAll(text)) {
        if (depth == level && token.value.startsWith(marker)) return token.range.first
        if (token.value.startsWith("</") || token.value == "}") depth-- else if (!token.value.endsWith("/>")) depth++
      }
      return null
    }

    /** The `<dependencies>` directly under a pom's `<project>`. */
    @JvmStatic fun pomDependenciesOffset(text: String): Int? = topLevelOffset(text, Regex("</?[\\w.:-]+[^>]*>"), "<dependencies>", 1)

    @JvmStatic fun collectAll(editor: Editor): List<Inlay> = PluginDescriptor.extensions("com.intellij.frameworkDependenciesInlayCollector").flatMap {
      (Class.forName(it).getConstructor(Editor::class.java).newInstance(editor) as FrameworkDependenciesInlayHintsCollectorBase).collect()
    }

    /** A click runs the action that plugin.xml registers under the inlay's handler name, for the editor's module. */
    @JvmStatic fun click(editor: Editor, inlay: Inlay) {
      val handler = PluginDescriptor.elements("inlayActionHandler").first { it.getAttribute("handlerId") == inlay.handlerName }
      ActionManager.getInstance().getAction(handler.getAttribute("action"))!!
        .actionPerformed(AnActionEvent(Presentation(), mapOf(CommonDataKeys.MODULE to editor.module), "inlay"))
    }
  }
}
