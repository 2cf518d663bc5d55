// Stand-in for the host IDE's editor of a module's file.
package com.intellij.openapi.editor

import com.intellij.openapi.module.Module
import java.nio.file.Files
import java.nio.file.Path

class Editor(val module: Module, file: Path) {
  val fileName = file.fileName.toString()
  val text: String = Files.readString(file)
}
