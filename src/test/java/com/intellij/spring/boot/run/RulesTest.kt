/*
 * Tests the rules for JMX setup, the run configuration editor, update policies, the actuator hint,
 * attach failures and the starters inlay. Most of them call SpringBootJmxSetup,
 * SpringBootApplicationInfo and the editor fragments directly. They use short-lived processes
 * instead of full launches. params builds JavaParameters from a VM option string, handler wraps a
 * process that exits at once, and configuration opens the sample project.
 */
package com.intellij.spring.boot.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.execution.ui.JrePathEditor
import com.intellij.execution.ui.VariantTagFragment
import com.intellij.ide.FrameStateListener
import com.intellij.microservices.jvm.dependencies.FrameworkDependenciesInlayHintsCollectorBase
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.spring.boot.initializr.EditStartersAction
import com.intellij.spring.boot.run.example.RunConsole
import com.intellij.spring.boot.run.example.THIS_MACHINE_TARGET
import com.intellij.spring.boot.run.example.describe
import com.intellij.spring.boot.run.example.findLink
import com.intellij.spring.boot.run.example.openProject
import com.intellij.spring.boot.run.icons.SpringBootRunIcons
import com.intellij.spring.boot.run.lifecycle.AsyncLiveProperty
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.LifecycleException
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationInfo
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager
import com.intellij.spring.boot.run.lifecycle.configuration.DO_NOTHING
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdateContext
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JTable
import javax.swing.SwingUtilities

class RulesTest {
  /**
   * Splits the string the way VM options are parsed, so each -D option becomes a property that
   * getPropertyValue can read.
   */
  private fun params(vmOptions: String) = JavaParameters().apply { vmParametersList.addParametersString(vmOptions) }

  /**
   * Runs the true command, which exits immediately, so the setup has a real OS handler to store
   * its user data on.
   */
  private fun handler() = OSProcessHandler(ProcessBuilder("true").start(), "true")

  private fun configuration() = openProject(System.getProperty("java.class.path"), "com.intellij.spring.boot.run.example.SampleApp")

  @Test
  fun `local setup keeps the user's JMX options, storing only a port that needs no auth nor SSL, and records the perf-data flag`() {
    // The user's options set port 7001 with authentication off and SSL given as FALSE in upper
    // case. The test expects this still to count as off, so the port is stored.
    val noAuth = params("-XX:+PerfDisableSharedMem -XX:-UsePerfData -Dcom.sun.management.jmxremote.port=7001 " +
                        "-Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=FALSE")
    val handler = handler()
    // Authentication is requested, yet the user's own port keeps their JMX options. No password
    // file is added, and the descriptor is marked custom.
    SpringBootJmxSetup.LocalSetup(true, "app").apply { setupJmxParameters(noAuth, LocalTargetEnvironmentRequest()); setupProcessHandler(handler) }
    assertEquals(7001, handler.getUserData(JMX_CONFIGURATION)!!.port)
    assertNull(handler.getUserData(JMX_CONFIGURATION)!!.credentials)
    // The perf-data flag is recorded as written among the VM options, and
    // -XX:+PerfDisableSharedMem does not affect it.
    assertEquals("-XX:-UsePerfData", handler.getUserData(CONFIGURATION_DESCRIPTOR)!!.noPerfDataFlag)
    assertTrue(handler.getUserData(CONFIGURATION_DESCRIPTOR)!!.hasCustomJmxConfiguration)
    assertEquals(null, noAuth.vmParametersList.getPropertyValue("com.sun.management.jmxremote.password.file"))

    val withAuth = handler()
    SpringBootJmxSetup.LocalSetup(true, "app").apply {
      // Only a port is given here, so the JVM's default authentication and SSL apply and the port
      // is not stored.
      setupJmxParameters(params("-Dcom.sun.management.jmxremote.port=7001"), LocalTargetEnvironmentRequest())
      setupProcessHandler(withAuth)
    }
    assertNull(withAuth.getUserData(JMX_CONFIGURATION))

    val authOff = handler()
    // With no user options and authentication off, no port is stored and the configuration does
    // not count as custom.
    SpringBootJmxSetup.LocalSetup(false, "app").apply { setupJmxParameters(params(""), LocalTargetEnvironmentRequest()); setupProcessHandler(authOff) }
    assertNull(authOff.getUserData(JMX_CONFIGURATION))
    assertFalse(authOff.getUserData(CONFIGURATION_DESCRIPTOR)!!.hasCustomJmxConfiguration)
  }

