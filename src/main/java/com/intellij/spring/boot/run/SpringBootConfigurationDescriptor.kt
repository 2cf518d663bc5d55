/*
 * Read-only record of the detected perf-data flag, custom JMX detection, and whether the launch
 * was local.
 */
package com.intellij.spring.boot.run

class SpringBootConfigurationDescriptor(
  val noPerfDataFlag: String?,
  val hasCustomJmxConfiguration: Boolean,
  private val isLocal: Boolean
) {
  
  fun isLocal(): Boolean {
    return isLocal
  }
}
