package com.intellij.spring.boot.run.lifecycle

/**
 * A failure to read a running application's state, with the fixes that may resolve it. A null message marks a wrapper whose
 * cause is the failure to report.
 */
class LifecycleException @JvmOverloads constructor(message: String?,
                                                   cause: Throwable?,
                                                   val fixes: List<SpringBootRunConfigurationFix> = emptyList()) : Exception(message, cause) {
  /** The failure to report: this one, or the innermost wrapped one. */
  fun unwrap(): LifecycleException {
    val cause = cause
    return if (message == null && cause is LifecycleException) cause.unwrap() else this
  }
}
