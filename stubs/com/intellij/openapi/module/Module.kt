// Stand-in for the host IDE's module: the host's part sets its class path, its libraries
// (Maven coordinates with versions) and its build file.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Path

class Module(val name: String, val project: Project) {
  val classPath = ArrayList<String>()
  /** "group:artifact" to version. */
  val libraries = LinkedHashMap<String, String>()
  var buildFile: Path? = null

  init {
    project.modules += this
  }
}
