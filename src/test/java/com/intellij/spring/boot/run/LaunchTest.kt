/*
 * End-to-end tests that start the sample application through a run console and then wait on what
 * its actuator tabs, gutter markers and configuration show. launch opens the sample project, sets
 * JMX authentication, the target and the VM options, starts a console and records it, so stop can
 * end every started process after each test. waitFor polls a condition against a one-minute
 * deadline. tabText and rerunShows read a tab's rendered text to tell when a rerun has produced a
 * new handler with its tabs filled.
 */
package com.intellij.spring.boot.run

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.spring.boot.run.example.findLink
import com.intellij.spring.boot.run.lifecycle.beans.BeansEndpoint
import com.intellij.spring.boot.run.lifecycle.beans.gutter.SPRING_MERGED_INACTIVE_RUNTIME_ICON
import com.intellij.spring.boot.run.lifecycle.beans.gutter.SPRING_MERGED_RUNTIME_ICON
import com.intellij.spring.gutter.BeanClassLineMarker
import com.intellij.spring.runtime.SpringRuntimeBean
import com.intellij.internal.statistic.FeatureUsageLogger
import javax.swing.SwingUtilities
import kotlin.math.abs
import com.intellij.spring.boot.run.example.RunConsole
import com.intellij.spring.boot.run.example.THIS_MACHINE_TARGET
import com.intellij.spring.boot.run.example.describe
import com.intellij.spring.boot.run.example.openProject
import com.intellij.openapi.util.Disposer
import com.intellij.spring.boot.run.lifecycle.AsyncLiveProperty
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationInfo
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManagerImpl.Companion.PROCESS_UID
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/**
 * Checks the condition first, so a condition that already holds returns without sleeping.
 * Otherwise it checks every 200 ms until 60 000 ms after the call. After that the assertion fails
 * with the description, so a condition that never holds ends the test instead of hanging it.
 */
internal fun waitFor(what: String, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 60_000
  while (!condition()) {
    assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
    Thread.sleep(200)
  }
}

/**
 * Walks the Swing tree breadth first. Level zero is the component itself, and each later level
 * holds the children of the previous level's containers. The sequence stops at the first empty
 * level, and the first component of type T in that order is returned. If there is none, first
 * throws NoSuchElementException.
 */
