/*
 * Gives localized messages by key from the shared message bundle.
 */
package com.intellij.spring.boot.run

import com.intellij.DynamicBundle

object SpringBootRunSharedBundle : DynamicBundle("messages.SpringBootRunSharedBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
