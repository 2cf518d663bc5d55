// The example start, in place of the host IDE: runs an app with the plug-in's run configuration in a window
// and prints what each tab shows whenever that changes, until the app ends.
package com.intellij.spring.boot.run.example

import com.intellij.execution.ui.SettingsEditorFragmentType
import com.intellij.ide.FrameStateListener
import com.intellij.microservices.jvm.dependencies.FrameworkDependenciesInlayHintsCollectorBase
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

fun editConfiguration(parent: Component, configuration: SpringBootApplicationRunConfiguration) {
  val editor = (configuration.extender as SpringBootRunConfigurationExtender).createEditor()
  editor.resetEditorFrom(configuration)
  val panel = Box.createVerticalBox()
  editor.fragments.forEach { fragment ->
    val component = fragment.component()
    // as the host's "Modify options": a tag's check box selects it, and follows its selection
    val label = if (fragment.type != SettingsEditorFragmentType.TAG) JLabel(fragment.name) else JCheckBox(fragment.name, fragment.isSelected).apply {
      addActionListener { if (!isSelected || fragment.isAvailable()) fragment.isSelected = isSelected; isSelected = fragment.isSelected }
      component.addComponentListener(object : ComponentAdapter() {
        override fun componentShown(e: ComponentEvent) { isSelected = true }
        override fun componentHidden(e: ComponentEvent) { isSelected = false }
      })
    }
    panel.add(JPanel(BorderLayout(8, 0)).apply { add(label, BorderLayout.WEST); add(component) })
  }
  if (JOptionPane.showConfirmDialog(parent, panel, "Edit ${configuration.name}", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
    editor.applyEditorTo(configuration)
  }
}

fun main(args: Array<String>) {
  val mainClass = args.getOrNull(0) ?: "com.intellij.spring.boot.run.example.SampleApp"
  val configuration = openProject(System.getProperty("app.classpath").orEmpty().ifEmpty { System.getProperty("java.class.path") }, mainClass)
  if (args.getOrNull(1).toBoolean()) configuration.defaultTargetName = THIS_MACHINE_TARGET
  val module = configuration.module!!
  System.getProperty("app.buildFile").orEmpty().ifEmpty { null }?.let { module.buildFile = Path.of(it) }
  val console = RunConsole(configuration)
  // as the host does when it exits: the running app ends with the example, its window closed or the example stopped
  Runtime.getRuntime().addShutdownHook(Thread { console.handler?.takeUnless { it.isProcessTerminated }?.run { destroyProcess(); waitFor(10_000) } })
  val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
  buttons.add(JButton("Edit Configuration...").apply { addActionListener { editConfiguration(this, configuration) } })
  listOf("Rerun", "UpdateRunningApplication").forEach { id ->
    val action = ActionManager.getInstance().getAction(id)!!
    buttons.add(JButton(action.templatePresentation.text).apply { addActionListener { RunConsole.perform(action, console) } })
  }
  // the editor of the module's build file: the inlays of the registered collectors, each a button that runs its handler
  module.buildFile?.let { Editor(module, it) }?.let { editor ->
    FrameworkDependenciesInlayHintsCollectorBase.collectAll(editor).forEach { inlay ->
      println("== inlay '${inlay.text}' at line ${editor.text.take(inlay.offset).count { it == '\n' } + 1} of ${editor.fileName}")
      buttons.add(JButton(inlay.text, inlay.icon).apply { addActionListener { FrameworkDependenciesInlayHintsCollectorBase.click(editor, inlay) } })
    }
  }
  SwingUtilities.invokeAndWait {
    JFrame("Run: ${configuration.name}").apply {
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      add(console)
      add(buttons, BorderLayout.NORTH)
      // the focus went to another application
      addWindowListener(object : WindowAdapter() {
        override fun windowDeactivated(e: WindowEvent) {
          if (e.oppositeWindow == null) FrameStateListener.frameDeactivated(configuration.project)
        }
      })
      setSize(900, 600)
      isVisible = true
    }
  }
  console.start()
  val shown = HashMap<String, List<String>>()
  while (true) {
    Thread.sleep(500)
    SwingUtilities.invokeLater(console::updateToolbars)
    console.additionalTabs.forEach { tab ->
      val now = describe(tab)
      if (shown.put(tab.getTabTitle(), now) != now) println("== ${tab.getTabTitle()}\n" + now.joinToString("\n"))
    }
    if (console.handler?.isProcessTerminated == true) break
  }
  println("== the app ended")
  System.exit(0)
}