  @Test
  fun `remote setup rejects two different user ports and keeps the user's hosts`() {
    // Two different user ports are rejected, because one binding has to serve both on a remote
    // target.
    val mismatch = assertThrows(ExecutionException::class.java) {
      SpringBootJmxSetup.RemoteSetup(true, "app").setupJmxParameters(
        params("-Dcom.sun.management.jmxremote.port=7001 -Dcom.sun.management.jmxremote.rmi.port=7002"), TargetEnvironmentRequest())
    }
    assertEquals("For a remote target the JMX registry port (7001) and the RMI server port (7002) must match", mismatch.message)

    // Only the RMI port and the hostname are given. The setup sets the registry port to the same
    // 7003, keeps the user's hostname, and binds the host to 0.0.0.0.
    val own = params("-Dcom.sun.management.jmxremote.rmi.port=7003 -Djava.rmi.server.hostname=box")
    val request = TargetEnvironmentRequest()
    SpringBootJmxSetup.RemoteSetup(false, "app").setupJmxParameters(own, request)
    assertEquals("7003", own.vmParametersList.getPropertyValue("com.sun.management.jmxremote.port"))
    assertEquals("box", own.vmParametersList.getPropertyValue("java.rmi.server.hostname"))
    assertEquals("0.0.0.0", own.vmParametersList.getPropertyValue("com.sun.management.jmxremote.host"))
    // authenticate is written as false because this setup was created with authentication off.
    // That also leaves no auth files to upload.
    assertEquals("false", own.vmParametersList.getPropertyValue("com.sun.management.jmxremote.authenticate"))
    assertEquals(7003, request.targetPortBindings.single().target)
    assertTrue(request.uploadVolumes.isEmpty())
  }

