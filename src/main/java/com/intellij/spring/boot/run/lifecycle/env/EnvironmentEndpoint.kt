/*
 * Endpoint with id env that parses its data into a RuntimeEnvironmentModel and shows it in an
 * EnvironmentTab.
 */
package com.intellij.spring.boot.run.lifecycle.env

import com.intellij.execution.process.ProcessHandler
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.env.model.RuntimeEnvironmentModel
import com.intellij.spring.boot.run.lifecycle.env.tab.EnvironmentTab
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab

class EnvironmentEndpoint : Endpoint<RuntimeEnvironmentModel>("env") {
  /**
   * Replaces the operation name for this endpoint with environment, and its signature with a
   * single String parameter type.
   */
  override val operationName: String
    get() = "environment"

  override val operationSignature: Array<String>
    get() = arrayOf(String::class.java.name)

  /**
   * Null when the data is not a map, as RuntimeEnvironmentModel.parse returns.
   */
  override fun parseData(data: Any?): RuntimeEnvironmentModel? = RuntimeEnvironmentModel.parse(data)

  override fun createEndpointTab(runConfiguration: SpringBootApplicationRunConfigurationBase,
                                 processHandler: ProcessHandler): EndpointTab<RuntimeEnvironmentModel> =
    EnvironmentTab(this, runConfiguration, processHandler)
}
