/*
 * Tracks run processes. processStarted builds an info for a handler, stores it in a concurrent
 * map, notifies listeners and schedules the first readiness check. A process listener undoes all
 * of this when the process terminates. Each info is registered as a disposable child of the
 * manager, so disposing the manager disposes any info still tracked.
 */
package com.intellij.spring.boot.run.lifecycle

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import java.util.concurrent.ConcurrentHashMap
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SpringBootApplicationLifecycleManagerImpl(private val project: Project) : SpringBootApplicationLifecycleManager(), Disposable {
  /**
   * Keyed by handler; an entry lives from processStarted until the handler's process terminates or
   * the manager is disposed.
   */
  private val infos = ConcurrentHashMap<ProcessHandler, SpringBootApplicationInfo>()
  private val listeners = CopyOnWriteArrayList<InfoListener>()

  override fun getSpringBootApplicationInfo(handler: ProcessHandler): SpringBootApplicationInfo? = infos[handler]

  override fun getSpringBootApplicationInfos(): List<SpringBootApplicationInfo> = infos.values.toList()

  override fun addInfoListener(listener: InfoListener) {
    listeners += listener
  }

  override fun removeInfoListener(listener: InfoListener) {
    listeners -= listener
  }

  fun processStarted(handler: ProcessHandler, configuration: SpringBootApplicationRunConfiguration) {
    val info = SpringBootApplicationInfo(configuration, handler)
    Disposer.register(this, info)
    infos[handler] = info
    handler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        // Returns early when the entry is already gone, for example after dispose cleared the map.
        // Because the atomic remove succeeds only once, listeners are told and the info disposed
        // at most once per entry.
        val removed = infos.remove(handler) ?: return
        listeners.forEach { it.infoRemoved(handler, removed) }
        Disposer.dispose(removed)
      }
    })
    listeners.forEach { it.infoAdded(handler, info) }
    // The first readiness computation runs on the shared scheduled executor 1000 ms after start,
    // off the calling thread.
    AppExecutorUtil.getAppScheduledExecutorService().schedule({ info.readyState.compute() }, FIRST_READY_CHECK_DELAY_MS, TimeUnit.MILLISECONDS)
  }

  override fun dispose() {
    infos.clear()
  }

  companion object {
    @JvmField
    val PROCESS_UID: Key<String> = Key.create("SPRING_BOOT_APPLICATION_PROCESS_UID")
    private const val FIRST_READY_CHECK_DELAY_MS = 1000L
  }
}
