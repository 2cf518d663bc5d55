/*
 * Describes a pluggable action that updates a running application; implementations are registered
 * through the extension point and listed by getAvailablePolicies. isAvailableOnFrameDeactivation
 * is open so that a policy can decline to be offered for the frame-deactivation case.
 */
package com.intellij.spring.boot.run.update

import com.intellij.openapi.extensions.ExtensionPointName

abstract class SpringBootApplicationUpdatePolicy(val id: String, private val name: String, private val description: String?) {
  fun getName(): String = name

  fun getDescription(): String? = description

  open val isAvailableOnFrameDeactivation: Boolean
    get() = true

  abstract fun runUpdate(context: SpringBootApplicationUpdateContext)

  override fun toString(): String = name

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SpringBootApplicationUpdatePolicy> = ExtensionPointName.create("com.intellij.spring.boot.run.updatePolicy")

    @JvmStatic
    fun getAvailablePolicies(onFrameDeactivation: Boolean): List<SpringBootApplicationUpdatePolicy> =
      EP_NAME.extensionList.filter { !onFrameDeactivation || it.isAvailableOnFrameDeactivation }
  }
}
