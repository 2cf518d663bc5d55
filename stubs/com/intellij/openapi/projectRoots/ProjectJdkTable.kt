// Stand-in for the host IDE's registered JDKs.
package com.intellij.openapi.projectRoots

class Sdk(val name: String, val homePath: String?)

class ProjectJdkTable {
  val jdks = ArrayList<Sdk>()
  val allJdks: Array<Sdk> get() = jdks.toTypedArray()

  companion object {
    private val instance = ProjectJdkTable()
    @JvmStatic fun getInstance() = instance
  }
}
