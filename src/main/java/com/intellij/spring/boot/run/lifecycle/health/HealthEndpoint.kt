package com.intellij.spring.boot.run.lifecycle.health

import com.intellij.execution.process.ProcessHandler
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.health.model.HealthModel
import com.intellij.spring.boot.run.lifecycle.health.model.HealthParser
import com.intellij.spring.boot.run.lifecycle.health.tab.HealthTab
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab

class HealthEndpoint : Endpoint<HealthModel>("health") {

    /**
     * Data that is not a map yields no model, and the parser is never called with it.
     */
    override fun parseData(data: Any?): HealthModel? = HealthParser.parse(data as? Map<*, *> ?: return null)

    override fun createEndpointTab(runConfiguration: SpringBootApplicationRunConfigurationBase, processHandler: ProcessHandler): EndpointTab<HealthModel> {
        return HealthTab(this, runConfiguration, processHandler)
    }
}
