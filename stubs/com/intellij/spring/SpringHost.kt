// Stand-in for the host's bundled Spring icons.
package com.intellij.spring

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

object SpringApiIcons {
  object Gutter {
    /**
     * A blank transparent image, not the bundled artwork.
     */
    @JvmField val SpringBean: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
    @JvmField val ShowAutowiredCandidates: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
  }
}
