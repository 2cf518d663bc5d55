// Stand-in for the host IDE's additional run console tabs.
package com.intellij.diagnostic.logging

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.ui.content.ContentManager
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

abstract class AdditionalTabComponent(layout: LayoutManager) : JPanel(layout), Disposable {
  abstract fun getTabTitle(): String
  abstract fun getPreferredFocusableComponent(): JComponent?
  abstract fun getToolbarActions(): ActionGroup?
  abstract fun getSearchComponent(): JComponent?
  abstract fun getToolbarPlace(): String
  abstract fun getToolbarContextComponent(): JComponent?
  abstract fun isContentBuiltIn(): Boolean
  open fun setContentManager(contentManager: ContentManager?) {}
  open fun setSelected() {}
}

interface AdditionalTabComponentManager {
  fun addAdditionalTabComponent(component: AdditionalTabComponent, id: String)
}
