// Stand-in for the host's bundled starters editor, not rebuilt: it says which module and build file it would edit.
package com.intellij.spring.boot.initializr

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.module.Module
import java.util.concurrent.CopyOnWriteArrayList

class EditStartersAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val module = e.getData(CommonDataKeys.MODULE) ?: return
    println("Edit Starters of module ${module.name}: ${module.buildFile}")
    edited += module
  }

  companion object {
    val edited = CopyOnWriteArrayList<Module>()
  }
}
