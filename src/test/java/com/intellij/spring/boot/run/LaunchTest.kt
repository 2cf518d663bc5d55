package com.intellij.spring.boot.run

import com.intellij.execution.process.ProcessHandler
import com.intellij.spring.boot.run.example.RunConsole
import com.intellij.spring.boot.run.example.THIS_MACHINE_TARGET
import com.intellij.spring.boot.run.example.describe
import com.intellij.spring.boot.run.example.openProject
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import javax.management.ObjectName
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

class LaunchTest {
  private val consoles = ArrayList<RunConsole>()

  private fun launch(remote: Boolean = false, auth: Boolean = true, vmOptions: String? = null): RunConsole {
    val configuration = openProject(System.getProperty("java.class.path"), "com.intellij.spring.boot.run.example.SampleApp")
    (configuration.extender as SpringBootRunConfigurationExtender).isEnableJmxAuth = auth
    if (remote) configuration.defaultTargetName = THIS_MACHINE_TARGET
    configuration.setVMParameters(vmOptions)
    return RunConsole(configuration).also { consoles += it; it.start() }
  }

  @AfterEach
  fun stop() = consoles.forEach { console -> console.handler?.let { it.destroyProcess(); it.waitFor(30_000) } }

  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
      Thread.sleep(200)
    }
  }

  private fun tabText(console: RunConsole, title: String) =
    describe(console.additionalTabs.first { it.getTabTitle() == title }).joinToString("\n")

  private fun connect(handler: ProcessHandler, url: String): JMXConnector {
    val credentials = handler.getUserData(JMX_CONFIGURATION)!!.credentials!!
    return JMXConnectorFactory.connect(JMXServiceURL(url), mapOf(JMXConnector.CREDENTIALS to credentials.toArray()))
  }

  @Test
  fun `local launch runs the app with authenticated JMX, shows its health, and removes the auth files at the end`() {
    val console = launch()
    val handler = console.handler!!
    val port = handler.getUserData(JMX_CONFIGURATION)!!.port
    assertTrue(port >= 5000)
    val passwordFile = Path.of(Regex("password.file=(\\S+)").find((handler as com.intellij.execution.process.OSProcessHandler).commandLine)!!.groupValues[1])
    assertEquals("rw-------", Files.getPosixFilePermissions(passwordFile).let { java.nio.file.attribute.PosixFilePermissions.toString(it) })
    waitFor("health tab") { tabText(console, "Health").contains("Health: UP") }
    connect(handler, "service:jmx:rmi:///jndi/rmi://127.0.0.1:$port/jmxrmi").use {
      assertEquals(true, it.mBeanServerConnection.getAttribute(ObjectName("org.springframework.boot:type=Admin,name=SpringApplication"), "Ready"))
    }
    assertNotNull(handler.getUserData(com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManagerImpl.PROCESS_UID))
    handler.destroyProcess()
    assertTrue(handler.waitFor(30_000))
    assertFalse(Files.exists(passwordFile.parent))
    assertNull(SpringBootApplicationLifecycleManager.getInstance(console.configuration.project).getSpringBootApplicationInfo(handler))
  }
}
