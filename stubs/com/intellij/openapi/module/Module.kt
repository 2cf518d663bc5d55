// Stand-in for the host IDE's module.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Path

class Module(val name: String, val project: Project) {
  val classPath = ArrayList<String>()
  val libraries = LinkedHashMap<String, String>()
  var buildFile: Path? = null

  init {
    project.modules += this
  }
}
