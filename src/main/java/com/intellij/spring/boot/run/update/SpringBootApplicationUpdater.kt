package com.intellij.spring.boot.run.update

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.update.RunningApplicationUpdater
import com.intellij.execution.update.RunningApplicationUpdaterProvider
import com.intellij.ide.FrameStateListener
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationInfo
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender

/** Runs the update policy that a running application's configuration chose: on the host's update action, and on frame deactivation. */
class SpringBootApplicationUpdater : RunningApplicationUpdaterProvider, FrameStateListener {
  override fun createUpdater(project: Project, processHandler: ProcessHandler): RunningApplicationUpdater? {
    val info = SpringBootApplicationLifecycleManager.getInstance(project).getSpringBootApplicationInfo(processHandler) ?: return null
    val policy = extender(info)?.updateActionUpdatePolicy ?: return null
    return RunningApplicationUpdater { policy.runUpdate(SpringBootApplicationUpdateContext(info.configuration, processHandler)) }
  }

  override fun onFrameDeactivated(project: Project) {
    SpringBootApplicationLifecycleManager.getInstance(project).getSpringBootApplicationInfos().forEach { info ->
      extender(info)?.frameDeactivationUpdatePolicy?.runUpdate(SpringBootApplicationUpdateContext(info.configuration, info.processHandler))
    }
  }

  private fun extender(info: SpringBootApplicationInfo) = info.configuration.extender as? SpringBootRunConfigurationExtender
}
