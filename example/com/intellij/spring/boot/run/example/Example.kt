// The example start, in place of the host IDE: runs a Spring Boot app (by default the sample app kept
// with the tests) with the plug-in's run configuration, shows the run console in a window, and prints
// each tab's title and what it shows whenever that changes, until the app ends.
package com.intellij.spring.boot.run.example

import javax.swing.JFrame
import javax.swing.SwingUtilities

fun main(args: Array<String>) {
  val mainClass = args.getOrNull(0) ?: "com.intellij.spring.boot.run.example.SampleApp"
  val configuration = openProject(System.getProperty("app.classpath").orEmpty().ifEmpty { System.getProperty("java.class.path") }, mainClass)
  if (args.getOrNull(1).toBoolean()) configuration.defaultTargetName = THIS_MACHINE_TARGET
  val console = RunConsole(configuration)
  SwingUtilities.invokeAndWait {
    JFrame("Run: ${configuration.name}").apply {
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      contentPane = console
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
