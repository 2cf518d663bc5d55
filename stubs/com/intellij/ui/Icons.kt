// Stand-in for the host IDE's icons: loading, layering, transparency and scaling.
package com.intellij.ui

import com.intellij.util.ui.JBScalableIcon
import java.awt.AlphaComposite
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

class LayeredIcon(layerCount: Int) : JBScalableIcon() {
  private val layers = arrayOfNulls<Icon>(layerCount)
  private val shifts = Array(layerCount) { IntArray(2) }

  fun setIcon(icon: Icon, layer: Int, hShift: Int, vShift: Int) {
    layers[layer] = icon
    shifts[layer][0] = hShift
    shifts[layer][1] = vShift
  }

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) =
    layers.forEachIndexed { i, icon -> icon?.paintIcon(c, g, x + shifts[i][0], y + shifts[i][1]) }

  override fun getIconWidth() = layers.maxOf { it?.iconWidth ?: 0 }
  override fun getIconHeight() = layers.maxOf { it?.iconHeight ?: 0 }
}
