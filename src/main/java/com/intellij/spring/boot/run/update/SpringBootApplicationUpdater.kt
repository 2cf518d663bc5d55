/*
 * Connects update policies to running processes. createUpdater wraps the policy chosen for the
 * host's update action. onFrameDeactivated runs the frame-deactivation policy of each running
 * process. Both paths find the extender through the execution manager and build a new update
 * context from the extender's configuration and the handler.
 */
package com.intellij.spring.boot.run.update

import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.update.RunningApplicationUpdater
import com.intellij.execution.update.RunningApplicationUpdaterProvider
import com.intellij.ide.FrameStateListener
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender

/** Runs the update policy that a running application's configuration chose: on the host's update action, and on frame deactivation. */
class SpringBootApplicationUpdater : RunningApplicationUpdaterProvider, FrameStateListener {
  /**
   * Returns null, so that no updater is offered, when the process was not started from a Spring
   * Boot configuration with this extender or when no update-action policy is chosen. The policy is
   * read once here, so the returned updater keeps running it even if the extender's choice changes
   * later.
   */
  override fun createUpdater(project: Project, processHandler: ProcessHandler): RunningApplicationUpdater? {
    val extender = extender(project, processHandler) ?: return null
    val policy = extender.updateActionUpdatePolicy ?: return null
    return RunningApplicationUpdater { policy.runUpdate(SpringBootApplicationUpdateContext(extender.myConfiguration, processHandler)) }
  }

  override fun onFrameDeactivated(project: Project) {
    // Each running process is handled on its own. The safe calls skip processes from other
    // configurations and processes with no deactivation policy. isAvailableOnFrameDeactivation is
    // not consulted here.
    ExecutionManager.getInstance(project).getRunningProcesses().forEach { handler ->
      val extender = extender(project, handler)
      extender?.frameDeactivationUpdatePolicy?.runUpdate(SpringBootApplicationUpdateContext(extender.myConfiguration, handler))
    }
  }

  /** The extender of the configuration that the host ran in the handler's process. */
  private fun extender(project: Project, handler: ProcessHandler) =
    (ExecutionManager.getInstance(project).getConfiguration(handler) as? SpringBootApplicationRunConfiguration)?.extender as? SpringBootRunConfigurationExtender
}
