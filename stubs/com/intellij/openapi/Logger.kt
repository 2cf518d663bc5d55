// Stand-in for the host IDE's logger (java.util.logging).
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Unlike the host's Logger, only debug exists here, logged at FINE.
 */
class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun debug(message: String) = delegate.fine(message)
  fun debug(message: String, t: Throwable?) = delegate.log(Level.FINE, message, t)

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
