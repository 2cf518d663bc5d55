/*
 * Describes one Spring Boot actuator endpoint reached over JMX: its MBean name, the operation and
 * its signature, how the returned data is parsed, and optionally a tab that shows it. Endpoints
 * are found through the EP_NAME extension point.
 */
package com.intellij.spring.boot.run.lifecycle

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab

abstract class Endpoint<T>(val id: String) {
  open val operationName: String
    get() = id

  open val operationSignature: Array<String>
    get() = emptyArray()

  /**
   * The id "health" gives "org.springframework.boot:type=Endpoint,name=Health"; only the first
   * letter is upper-cased.
   */
  val objectName: String
    get() = "org.springframework.boot:type=Endpoint,name=" + id.replaceFirstChar { it.uppercase() }

  abstract fun parseData(data: Any?): T?

  open fun createEndpointTab(runConfiguration: SpringBootApplicationRunConfigurationBase, processHandler: ProcessHandler): EndpointTab<T>? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<Endpoint<*>> = ExtensionPointName.create("com.intellij.spring.boot.run.endpoint")
  }
}
