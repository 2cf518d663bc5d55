/*
 * Declares the project-level service that keeps one info object per running Spring Boot process
 * handler. It hands the infos out by handler or all at once, and tells registered listeners when
 * an info is added or removed.
 */
package com.intellij.spring.boot.run.lifecycle

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project

abstract class SpringBootApplicationLifecycleManager {
  interface InfoListener {
    fun infoAdded(handler: ProcessHandler, info: SpringBootApplicationInfo)

    fun infoRemoved(handler: ProcessHandler, info: SpringBootApplicationInfo)
  }

  abstract fun getSpringBootApplicationInfo(handler: ProcessHandler): SpringBootApplicationInfo?

  abstract fun getSpringBootApplicationInfos(): List<SpringBootApplicationInfo>

  abstract fun addInfoListener(listener: InfoListener)

  abstract fun removeInfoListener(listener: InfoListener)

  companion object {
    // Returns whatever service the project registers under this abstract class.
    @JvmStatic
    fun getInstance(project: Project): SpringBootApplicationLifecycleManager = project.getService(SpringBootApplicationLifecycleManager::class.java)
  }
}
