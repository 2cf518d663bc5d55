package com.intellij.spring.boot.run.lifecycle

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab

/**
 * An actuator endpoint of a running application, read over JMX from its endpoint MBean.
 */
abstract class Endpoint<T>(val id: String) {
  /** The MBean operation that gives the endpoint's data. */
  open val operationName: String
    get() = id

  /** The parameter types of that operation; each parameter is passed as null. */
  open val operationSignature: Array<String>
    get() = emptyArray()

  val objectName: String
    get() = "org.springframework.boot:type=Endpoint,name=" + id.replaceFirstChar { it.uppercase() }

  abstract fun parseData(data: Any?): T?

  /** The tab that shows this endpoint in the run console; null for an endpoint without one. */
  open fun createEndpointTab(runConfiguration: SpringBootApplicationRunConfigurationBase, processHandler: ProcessHandler): EndpointTab<T>? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<Endpoint<*>> = ExtensionPointName.create("com.intellij.spring.boot.run.endpoint")
  }
}
