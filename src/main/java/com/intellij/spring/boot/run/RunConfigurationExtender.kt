/*
 * Marks the points where an extender joins a run, in the order they are called.
 * updateJavaParameters runs before the target environment is prepared, and
 * handleCreatedEnvironment once it is. attachToProcess runs once the process handler exists, and
 * RunConsole.start calls createAdditionalTabComponents before startNotify.
 */
package com.intellij.spring.boot.run

import com.intellij.diagnostic.logging.AdditionalTabComponentManager
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest

interface RunConfigurationExtender {
  fun updateJavaParameters(configuration: SpringBootApplicationRunConfiguration, params: JavaParameters, targetRequest: TargetEnvironmentRequest)

  fun handleCreatedEnvironment(environment: TargetEnvironment)

  fun attachToProcess(configuration: SpringBootApplicationRunConfiguration, handler: ProcessHandler)

  fun createAdditionalTabComponents(configuration: SpringBootApplicationRunConfiguration,
                                    manager: AdditionalTabComponentManager,
                                    handler: ProcessHandler)
}
