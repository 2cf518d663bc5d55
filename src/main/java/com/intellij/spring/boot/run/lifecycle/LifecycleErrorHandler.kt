package com.intellij.spring.boot.run.lifecycle

/**
 * Receives the failures of a running application's live properties.
 */
fun interface LifecycleErrorHandler {
  fun handleLifecycleError(e: LifecycleException)
}
