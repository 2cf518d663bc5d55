// Stand-in for the host IDE's background executor.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
  /**
   * Four daemon threads, whereas the platform's application pool grows as needed.
   */
  private val service: ScheduledExecutorService = Executors.newScheduledThreadPool(4) { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }
  @JvmStatic fun getAppExecutorService(): ScheduledExecutorService = service
  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = service
}
