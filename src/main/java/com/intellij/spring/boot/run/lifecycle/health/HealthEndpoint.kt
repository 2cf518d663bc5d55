/*
 * Defines the health endpoint. It turns raw endpoint data into a HealthModel through HealthParser
 * and creates the HealthTab that shows it.
 */
package com.intellij.spring.boot.run.lifecycle.health

import com.intellij.execution.process.ProcessHandler
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.health.model.HealthModel
import com.intellij.spring.boot.run.lifecycle.health.model.HealthParser
import com.intellij.spring.boot.run.lifecycle.health.tab.HealthTab
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab

/**
 * The base Endpoint receives this id.
 */
private const val ENDPOINT_ID: String = "health"

internal class HealthEndpoint : Endpoint<HealthModel>(ENDPOINT_ID) {
  /**
   * Data that is not a Map, including null, gives a null model without calling the parser.
   */
  override fun parseData(data: Any?): HealthModel? = (data as? Map<*, *>)?.let {
    HealthParser.parse(it)
  }

  /**
   * The new tab gets this endpoint and the run context.
   */
  override fun createEndpointTab(runConfiguration: SpringBootApplicationRunConfigurationBase,
                                 processHandler: ProcessHandler): EndpointTab<HealthModel> =
    HealthTab(this, runConfiguration, processHandler)
}
