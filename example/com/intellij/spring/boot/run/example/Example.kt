// The example start, in place of the host IDE: runs an app with the plug-in's run configuration in a window
// and prints what each tab shows whenever that changes, until the app ends.
package com.intellij.spring.boot.run.example

import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender
import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

fun editConfiguration(parent: Component, configuration: SpringBootApplicationRunConfiguration) {
  val editor = (configuration.extender as SpringBootRunConfigurationExtender).createEditor()
  editor.resetEditorFrom(configuration)
  val panel = JPanel(GridLayout(0, 2))
  editor.fragments.forEach { panel.add(JLabel(it.name)); panel.add(it.component()) }
  if (JOptionPane.showConfirmDialog(parent, panel, "Edit ${configuration.name}", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
    editor.applyEditorTo(configuration)
  }
}

fun main(args: Array<String>) {
  val mainClass = args.getOrNull(0) ?: "com.intellij.spring.boot.run.example.SampleApp"
  val configuration = openProject(System.getProperty("app.classpath").orEmpty().ifEmpty { System.getProperty("java.class.path") }, mainClass)
  if (args.getOrNull(1).toBoolean()) configuration.defaultTargetName = THIS_MACHINE_TARGET
  val console = RunConsole(configuration)
  SwingUtilities.invokeAndWait {
    JFrame("Run: ${configuration.name}").apply {
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      add(console)
      add(JButton("Edit Configuration...").apply { addActionListener { editConfiguration(this, configuration) } }, BorderLayout.NORTH)
      setSize(900, 600)
      isVisible = true
    }
  }
  console.start()
  val shown = HashMap<String, List<String>>()
  while (true) {
    Thread.sleep(500)
    console.additionalTabs.forEach { tab ->
      val now = describe(tab)
      if (shown.put(tab.getTabTitle(), now) != now) println("== ${tab.getTabTitle()}\n" + now.joinToString("\n"))
    }
    if (console.handler?.isProcessTerminated == true) break
  }
  println("== the app ended")
  System.exit(0)
}