  @Test
  fun `the editor resets from and applies to the configuration, the target and the JRE select JMX authentication, and the chosen policies run`() {
    val configuration = configuration()
    val extender = configuration.extender as SpringBootRunConfigurationExtender
    val updated = ArrayList<SpringBootApplicationUpdateContext>()
    // The test policy records each context it is run with. It declares itself unavailable on frame
    // deactivation, and its name carries a leading underscore.
    val policy = object : SpringBootApplicationUpdatePolicy("reload", "_Reload", "<b>Reload</b> classes") {
      override val isAvailableOnFrameDeactivation = false
      override fun runUpdate(context: SpringBootApplicationUpdateContext) {
        updated += context
      }
    }
    val disposable = Disposer.newDisposable()
    // Registering with a disposable lets the finally block unregister the policy, so other tests
    // do not see it.
    SpringBootApplicationUpdatePolicy.EP_NAME.registerExtension(policy, disposable)
    try {
      configuration.setVMParameters("-Xmx1g")
      configuration.additionalParameters = mutableListOf(SpringBootAdditionalParameter(true, "server.port", "0"))
      extender.isEnableJmxAgent = true
      val editor = extender.createEditor()
      // The first reset passes the module to the fields, which is why the name column can offer
      // the module's configuration keys.
      editor.resetEditorFrom(configuration)
      val fragments = editor.fragments.associateBy { it.getId() }
      // the first reset gives the fields the module: the name column offers its configuration keys
      val params = fragments.getValue("spring.boot.additional.params").component()
      val table = find<JTable>(params)
      // Column 1 is the name column. Its combo box must hold at least one key.
      assertTrue(((table.columnModel.getColumn(1).cellEditor as DefaultCellEditor).component as JComboBox<*>).itemCount > 0)
      @Suppress("UNCHECKED_CAST")
      val update = fragments.getValue("spring.boot.update.action") as VariantTagFragment<SpringBootApplicationRunConfiguration, SpringBootApplicationUpdatePolicy>
      // DO_NOTHING is selected and listed before the registered policy.
      assertSame(DO_NOTHING, update.selectedVariant)
      assertEquals(listOf(DO_NOTHING, policy), update.variants.get().toList())
      @Suppress("UNCHECKED_CAST")
      val deactivation = fragments.getValue("spring.boot.frame.deactivation") as VariantTagFragment<SpringBootApplicationRunConfiguration, SpringBootApplicationUpdatePolicy>
      // The deactivation list is built for the frame-deactivation case, which leaves out the test
      // policy because it declares itself unavailable there.
      assertEquals(listOf(DO_NOTHING), deactivation.variants.get().toList())
      assertFalse(fragments.getValue("spring.boot.jmx.agent").isSelected)
      assertTrue(fragments.getValue("spring.boot.jmx.auth").isAvailable())

      update.isSelected = true
      update.selectedVariant = policy
      fragments.getValue("spring.boot.jmx.agent").isSelected = true
      assertFalse(fragments.getValue("spring.boot.jmx.auth").isAvailable())
      // a row added beside the table is applied like the others, and a selected one removed
      findLink(params, "Add")!!.doClick()
      // Row 1 is the row just added. Columns 1 and 2 hold its name and value.
      table.setValueAt("sample.name", 1, 1)
      table.setValueAt("x", 1, 2)
      editor.applyEditorTo(configuration)
      assertSame(policy, extender.updateActionUpdatePolicy)
      assertFalse(extender.isEnableJmxAgent)
      // Applying must leave the VM options as they were.
      assertEquals("-Xmx1g", configuration.getVMParameters())
      assertEquals(listOf(SpringBootAdditionalParameter(true, "server.port", "0"), SpringBootAdditionalParameter(true, "sample.name", "x")),
                   configuration.additionalParameters)
      assertEquals("", update.validate(configuration).single().message)
      extender.frameDeactivationUpdatePolicy = policy
      // The deactivation fragment rejects the policy, because it is not offered for frame
      // deactivation. The message shows the name as Reload, without the underscore given at
      // construction.
      assertEquals("Policy 'Reload' is not available", deactivation.validate(configuration).single().message)

      // Choosing DO_NOTHING is applied as no policy, and removing the selected row 0 drops
      // server.port, leaving only the added row.
      update.selectedVariant = DO_NOTHING
      table.setRowSelectionInterval(0, 0)
      findLink(params, "Remove")!!.doClick()
      editor.applyEditorTo(configuration)
      assertNull(extender.updateActionUpdatePolicy)
      assertEquals(listOf(SpringBootAdditionalParameter(true, "sample.name", "x")), configuration.additionalParameters)

      // with the agent tag hidden, authentication is offered, and a resolving target or a WSL JRE selects it
      fragments.getValue("spring.boot.jmx.agent").isSelected = false
      val auth = fragments.getValue("spring.boot.jmx.auth")
      assertTrue(auth.isAvailable())
      // A target name that resolves to nothing leaves authentication unselected, while
      // THIS_MACHINE_TARGET selects it.
      editor.targetChanged("no such target")
      assertFalse(auth.isSelected)
      editor.targetChanged(THIS_MACHINE_TARGET)
      assertTrue(auth.isSelected)
      auth.isSelected = false
      // A JDK whose home is a WSL share path. Choosing it as the JRE must also select
      // authentication.
      ProjectJdkTable.getInstance().jdks += Sdk("wsl-17", "\\\\wsl$\\Ubuntu\\usr\\lib\\jvm\\17")
      editor.jreChanged(JrePathEditor.JreComboBoxItem("wsl-17"))
      assertTrue(auth.isSelected)
      update.selectedVariant = policy
      editor.applyEditorTo(configuration)
      assertTrue(extender.isEnableJmxAuth)

      // the chosen policies run for the running app, with the JMX agent on or off: on the host's update action, and on frame deactivation
      extender.frameDeactivationUpdatePolicy = policy
      // The same policy is set for both triggers. onFrameDeactivated runs the extender's policy
      // without checking isAvailableOnFrameDeactivation, so each pass must record two contexts,
      // both with the console's handler. This must hold whether the agent is on or off.
      for (agent in listOf(true, false)) {
        extender.isEnableJmxAgent = agent
        updated.clear()
        val console = RunConsole(configuration).also { it.start() }
        try {
          assertTrue(RunConsole.perform(ActionManager.getInstance().getAction("UpdateRunningApplication")!!, console))
          FrameStateListener.frameDeactivated(configuration.project)
          assertEquals(listOf(console.handler, console.handler), updated.map { it.processHandler })
          assertSame(configuration, updated[0].configuration)
        }
        finally {
          // Each pass ends its process before the next starts, so frame deactivation in the next
          // pass sees only the new handler.
          console.handler!!.run { destroyProcess(); waitFor(30_000) }
        }
      }
    }
    finally {
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `a module without the actuator gets the hint, which stays over the endpoints, and whose link adds the starter to its build`() {
    val configuration = configuration()
    val module = configuration.module!!
    // Removing the actuator library makes the module look as if it lacks the actuator. The pom has
    // an empty dependencies block that the link can add the starter to.
    module.libraries.remove("org.springframework.boot:spring-boot-actuator")
    val pom = Files.createTempFile("pom", ".xml").also { Files.writeString(it, "<project>\n  <dependencies>\n  </dependencies>\n</project>\n") }
    module.buildFile = pom
    val console = RunConsole(configuration).also { it.start() }
    try {
      val health = console.additionalTabs.first()
      val addLink = "Add spring-boot-starter-actuator dependency"
      waitFor("hint") { findLink(health, addLink) != null }
      // the app is ready and its endpoints are read (it has the actuator on its class path)
      val info = SpringBootApplicationLifecycleManager.getInstance(configuration.project).getSpringBootApplicationInfo(console.handler!!)!!
      // Waits until the first endpoint's data is read. The empty invokeAndWait then lets earlier
      // queued UI work run, so the test checks that the hint survives the tab being redrawn with
      // data.
      waitFor("health data") { info.getEndpointData(Endpoint.EP_NAME.extensionList.first()).value != null }
      SwingUtilities.invokeAndWait {}
      // Clicking the link must write the starter into the pom. A restart link must then appear in
      // this tab and in the second tab.
      findLink(health, addLink)!!.doClick()
      waitFor("restart link") { findLink(health, "Restart the application") != null }
      assertTrue(describe(health).contains("The actuator dependency is added."), describe(health).toString())
      assertTrue(Files.readString(pom).contains("<artifactId>spring-boot-starter-actuator</artifactId>"))
      assertTrue(findLink(console.additionalTabs[1], "Restart the application") != null)
    }
    finally {
      console.handler!!.destroyProcess()
    }
  }

  @Test
  fun `a process with no JMX port fails with its diagnostic, no perf-data file (with the auth fix), or no management agent, once it can no longer be starting`() {
    val configuration = configuration()
    // sleep is not a JVM, so it leaves no performance data file. With authentication off and no
    // port, attaching is the only way in.
    val handler = OSProcessHandler(ProcessBuilder("sleep", "30").start(), "sleep 30")
    try {
      SpringBootJmxSetup.LocalSetup(false, "app").apply { setupJmxParameters(params(""), LocalTargetEnvironmentRequest()); setupProcessHandler(handler) }
      val info = SpringBootApplicationInfo(configuration, handler)
      // computeNow fails, and unwrap yields the LifecycleException carrying the diagnostic and its
      // fixes.
      val failure = assertThrows(LifecycleException::class.java) { (info.readyState as AsyncLiveProperty<*>).computeNow() }.unwrap()
      assertTrue(failure.message!!.startsWith("Performance data file "), failure.message)
      // The path ends with the user's hsperfdata directory and the process id. For example, user u
      // and pid 1234 give hsperfdata_u/1234 is not found.
      assertTrue(failure.message!!.endsWith("hsperfdata_${System.getProperty("user.name")}/${handler.getProcess().pid()} is not found"), failure.message)
      val fix = failure.fixes.single()
      assertEquals("Enable JMX authentication and restart", fix.text)
      // The fix must both enable authentication and notify the configuration's listeners.
      var changed = false
      configuration.addRunConfigurationListener { changed = true }
      fix.apply()
      assertTrue((configuration.extender as SpringBootRunConfigurationExtender).isEnableJmxAuth && changed)
      Disposer.dispose(info)
    }
    finally {
      handler.destroyProcess()
    }

    // a JVM that is attached to but runs no management agent: retried while the agent may be starting, then reported
    val java = ProcessHandle.current().info().command().get()
    val app = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.intellij.spring.boot.run.example.SampleApp").start()
    try {
      // Blocks until the app writes its first line, so the process is running before it is
      // attached to.
      app.inputStream.bufferedReader().readLine()
      val info = SpringBootApplicationInfo(configuration, OSProcessHandler(app, "app"))
      val readyState = info.readyState as AsyncLiveProperty<*>
      // The first check reports not ready rather than failing, because the agent may still be
      // starting.
      assertEquals(false, readyState.computeNow())
      // Repeated checks must end in a failure within 30 calls, naming the missing agent.
      val failure = assertThrows(LifecycleException::class.java) { repeat(30) { readyState.computeNow() } }.unwrap()
      assertEquals("JMX agent is not loaded in the application process", failure.message)
      Disposer.dispose(info)
    }
    finally {
      app.destroy()
    }

    // an app that ends before it is ready: its tabs say so, not loading on
    val ended = RunConsole(configuration().apply { setVMParameters("-XX:MaxHeapSize=1k") }).also { it.start() }
    waitFor("ended") { describe(ended.additionalTabs.first()).contains("The application has ended") }
  }

  @Test
  fun `the registered starters inlay stands at the project's own dependencies of a pom, and its click edits the module's starters`() {
    val module = configuration().module!!
    // The pom has a dependencies block inside dependencyManagement before the project's own
    // dependencies block. lastIndexOf therefore picks the second block, where the inlay must
    // stand.
    val pom = Files.createTempDirectory("app").resolve("pom.xml")
    Files.writeString(pom, "<project>\n  <dependencyManagement>\n    <dependencies>\n    </dependencies>\n  </dependencyManagement>\n" +
                           "  <dependencies>\n  </dependencies>\n</project>\n")
    module.buildFile = pom
    val editor = Editor(module, pom)
    val inlay = FrameworkDependenciesInlayHintsCollectorBase.collectAll(editor).single()
    assertEquals(editor.text.lastIndexOf("<dependencies>"), inlay.offset)
    assertEquals("Edit Starters", inlay.text)
    assertSame(SpringBootRunIcons.InlaySpring, inlay.icon)
    // Clicking the inlay must open the starters editor for this module, recorded as the most
    // recent edit.
    FrameworkDependenciesInlayHintsCollectorBase.click(editor, inlay)
    assertSame(module, EditStartersAction.edited.last())
  }
}
