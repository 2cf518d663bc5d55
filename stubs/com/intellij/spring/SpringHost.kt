// Stand-in for the host's bundled Spring support: the beans the host's model knows of a class
// (as the host's part declares them), runtime beans, the gutter extension point, JAM and icons.
package com.intellij.spring

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

object SpringApiIcons {
  object Gutter {
    @JvmField val SpringBean: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
    @JvmField val ShowAutowiredCandidates: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
  }
}
