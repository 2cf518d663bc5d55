/*
 * Inlay hints collector for Spring Boot starters that gives the base collector a fixed handler
 * name, inlay text taken from the message bundle, and the Spring icon.
 */
package com.intellij.spring.boot.run.starters

import com.intellij.microservices.jvm.dependencies.FrameworkDependenciesInlayHintsCollectorBase
import com.intellij.openapi.editor.Editor
import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.spring.boot.run.icons.SpringBootRunIcons
import javax.swing.Icon

class SpringBootStartersInlayHintsCollector(editor: Editor) : FrameworkDependenciesInlayHintsCollectorBase(editor) {
  override fun getHandlerName(): String {
    return "spring.boot.generate.starters.handler"
  }
  override fun getInlayText(): String {
    return SpringBootRunBundle.message("action.Spring.Boot.Generate.Starters.Action.text")
  }

  override fun getIcon(): Icon {
    return SpringBootRunIcons.InlaySpring
  }
}
