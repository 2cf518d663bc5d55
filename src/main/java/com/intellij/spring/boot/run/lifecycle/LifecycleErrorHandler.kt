/*
 * Receives the failures of lifecycle computations, one call per failure.
 */
package com.intellij.spring.boot.run.lifecycle

fun interface LifecycleErrorHandler {
  fun handleLifecycleError(e: LifecycleException)
}
