/*
 * Holds the mutable settings of a Spring Boot run configuration, all unset by default. It also
 * keeps a list of change listeners, which fireRunConfigurationChanged runs in the order they were
 * added.
 */
package com.intellij.spring.boot.run

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

abstract class SpringBootApplicationRunConfigurationBase(val project: Project, var name: String) {
  var module: Module? = null
  var springBootMainClass: String? = null
  private var vmParameters: String? = null
  var activeProfiles: String? = null
  var isAlternativeJrePathEnabled: Boolean = false
  var alternativeJrePath: String? = null
  /** The name of the execution target; null runs locally. */
  var defaultTargetName: String? = null
  private var myAdditionalParameters: List<SpringBootAdditionalParameter> = emptyList()
  private val changeListeners = CopyOnWriteArrayList<Runnable>()

  /** A copy: changes take effect when it is set back. */
  var additionalParameters: MutableList<SpringBootAdditionalParameter>
    get() = myAdditionalParameters.mapTo(ArrayList()) { it.copy() }
    set(value) {
      // The setter copies too, so later edits to the list or rows passed in leave the stored rows
      // unchanged.
      myAdditionalParameters = value.map { it.copy() }
    }

  fun getVMParameters(): String? = vmParameters

  fun setVMParameters(value: String?) {
    vmParameters = value
  }

  fun addRunConfigurationListener(listener: Runnable) {
    changeListeners += listener
  }

  fun fireRunConfigurationChanged() {
    // Listeners run on the caller's thread, and a listener added during the loop is not run by it.
    changeListeners.forEach { it.run() }
  }
}
