// Stand-in for the host IDE's execution manager: the processes that the host's runs started, each with its configuration.
package com.intellij.execution

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class ExecutionManager(val project: Project) {
  private val running = ConcurrentHashMap<ProcessHandler, Any>()

  fun getRunningProcesses(): Array<ProcessHandler> = running.keys.toTypedArray()

  fun getConfiguration(handler: ProcessHandler): Any? = running[handler]

  fun processStarted(handler: ProcessHandler, configuration: Any) {
    running[handler] = configuration
    handler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) { running.remove(handler) }
    })
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ExecutionManager = project.getService(ExecutionManager::class.java)
  }
}
