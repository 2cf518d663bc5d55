// Stand-in for the host IDE's icon set (placeholder icons).
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

/**
 * Every icon here is a blank transparent 16 by 16 image, not the platform's drawn icon.
 */
private fun placeholder(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object Actions {
    @JvmField val Refresh = placeholder()
    @JvmField val Expandall = placeholder()
    @JvmField val Collapseall = placeholder()
  }
  object FileTypes {
    @JvmField val Json = placeholder()
  }
  object General {
    @JvmField val DropdownGutter = placeholder()
    @JvmField val InspectionsOK = placeholder()
  }
}
