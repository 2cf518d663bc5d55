package com.intellij.spring.boot.run.lifecycle

class LifecycleException @JvmOverloads constructor(message: String?,
                                                   cause: Throwable?,
                                                   val fixes: List<SpringBootRunConfigurationFix> = emptyList()) : Exception(message, cause) {
  /** The failure to report: this one or, for a wrapper with a null message, the innermost wrapped one. */
  fun unwrap(): LifecycleException {
    val cause = cause
    return if (message == null && cause is LifecycleException) cause.unwrap() else this
  }
}
