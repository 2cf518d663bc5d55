/*
 * Follows one running Spring Boot application over JMX. readyState polls the admin MBean every
 * half second while the answer is false; once it is true, the data of every registered endpoint is
 * computed, each as a property cached by id. Each query opens its own connection to a service URL
 * that is looked up on first use. Errors are only logged, and the properties are disposed together
 * with this object.
 */
package com.intellij.spring.boot.run.lifecycle

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.spring.boot.run.JMX_CONFIGURATION
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.management.InstanceNotFoundException
import javax.management.MBeanServerConnection
import javax.management.ObjectName
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

class SpringBootApplicationInfo(val configuration: SpringBootApplicationRunConfiguration,
                                val processHandler: ProcessHandler) : Disposable, LifecycleErrorHandler {
  private val serviceUrl = JmxServiceUrlLiveProperty(this, this, processHandler, configuration)
  private val endpointData = ConcurrentHashMap<String, LiveProperty<*>>()

  /** Null while unknown, false while the application starts. */
  val readyState: LiveProperty<Boolean?> = object : AsyncLiveProperty<Boolean?>(this, this, null) {
    private var agentChecks = 0

    init {
      // an application that ends before it is ready: its tabs tell so instead of loading on
      processHandler.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) {
          // Once the application has been ready, its end is not reported here; an end while the
          // value is null or false reaches the listeners as a failure.
          if (value == true) return
          fireComputationFailed(LifecycleException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.application.ended"), null))
        }
      })
    }

    override fun doCompute(): Boolean = try {
      withConnection { connection ->
        try {
          connection.getAttribute(ObjectName(ADMIN_MBEAN), "Ready") as Boolean
        }
        catch (e: InstanceNotFoundException) {
          false
        }
      }
    }
    catch (e: LifecycleException) {
      // the JMX connector of a starting application may not listen yet, nor its agent have published the connector address
      val starting = e.cause is IOException || e.unwrap().message == AGENT_NOT_LOADED && ++agentChecks <= MAX_AGENT_CHECKS
      // Polling goes on only after a connection IOException or one of the first 20
      // agent-not-loaded answers, and never once the process has ended. Because && binds tighter
      // than ||, the counter grows only on agent-not-loaded answers, and the 21st such answer is
      // rethrown.
      if (!starting || processHandler.isProcessTerminated) throw e
      false
    }
  }

  init {
    readyState.addPropertyListener(object : LiveProperty.LivePropertyListener {
      override fun propertyChanged() {
        when (readyState.value) {
          true -> Endpoint.EP_NAME.extensionList.forEach { getEndpointData(it).compute() }
          // Each false answer schedules the next check, because every set fires propertyChanged
          // even when the value stays false. A failure ends the polling, since computationFailed
          // only logs.
          false -> if (!processHandler.isProcessTerminated && !Disposer.isDisposed(this@SpringBootApplicationInfo)) {
            AppExecutorUtil.getAppScheduledExecutorService().schedule({ readyState.compute() }, READY_CHECK_DELAY_MS, TimeUnit.MILLISECONDS)
          }
          null -> {}
        }
      }

      override fun computationFailed(e: Exception) {
        LOG.debug("[${configuration.name}] ready state check failed: ${e.message}")
      }
    })
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getEndpointData(endpoint: Endpoint<T>): LiveProperty<T?> = endpointData.computeIfAbsent(endpoint.id) {
    object : AsyncLiveProperty<T?>(this, this, null) {
      override fun doCompute(): T? = withConnection { connection ->
        try {
          // Every argument is passed as null, one per type in the signature, so an empty signature
          // means a call without arguments.
          endpoint.parseData(connection.invoke(ObjectName(endpoint.objectName), endpoint.operationName,
                                               arrayOfNulls(endpoint.operationSignature.size), endpoint.operationSignature))
        }
        catch (e: InstanceNotFoundException) {
          // the endpoint is not exposed over JMX: its tab says it is not available
          null
        }
      }
    }
  } as LiveProperty<T?>

  @Throws(LifecycleException::class)
  private fun <T> withConnection(action: (MBeanServerConnection) -> T): T {
    // An empty URL is looked up by computeNow, which stores it for later calls. This line is
    // outside the try, so its LifecycleException reaches the caller unwrapped.
    val url = serviceUrl.value.ifEmpty { serviceUrl.computeNow() }
    // Credentials are sent only when the handler carries a JMX configuration that has them.
    val environment = processHandler.getUserData(JMX_CONFIGURATION)?.credentials?.let { mapOf(JMXConnector.CREDENTIALS to it.toArray()) }
    try {
      return JMXConnectorFactory.connect(JMXServiceURL(url), environment).use { action(it.mBeanServerConnection) }
    }
    catch (e: Exception) {
      // Any failure is wrapped with its message and kept as the cause, which readyState tests for
      // an IOException.
      throw LifecycleException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.jmx.connection.failed", e.message), e)
    }
  }

  override fun handleLifecycleError(e: LifecycleException) {
    LOG.debug("[${configuration.name}] ${e.message}", e)
  }

  override fun dispose() {
    // Each property registered itself with this object as its Disposer parent, so it is disposed
    // along with it.
    endpointData.clear()
  }

  companion object {
    private val LOG = Logger.getInstance(SpringBootApplicationInfo::class.java)
    private const val ADMIN_MBEAN = "org.springframework.boot:type=Admin,name=SpringApplication"
    private const val READY_CHECK_DELAY_MS = 500L
    private const val MAX_AGENT_CHECKS = 20
    private val AGENT_NOT_LOADED = SpringBootRunBundle.message("spring.boot.application.endpoints.error.jmx.agent.not.loaded")
  }
}
