// Stand-in for the host IDE's icon loader.
package com.intellij.openapi.util

import java.awt.AlphaComposite
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
  @JvmStatic fun getIcon(path: String, aClass: Class<*>): Icon = ImageIcon(aClass.getResource(path) ?: error("no icon $path"))

  @JvmStatic fun getTransparentIcon(icon: Icon, alpha: Float): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)
      icon.paintIcon(c, g2, x, y)
      g2.dispose()
    }
    override fun getIconWidth() = icon.iconWidth
    override fun getIconHeight() = icon.iconHeight
  }
}
