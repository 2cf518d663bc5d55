// Stand-in for the host IDE's UI helpers.
package com.intellij.util.ui

object UIUtil {
  @JvmStatic fun removeMnemonic(s: String): String = s.replace("_", "").replace("&", "")
}
