// Stand-in for the host IDE's navigation to a file (printed and kept, no editor).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class OpenFileDescriptor(val project: Project, val file: Path, val line: Int, val column: Int) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    println("Open $file:${line + 1}")
    opened += this
  }

  companion object {
    val opened = CopyOnWriteArrayList<OpenFileDescriptor>()
  }
}
