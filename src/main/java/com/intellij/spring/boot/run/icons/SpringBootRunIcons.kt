/*
 * Loads the plug-in's icons from its own resources once, when each holder object is first used:
 * the inlay icon and, under Gutter, the two live bean icons.
 */
package com.intellij.spring.boot.run.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object SpringBootRunIcons {
  @JvmField
  val InlaySpring: Icon = IconLoader.getIcon("/icons/inlaySpring.png", SpringBootRunIcons::class.java)

  object Gutter {
    @JvmField
    val LiveBean: Icon = IconLoader.getIcon("/icons/liveBean.png", SpringBootRunIcons::class.java)

    @JvmField
    val AutowiredLiveBean: Icon = IconLoader.getIcon("/icons/autowiredLiveBean.png", SpringBootRunIcons::class.java)
  }
}
