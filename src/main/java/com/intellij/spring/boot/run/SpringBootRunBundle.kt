/*
 * Gives the plug-in's localized messages by key, either at once or as a supplier that looks the
 * message up only when asked.
 */
package com.intellij.spring.boot.run

import com.intellij.DynamicBundle
import java.util.function.Supplier

object SpringBootRunBundle : DynamicBundle("messages.SpringBootRunBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = getLazyMessage(key, *params)
}
