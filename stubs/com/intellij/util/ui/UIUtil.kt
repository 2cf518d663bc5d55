// Stand-in for the host IDE's UI helpers and scalable icon.
package com.intellij.util.ui

import javax.swing.Icon

object UIUtil {
  @JvmStatic fun removeMnemonic(s: String): String = s.replace("_", "").replace("&", "")
}

abstract class JBScalableIcon : Icon
