// Stand-in for the host IDE's extension point that its "update running application" action asks for an updater of a process.
package com.intellij.execution.update

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

fun interface RunningApplicationUpdater {
  fun performUpdate()
}

fun interface RunningApplicationUpdaterProvider {
  fun createUpdater(project: Project, processHandler: ProcessHandler): RunningApplicationUpdater?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<RunningApplicationUpdaterProvider>("com.intellij.runningApplicationUpdaterProvider")
  }
}
