// Stand-in for the host IDE's console content manager.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String)

class ContentManager {
  private val contents = ArrayList<Content>()
  fun addContent(content: Content) { contents += content }
  fun getContents(): Array<Content> = contents.toTypedArray()
}