internal inline fun <reified T> find(component: java.awt.Component): T =
  generateSequence(listOf(component)) { level -> level.flatMap { (it as? java.awt.Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
    .flatten().filterIsInstance<T>().first()

class LaunchTest {
  // Holds every console started by launch, so that stop still ends their processes when a test
  // fails midway.
  private val consoles = ArrayList<RunConsole>()

  private fun launch(remote: Boolean = false, auth: Boolean = true, vmOptions: String? = null): RunConsole {
    // The test JVM's class path is passed so that the launched application runs with the same
    // classes, including SampleApp.
    val configuration = openProject(System.getProperty("java.class.path"), "com.intellij.spring.boot.run.example.SampleApp")
    (configuration.extender as SpringBootRunConfigurationExtender).isEnableJmxAuth = auth
    if (remote) configuration.defaultTargetName = THIS_MACHINE_TARGET
    configuration.setVMParameters(vmOptions)
    // The console is recorded before start, so a start that throws still leaves it for stop to
    // clean up.
    return RunConsole(configuration).also { consoles += it; it.start() }
  }

  @AfterEach
  fun stop() = consoles.forEach { console -> console.handler?.let { it.destroyProcess(); it.waitFor(30_000) } }

  private fun tabText(console: RunConsole, title: String) =
    describe(console.additionalTabs.first { it.getTabTitle() == title }).joinToString("\n")

  // Holds only once the console has a handler that is not the same object as before (so the rerun
  // has started), both additional tabs exist, and the titled tab contains the text. Comparing by
  // identity keeps the old run's tabs from satisfying the wait.
  private fun rerunShows(console: RunConsole, before: ProcessHandler?, title: String, text: String) =
    console.handler !== before && console.additionalTabs.size == 2 && tabText(console, title).contains(text)

  @Test
  fun `local launch runs the app with authenticated JMX, shows its health, and removes the auth files at the end`() {
    // Default launch: local target with JMX authentication on.
    val console = launch()
    val handler = console.handler!!
    // The JMX port is read from the handler's user data, and the test expects an allocated port of
    // 5000 or more.
    val port = handler.getUserData(JMX_CONFIGURATION)!!.port
    assertTrue(port >= 5000)
    // The password file path is taken from the password.file= option on the command line, up to
    // the first whitespace. The file must be readable and writable by its owner only.
    val passwordFile = Path.of(Regex("password.file=(\\S+)").find((handler as OSProcessHandler).commandLine)!!.groupValues[1])
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(passwordFile)))
    waitFor("health tab") { tabText(console, "Health").contains("Health: UP") }

    // refresh re-reads the data; selecting the tab is logged
    val healthTab = console.additionalTabs.first { it.getTabTitle() == "Health" }
    val refresh = healthTab.getToolbarActions()!!.getChildren(null).first()
    // The refresh action runs on the event dispatch thread. The tab must show Loading... right
    // after it, which proves the old data is dropped before the re-read.
    SwingUtilities.invokeAndWait { assertTrue(RunConsole.perform(refresh, healthTab.getToolbarContextComponent()!!)) }
    assertTrue(tabText(console, "Health").startsWith("Loading..."))
    waitFor("refreshed health") { tabText(console, "Health").contains("Health: UP") }
    healthTab.setSelected()
    // Selecting the tab must produce the event that SpringBootRunUsageTriggerCollector logs, as
    // the most recent event.
    assertEquals("actuator.tab.selected", FeatureUsageLogger.events.last().eventId)

    // live beans in the gutter: active for a bean of the app, inactive for a bean class the app does not have
    val project = console.configuration.project
    val marker = BeanClassLineMarker.EP_NAME.extensionList.single()
    val appClass = JavaPsiFacade.classes.getValue("com.intellij.spring.boot.run.example.SampleApp")
    val info = SpringBootApplicationLifecycleManager.getInstance(project).getSpringBootApplicationInfo(handler)!!
    // Markers depend on the beans endpoint data, so the test waits until that data is read before
    // it annotates.
    waitFor("beans") { info.getEndpointData(BeansEndpoint()).value != null }
    // annotate fills the passed list. Exactly one non-null marker is expected for the application
    // class, on the SpringBootApplication annotation.
    val active = ArrayList<LineMarkerInfo<*>?>().also { marker.annotate(appClass, appClass.nameIdentifier, it) }.single()!!
    assertSame(SPRING_MERGED_RUNTIME_ICON, active.icon)
    assertEquals("SpringBootApplication", active.element.text)
    assertEquals(listOf("sampleApp"), active.targets().map { (it as SpringRuntimeBean).name })
    // A class the running app has no bean for must still get a marker, but with the inactive icon.
    val other = PsiClass(project, "com.example.Other", listOf("org.springframework.stereotype.Service"))
    val inactive = ArrayList<LineMarkerInfo<*>?>().also { marker.annotate(other, other.nameIdentifier, it) }.single()!!
    assertSame(SPRING_MERGED_INACTIVE_RUNTIME_ICON, inactive.icon)
    // a nested bean class, which the app names by its binary name
    val nested = PsiClass(project, "com.intellij.spring.boot.run.example.SampleApp.Nested", listOf("org.springframework.stereotype.Component"), appClass)
    val nestedMarker = ArrayList<LineMarkerInfo<*>?>().also { marker.annotate(nested, nested.nameIdentifier, it) }.single()!!
    assertSame(SPRING_MERGED_RUNTIME_ICON, nestedMarker.icon)
    assertEquals(listOf("sampleApp.Nested"), nestedMarker.targets().map { (it as SpringRuntimeBean).name })

    // After the process ends, the directory that held the password file must be gone and the
    // application info dropped. The gutter must then show no marker at all for the app class.
    handler.destroyProcess()
    assertTrue(handler.waitFor(30_000))
    assertFalse(Files.exists(passwordFile.parent))
    assertNull(SpringBootApplicationLifecycleManager.getInstance(project).getSpringBootApplicationInfo(handler))
    assertTrue(ArrayList<LineMarkerInfo<*>?>().also { marker.annotate(appClass, appClass.nameIdentifier, it) }.isEmpty())
  }

  @Test
  fun `remote launch binds one port, uploads the auth files to the target and reads the health`() {
    // THIS_MACHINE_TARGET sends the run through the remote setup even though the process starts on
    // this machine, which is why the descriptor is not local.
    val console = launch(remote = true)
    val handler = console.handler!!
    val commandLine = (handler as OSProcessHandler).commandLine
    val port = handler.getUserData(JMX_CONFIGURATION)!!.port
    // The directory name uses the absolute hash code of the configuration name. For example, a
    // name hashing to -42 gives /tmp/ij-jmx-auth.42.
    val authDir = Path.of("/tmp/ij-jmx-auth.${abs(console.configuration.name.hashCode())}")
    // The registry and RMI server ports must be the same port, so a single port binding reaches
    // both.
    assertTrue(commandLine.contains("-Dcom.sun.management.jmxremote.port=$port -Dcom.sun.management.jmxremote.rmi.port=$port"), commandLine)
    assertTrue(commandLine.contains("-Dcom.sun.management.jmxremote.password.file=$authDir/jmxremote.password"), commandLine)
    assertTrue(Files.exists(authDir.resolve("jmxremote.access")))
    assertFalse(handler.getUserData(CONFIGURATION_DESCRIPTOR)!!.isLocal())
    waitFor("health tab") { tabText(console, "Health").contains("Health: UP") }

    // a handler without a local process finds the app by its process UID among the JVMs of the main class
    val uidOnly = object : ProcessHandler() { override fun startNotify() {}; override fun destroyProcess() {} }
    uidOnly.putUserData(PROCESS_UID, handler.getUserData(PROCESS_UID))
    val byUid = SpringBootApplicationInfo(console.configuration, uidOnly)
    // computeNow must report the app ready. The info is then disposed so that it stops watching
    // the process.
    assertEquals(true, (byUid.readyState as AsyncLiveProperty<*>).computeNow())
    Disposer.dispose(byUid)
  }

  @Test
  fun `an app that cannot be attached to shows the perf-data failure with fixes that change the configuration and reach it`() {
    // With attach and perf data disabled and no JMX authentication, the test expects the Health
    // tab to show the failure with each fix as a link in brackets.
    val console = launch(auth = false, vmOptions = "-XX:+DisableAttachMechanism -XX:-UsePerfData")
    val removeFlag = "Remove -XX:-UsePerfData from VM options and restart"
    waitFor("failure") { tabText(console, "Health").contains("[$removeFlag]") }
    val text = tabText(console, "Health")
    assertTrue(text.contains("The application runs with -XX:-UsePerfData, so it cannot be attached to"), text)
    assertTrue(text.contains("[Enable JMX authentication and restart]"), text)

    // Each handler is kept so that rerunShows can tell when the fix's rerun has replaced it.
    val first = console.handler
    // The first fix removes only -XX:-UsePerfData from the VM options and reruns. The rerun still
    // cannot be attached to, so it now offers the authentication fix.
    findLink(console.additionalTabs.first(), removeFlag)!!.doClick()
    assertEquals("-XX:+DisableAttachMechanism", console.configuration.getVMParameters())
    waitFor("rerun failure") { rerunShows(console, first, "Health", "[Enable JMX authentication and restart]") }
    val second = console.handler
    // Enabling authentication gives the app a JMX port, so its health is read through that port
    // even though attach stays disabled.
    findLink(console.additionalTabs.first(), "Enable JMX authentication and restart")!!.doClick()
    assertTrue((console.configuration.extender as SpringBootRunConfigurationExtender).isEnableJmxAuth)
    waitFor("health through the port") { rerunShows(console, second, "Health", "Health: UP") }
  }

  @Test
  fun `the environment tab shows the property sources, and show values reruns the app with its values shown`() {
    val extra = Files.createTempFile("extra", ".properties").also { Files.writeString(it, "# imported\nsample.extra=1\n") }
    // Excluding health from JMX exposure makes the Health tab report the endpoint as not
    // available, while the Environment tab still loads.
    val console = launch(vmOptions = "-Dmanagement.endpoints.jmx.exposure.exclude=health -Dspring.config.import=file:$extra")
    // sample.secret is shown masked as ****** until values are shown.
    waitFor("environment") { tabText(console, "Environment").contains("sample.secret = ******") }
    // an endpoint that is not exposed over JMX
    waitFor("no health") { tabText(console, "Health").contains("Endpoint 'health' is not available") }
    val showValues = ActionManager.getInstance().getAction("Spring.Boot.Environment.Endpoint.Show.Values")!!
    val envTab = console.additionalTabs.first { it.getTabTitle() == "Environment" }
    // navigation to where one selected property is set: a class path resource, an imported file
    val tree = find<javax.swing.JTree>(envTab)
    // On the event dispatch thread, selects the first tree row whose text starts with the property
    // name. It then takes the tree's navigatable, navigates to it, and returns the most recently
    // opened descriptor.
    fun navigate(property: String): OpenFileDescriptor {
      SwingUtilities.invokeAndWait { tree.setSelectionRow((0 until tree.rowCount).first { tree.getPathForRow(it).lastPathComponent.toString().startsWith(property) }) }
      AnActionEvent.createFromComponent(tree, "unknown").getData(CommonDataKeys.NAVIGATABLE)!!.navigate(true)
      return OpenFileDescriptor.opened.last()
    }
    val opened = navigate("sample.secret")
    assertEquals("application.properties", opened.file.fileName.toString())
    assertEquals(1, opened.line)
    val imported = navigate("sample.extra")
    assertEquals(extra, imported.file)
    assertEquals(1, imported.line)
    // before 3.0 the sanitized keys are cleared instead (values stay hidden on this 3.x app)
    val bootVersion = console.configuration.module!!.libraries.put("org.springframework.boot:spring-boot", "2.6.0")!!
    val before = console.handler
    assertTrue(RunConsole.perform(showValues, envTab.getToolbarContextComponent()!!))
    assertEquals(listOf(SpringBootAdditionalParameter(true, "management.endpoint.env.keys-to-sanitize", ""),
                        SpringBootAdditionalParameter(true, "management.endpoint.env.additional-keys-to-sanitize", "")),
                 console.configuration.additionalParameters)
    waitFor("rerun") { rerunShows(console, before, "Environment", "sample.secret = ******") }
    // Restores the real version and clears the parameters, so the next Show Values sees a 3.x
    // module and starts from no parameters.
    console.configuration.module!!.libraries["org.springframework.boot:spring-boot"] = bootVersion
    console.configuration.additionalParameters = mutableListOf()

    val first = console.handler
    assertTrue(RunConsole.perform(showValues, console.additionalTabs.first { it.getTabTitle() == "Environment" }.getToolbarContextComponent()!!))
    // For 3.x, Show Values adds the single show-values parameter set to when_authorized, and the
    // rerun then shows the secret's value.
    assertEquals(listOf(SpringBootAdditionalParameter(true, "management.endpoint.env.show-values", "when_authorized")),
                 console.configuration.additionalParameters)
    waitFor("values") { rerunShows(console, first, "Environment", "sample.secret = s3cret") }
    val shownTab = console.additionalTabs.first { it.getTabTitle() == "Environment" }
    // On the rerun whose values are already shown, perform must report false.
    assertFalse(RunConsole.perform(showValues, shownTab.getToolbarContextComponent()!!))
  }
}
