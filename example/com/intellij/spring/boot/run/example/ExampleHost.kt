// The host's part, in place of the IDE that loads this plug-in: the project, the run configuration and the run console.
package com.intellij.spring.boot.run.example

import com.intellij.diagnostic.logging.AdditionalTabComponent
import com.intellij.diagnostic.logging.AdditionalTabComponentManager
import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentConfigurations
import com.intellij.execution.update.RunningApplicationUpdaterProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.*

const val THIS_MACHINE_TARGET = "this machine"

/**
 * Builds a project with one module, "app", from a class path string and returns a run
 * configuration for the given main class. An entry whose file name fully matches a Spring Boot jar
 * is also recorded as a library with its version: "spring-boot-actuator-3.2.1.jar" gives
 * "org.springframework.boot:spring-boot-actuator" with "3.2.1". A name such as
 * "spring-boot-3.2.1-SNAPSHOT.jar" does not match and only joins the class path.
 */
fun openProject(classPath: String, mainClass: String): SpringBootApplicationRunConfiguration {
  val project = Project("example")
  val module = Module("app", project)
  // Empty pieces, from an empty string or a doubled or trailing separator, never reach the class
  // path.
  classPath.split(File.pathSeparator).filter { it.isNotEmpty() }.forEach { entry ->
    module.classPath += entry
    Regex("(spring-boot(-[a-z-]+)?)-(\\d+\\.\\d+\\.\\d+)\\.jar").matchEntire(File(entry).name)?.let {
      module.libraries["org.springframework.boot:${it.groupValues[1]}"] = it.groupValues[3]
    }
  }
  JavaPsiFacade.classes[mainClass] = PsiClass(project, mainClass, listOf("org.springframework.boot.autoconfigure.SpringBootApplication"))
  // The check is by display name, so a second call adds no second target of that name.
  if (TargetEnvironmentConfigurations.configurations.none { it.displayName == THIS_MACHINE_TARGET }) {
    TargetEnvironmentConfigurations.configurations += TargetEnvironmentConfiguration(THIS_MACHINE_TARGET)
  }
  // The configuration is named after the simple class name: "com.example.SampleApp" gives
  // "SampleApp", and a name without a dot is kept whole.
  val configuration = SpringBootApplicationRunConfiguration(project, mainClass.substringAfterLast('.'))
  configuration.module = module
  configuration.springBootMainClass = mainClass
  // The extender is created only for its effect; no reference is kept here, and main later reads
  // configuration.extender back as this type.
  SpringBootRunConfigurationExtender(configuration)
  return configuration
}

class RunConsole(val configuration: SpringBootApplicationRunConfiguration) : JPanel(BorderLayout()), AdditionalTabComponentManager, UiDataProvider {
  val tabs = JTabbedPane()
  val output = JTextArea()
  val contentManager = ContentManager()
  /**
   * These are thread-safe lists, because main's polling loop and the event thread read them while
   * start and rerun change them from other threads.
   */
  val additionalTabs = java.util.concurrent.CopyOnWriteArrayList<AdditionalTabComponent>()
  private val toolbarButtons = java.util.concurrent.CopyOnWriteArrayList<Triple<JButton, AnAction, Component>>()
  var handler: ProcessHandler? = null
    private set

  init {
    add(tabs)
    tabs.addTab("Console", JScrollPane(output))
    // Tells each AdditionalTabComponent lying directly in the newly selected tab that it is
    // selected. Components added below sit directly in their panels, so they are found; the
    // Console tab holds none.
    tabs.addChangeListener { (tabs.selectedComponent as? Container)?.components?.filterIsInstance<AdditionalTabComponent>()?.forEach { it.setSelected() } }
  }

