/*
 * Logs a usage event in the spring.boot.run group when an actuator tab is selected, with the
 * endpoint's class name as its only data.
 */
package com.intellij.spring.boot.run.statistics

import com.intellij.internal.statistic.FeatureUsageLogger
import com.intellij.openapi.project.Project

object SpringBootRunUsageTriggerCollector {
  private const val GROUP = "spring.boot.run"

  @JvmStatic
  fun logActuatorTabSelected(project: Project, endpointClass: Class<*>) {
    FeatureUsageLogger.log(project, GROUP, "actuator.tab.selected", mapOf("endpoint" to endpointClass.name))
  }
}
