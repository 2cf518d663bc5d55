/*
 * Extends the parameter table so that its Name column offers the chosen module's configuration
 * keys in an editable combo box.
 */
package com.intellij.spring.boot.run.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.application.metadata.SpringBootConfigKeys
import com.intellij.spring.boot.run.editor.additionalParams.SimpleSpringBootAdditionalParamsTableView
import javax.swing.DefaultCellEditor
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

class SpringBootAdditionalParamsTableView(val project: Project, parentDisposable: Disposable) : SimpleSpringBootAdditionalParamsTableView() {
  private val names = JComboBox<String>().apply { isEditable = true }

  init {
    columnModel.getColumn(1).cellEditor = DefaultCellEditor(names)
  }

  fun setModule(module: Module?) {
    // With no module the list is empty; since the box is editable, any name can still be typed.
    names.model = DefaultComboBoxModel(module?.let { SpringBootConfigKeys.getAllKeys(it) }.orEmpty().toTypedArray())
  }
}
