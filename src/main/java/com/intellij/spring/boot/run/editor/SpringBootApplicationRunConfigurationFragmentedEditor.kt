/*
 * Builds the run configuration editor's fragments: VM options, active profiles and a table of
 * property overrides, followed by whatever a subclass adds. Fields that depend on the module hand
 * a listener to the holder passed to the subclass factories, and after each reset every such
 * listener gets the configuration's module. JRE changes reach the listeners in jrePathListeners
 * only through jreChanged.
 */
package com.intellij.spring.boot.run.editor

import com.intellij.execution.ui.JrePathEditor
import com.intellij.execution.ui.RunConfigurationFragmentedEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.SettingsEditorFragmentType
import com.intellij.openapi.module.Module
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.SpringBootRunSharedBundle
import com.intellij.spring.boot.run.editor.additionalParams.SimpleSpringBootAdditionalParamsTableView
import com.intellij.ui.LanguageTextField
import java.util.function.Consumer
import javax.swing.JComponent
import javax.swing.JTextField

abstract class SpringBootApplicationRunConfigurationFragmentedEditor(configuration: SpringBootApplicationRunConfiguration) :
  RunConfigurationFragmentedEditor<SpringBootApplicationRunConfiguration>(configuration, configuration.project) {
  val jrePathListeners = ArrayList<Consumer<JrePathEditor.JreComboBoxItem>>()
  private val moduleListeners = ArrayList<Consumer<Module?>>()

  protected abstract fun createAdditionalSpringBootFragments(): List<SettingsEditorFragment<SpringBootApplicationRunConfiguration, *>>

  protected abstract fun getAdditionalParamsView(moduleListenerHolder: Consumer<Consumer<Module?>?>): SimpleSpringBootAdditionalParamsTableView

  protected abstract fun getProfileField(moduleListenerHolder: Consumer<Consumer<Module?>?>): LanguageTextField

  override fun createRunFragments(): List<SettingsEditorFragment<SpringBootApplicationRunConfiguration, *>> {
    // A null listener is ignored, so a field that needs nothing from the module may pass null.
    val moduleListenerHolder = Consumer<Consumer<Module?>?> { listener -> listener?.let { moduleListeners += it } }
    val group = SpringBootRunSharedBundle.message("spring.boot.run.config.fragment.framework.group")
    // Each reset step copies from the configuration into the field, and each apply step copies
    // back. VM options belong to no group; the other two fragments belong to the framework group.
    val vmOptions = SettingsEditorFragment<SpringBootApplicationRunConfiguration, JTextField>(
      "vmParameters", "VM options", null, JTextField(), SettingsEditorFragmentType.COMMAND_LINE,
      { settings, field -> field.text = settings.getVMParameters() }, { settings, field -> settings.setVMParameters(field.text) }, { true })
    // A null profile shows as an empty field. Applying stores the field text as it is, so an empty
    // field stores an empty string, which createJavaParameters skips.
    val profiles = SettingsEditorFragment<SpringBootApplicationRunConfiguration, LanguageTextField>(
      "spring.boot.profiles", "Active profiles", group, getProfileField(moduleListenerHolder), SettingsEditorFragmentType.EDITOR,
      { settings, field -> field.text = settings.activeProfiles.orEmpty() }, { settings, field -> settings.activeProfiles = field.text }, { true })
    val table = getAdditionalParamsView(moduleListenerHolder)
    // Reset shows copies of the configuration's rows, and apply stores the table's rows through
    // the property setter, which copies them again, so the two never share rows.
    val additionalParams = SettingsEditorFragment<SpringBootApplicationRunConfiguration, JComponent>(
      "spring.boot.additional.params", "Override configuration properties", group, table.withAddRemoveButtons(),
      SettingsEditorFragmentType.EDITOR,
      { settings, _ -> table.parameters = settings.additionalParameters },
      { settings, _ ->
        // a value still being typed is applied too
        table.cellEditor?.stopCellEditing()
        settings.additionalParameters = table.parameters.toMutableList()
      }, { true })
    // This editor's three fragments come first, then the subclass's, in that order.
    return listOf(vmOptions, profiles, additionalParams) + createAdditionalSpringBootFragments()
  }

  override fun resetEditorFrom(settings: SpringBootApplicationRunConfiguration) {
    // the fragments, and with them the module listeners of their fields, exist once reset
    super.resetEditorFrom(settings)
    // Each module listener gets the module after every reset, possibly null, so a module changed
    // in the configuration reaches the fields.
    moduleListeners.forEach { it.accept(settings.module) }
  }

  fun jreChanged(item: JrePathEditor.JreComboBoxItem) {
    jrePathListeners.forEach { it.accept(item) }
  }
}
