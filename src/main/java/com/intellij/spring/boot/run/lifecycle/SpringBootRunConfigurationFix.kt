/*
 * Abstract base holding text and two flags, with requireRestart defaulting to true and showLoading
 * to false; subclasses implement apply.
 */
package com.intellij.spring.boot.run.lifecycle

abstract class SpringBootRunConfigurationFix @JvmOverloads constructor(val text: String,
                                                                       val requireRestart: Boolean = true,
                                                                       val showLoading: Boolean = false) {
  abstract fun apply()
}
