// Stand-in for the host IDE's UI scale.
package com.intellij.ui.scale

import com.intellij.util.ui.JBScalableIcon

object JBUIScale {
  @JvmStatic fun <T : JBScalableIcon> scaleIcon(icon: T): T = icon
}
