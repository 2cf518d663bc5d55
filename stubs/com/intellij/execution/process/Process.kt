// Stand-in for the host IDE's process handlers (one watches a real OS process).
package com.intellij.execution.process

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

/**
 * Output types are plain strings here, where the platform's listener gets a Key. There is also no
 * processWillTerminate callback, which the platform fires before processTerminated.
 */
interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: String) {}
  fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessHandler : UserDataHolderBase() {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  @Volatile var isProcessTerminated = false
    private set

  fun addProcessListener(listener: ProcessListener) { listeners += listener }

  abstract fun startNotify()
  abstract fun destroyProcess()

  @Volatile private var terminationNotified = false

  fun waitFor(millis: Long): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!terminationNotified && System.currentTimeMillis() < end) Thread.sleep(20)
    return terminationNotified
  }

  protected fun notifyStarted() = listeners.forEach { it.startNotified(ProcessEvent(this)) }
  protected fun notifyText(text: String, outputType: String) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  protected fun notifyProcessTerminated(exitCode: Int) {
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, null, exitCode)) }
    terminationNotified = true
  }
}

abstract class BaseProcessHandler<T : Process>(private val process: T) : ProcessHandler() {
  fun getProcess(): T = process
}

class OSProcessHandler(process: Process, val commandLine: String) : BaseProcessHandler<Process>(process) {
  override fun startNotify() {
    notifyStarted()
    val out = reader(getProcess().inputStream, "stdout")
    val err = reader(getProcess().errorStream, "stderr")
    Thread({
      val exitCode = getProcess().waitFor()
      out.join()
      err.join()
      notifyProcessTerminated(exitCode)
    }, "process waiter").apply { isDaemon = true }.start()
  }

  private fun reader(stream: java.io.InputStream, outputType: String) = Thread({
    // a destroyed process's streams are closed under the reader: it ends quietly then
    runCatching { stream.bufferedReader().forEachLine { notifyText(it + "\n", outputType) } }
  }, "process $outputType").apply { isDaemon = true; start() }

  override fun destroyProcess() { getProcess().destroy() }
}

object OSProcessUtil {
  @JvmStatic fun getProcessID(process: Process): Int =
    try { process.pid().toInt() } catch (e: UnsupportedOperationException) { throw IllegalStateException(e) }
}