  fun start(): ProcessHandler {
    val handler = configuration.execute()
    this.handler = handler
    // Listeners and tabs are attached before startNotify, so they see the process from its first
    // output.
    ExecutionManager.getInstance(configuration.project).processStarted(handler, configuration)
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: String) = SwingUtilities.invokeLater { output.append(event.text) }
    })
    configuration.extender?.createAdditionalTabComponents(configuration, this, handler)
    handler.startNotify()
    return handler
  }

  /**
   * Stops the current process, waiting at most 30 seconds, then removes and disposes its tabs and
   * toolbar buttons before starting again. It must not run on the event thread, where
   * invokeAndWait throws, so the Rerun action runs it on a new thread.
   */
  fun rerun(): ProcessHandler {
    handler?.let { it.destroyProcess(); it.waitFor(30_000) }
    SwingUtilities.invokeAndWait {
      additionalTabs.forEach { tab -> tabs.remove(tab.parent); com.intellij.openapi.util.Disposer.dispose(tab) }
      additionalTabs.clear()
      // Cleared so that updateToolbars stops touching the buttons of removed tabs.
      toolbarButtons.clear()
    }
    return start()
  }

  override fun addAdditionalTabComponent(component: AdditionalTabComponent, id: String) {
    additionalTabs += component
    contentManager.addContent(Content(component, component.getTabTitle()))
    component.setContentManager(contentManager)
    val toolbar = JToolBar()
    val context = component.getToolbarContextComponent() ?: component
    component.getToolbarActions()?.getChildren(null)?.forEach { action ->
      if (action is Separator) toolbar.addSeparator() else toolbar.add(JButton(action.templatePresentation.text).apply {
        addActionListener { perform(action, context) }
        toolbarButtons += Triple(this, action, context)
      })
    }
    val panel = JPanel(BorderLayout())
    panel.add(toolbar, BorderLayout.NORTH)
    panel.add(component)
    // The tab is added later on the event thread, so for a while the component is in
    // additionalTabs without a tab.
    SwingUtilities.invokeLater { tabs.addTab(component.getTabTitle(), panel) }
  }

  /** As the host's toolbars: each button shows its action's text (or description) and state, as the action's update gives them. */
  fun updateToolbars() = toolbarButtons.forEach { (button, action, context) ->
    val event = AnActionEvent.createFromComponent(context, "toolbar", Presentation().apply { text = action.templatePresentation.text })
    // Each update starts from a fresh presentation holding only the template text, so state from
    // an earlier update does not carry over.
    action.update(event)
    button.text = event.presentation.text ?: event.presentation.description
    button.isEnabled = event.presentation.isEnabled
    button.isVisible = event.presentation.isVisible
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[RUN_CONSOLE] = this
  }

  companion object {
    val RUN_CONSOLE = DataKey.create<RunConsole>("RunConsole")

    init {
      // These actions are registered once, when RunConsole is first initialized; main creates its
      // console before it looks them up by id.
      ActionManager.getInstance().registerAction("Rerun", object : AnAction("Rerun") {
        override fun actionPerformed(e: AnActionEvent) {
          val console = e.getData(RUN_CONSOLE) ?: return
          Thread { console.rerun() }.start()
        }
      })
      ActionManager.getInstance().registerAction("UpdateRunningApplication", object : AnAction("Update") {
        override fun actionPerformed(e: AnActionEvent) {
          val console = e.getData(RUN_CONSOLE) ?: return
          val handler = console.handler ?: return
          // The first provider that returns an updater performs the update; if none does, nothing
          // happens.
          RunningApplicationUpdaterProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.createUpdater(console.configuration.project, handler) }
            ?.performUpdate()
        }
      })
    }

    /**
     * Runs the action only if its update leaves it enabled and visible, and returns whether it
     * ran; actionPerformed gets a fresh event.
     */
    fun perform(action: AnAction, component: Component): Boolean {
      val event = AnActionEvent.createFromComponent(component, "unknown")
      action.update(event)
      if (!event.presentation.isEnabledAndVisible) return false
      action.actionPerformed(AnActionEvent.createFromComponent(component, "unknown"))
      return true
    }
  }
}

fun describe(component: Component): List<String> {
  if (!component.isVisible) return emptyList()
  // Trees, buttons and labels are tested before Container, since each is also a Container. A tree
  // row gets two spaces per level below the root's children: path counts 1 and 2 give no indent,
  // and 3 gives two spaces.
  return when (component) {
    is JTree -> (0 until component.rowCount).map { "  ".repeat(maxOf(0, component.getPathForRow(it).pathCount - 2)) + component.getPathForRow(it).lastPathComponent }
    is JButton -> listOf("[${component.text}]")
    is JLabel -> listOf(component.text)
    is Container -> component.components.flatMap { describe(it) }
    else -> emptyList()
  }
}

/**
 * Finds, depth first, the first visible button whose text equals the given text exactly; the
 * children of hidden containers are not searched.
 */
fun findLink(component: Component, text: String): JButton? = when {
  component is JButton && component.text == text && component.isVisible -> component
  component is Container && component.isVisible -> component.components.firstNotNullOfOrNull { findLink(it, text) }
  else -> null
}
