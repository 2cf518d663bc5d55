// Stand-in for the host IDE's navigation to a place in a file: the stand-in has no editor, so it
// keeps the places it was asked to open, the last one last.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class OpenFileDescriptor(val project: Project, val file: Path, val line: Int, val column: Int) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    opened += this
  }

  companion object {
    val opened = CopyOnWriteArrayList<OpenFileDescriptor>()
  }
}
