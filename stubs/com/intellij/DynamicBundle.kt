// Stand-in for the host IDE's message bundles.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

open class DynamicBundle(private val bundleName: String) {
  fun getMessage(key: String, vararg params: Any?): String {
    // The root-locale bundle is always read here, while the platform follows the IDE's language.
    val pattern = ResourceBundle.getBundle(bundleName, java.util.Locale.ROOT, javaClass.classLoader).getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }
}
