/*
 * Holds a value with listeners: each set tells every listener that the value changed, and
 * fireComputationFailed reports a failure to them. Subclasses decide how compute obtains the
 * value.
 */
package com.intellij.spring.boot.run.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

abstract class LiveProperty<T>(defaultValue: T) {
  interface LivePropertyListener {
    fun propertyChanged()

    fun computationFailed(e: Exception)
  }

  private val listeners = CopyOnWriteArrayList<LivePropertyListener>()

  @Volatile
  var value: T = defaultValue
    /**
     * Listeners run on the setting thread, even when the new value equals the old one.
     */
    protected set(value) {
      field = value
      listeners.forEach { it.propertyChanged() }
    }

  abstract fun compute()

  fun addPropertyListener(listener: LivePropertyListener) {
    listeners += listener
  }

  fun removePropertyListener(listener: LivePropertyListener) {
    listeners -= listener
  }

  protected fun removeAllListeners() {
    listeners.clear()
  }

  protected fun fireComputationFailed(e: Exception) {
    listeners.forEach { it.computationFailed(e) }
  }
}
