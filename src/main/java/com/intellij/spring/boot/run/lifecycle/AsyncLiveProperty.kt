/*
 * Runs doCompute on the application's pooled executor when compute is called and stores the
 * result; computeNow does the same on the caller's thread. Failures go first to the error handler
 * and then to the listeners. Disposal happens together with the parent and drops all listeners.
 */
package com.intellij.spring.boot.run.lifecycle

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil

abstract class AsyncLiveProperty<T>(private val errorHandler: LifecycleErrorHandler,
                                    parent: Disposable,
                                    defaultValue: T) : LiveProperty<T>(defaultValue), Disposable {
  init {
    Disposer.register(parent, this)
  }

  @Throws(LifecycleException::class)
  protected abstract fun doCompute(): T

  @Throws(LifecycleException::class)
  fun computeNow(): T = doCompute().also { value = it }

  override fun compute() {
    AppExecutorUtil.getAppExecutorService().execute {
      // A property disposed before its turn computes nothing.
      if (Disposer.isDisposed(this)) return@execute
      try {
        computeNow()
      }
      catch (e: ProcessCanceledException) {
        // disposed while computing: nobody waits for the value
      }
      catch (e: LifecycleException) {
        val reported = e.unwrap()
        errorHandler.handleLifecycleError(reported)
        fireComputationFailed(reported)
      }
    }
  }

  override fun dispose() {
    removeAllListeners()
  }
}
