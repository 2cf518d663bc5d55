// Stand-in for the host IDE's fragmented run configuration editor.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate
import java.util.function.Supplier
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

enum class SettingsEditorFragmentType { EDITOR, TAG, COMMAND_LINE }

class TagButton(val text: String, private val closeAction: Consumer<AnActionEvent?>) : JPanel(), Disposable {
  init {
    add(JButton(text))
    // The close action gets null here, not the action event that the platform's tag button passes.
    add(JButton("x").apply { addActionListener { closeAction.accept(null) } })
  }

  override fun dispose() = removeAll()

  companion object {
    @JvmField val COMPONENT_VALIDATOR_TAG_PROVIDER = Function<TagButton, JComponent> { it }
  }
}

open class SettingsEditorFragment<S, C : JComponent>(
  private val id: String,
  val name: String,
  val group: String?,
  private val component: C,
  val type: SettingsEditorFragmentType,
  private val reset: BiConsumer<S, C>,
  private val apply: BiConsumer<S, C>,
  private val initialSelection: Predicate<S>,
) : Disposable {
  private var hint: String? = null
  private var validation: Function<S, List<ValidationInfo>>? = null
  val changes = ArrayList<Boolean>()

  fun getId() = id
  fun component(): C = component
  open fun isAvailable() = true
  open var isSelected: Boolean
    get() = component.isVisible
    set(value) { component.isVisible = value }

  fun setActionHint(hint: String?) { this.hint = hint }
  fun setValidation(validation: Function<S, List<ValidationInfo>>) { this.validation = validation }
  fun validate(settings: S): List<ValidationInfo> = validation?.apply(settings).orEmpty()
  /**
   * Changes are only kept in this list, where the platform reports them to usage statistics.
   */
  protected fun logChange(value: Boolean, e: AnActionEvent?) { changes += value }

  open fun resetFrom(settings: S) {
    reset.accept(settings, component)
    if (type == SettingsEditorFragmentType.TAG) isSelected = initialSelection.test(settings)
  }

  open fun applyTo(settings: S) = apply.accept(settings, component)

  override fun dispose() {
    (component as? Disposable)?.dispose()
  }

  companion object {
    @JvmStatic fun <S> createTag(id: String, name: String, group: String?, getter: Predicate<S>, setter: BiConsumer<S, Boolean>): SettingsEditorFragment<S, TagButton> {
      val ref = arrayOfNulls<SettingsEditorFragment<S, TagButton>>(1)
      val fragment = SettingsEditorFragment<S, TagButton>(id, name, group, TagButton(name) { ref[0]!!.isSelected = false },
                                                          SettingsEditorFragmentType.TAG, { _, _ -> }, { s, c -> setter.accept(s, c.isVisible) }, getter)
      ref[0] = fragment
      return fragment
    }
  }
}

class VariantTagFragment<S, V> private constructor(id: String, name: String, group: String?, val variants: Supplier<Array<V>>,
                                                   private val getter: Function<S, V>, private val setter: BiConsumer<S, V>,
                                                   initialSelection: Predicate<S>, button: TagButton)
  : SettingsEditorFragment<S, TagButton>(id, name, group, button, SettingsEditorFragmentType.TAG, { _, _ -> }, { _, _ -> }, initialSelection) {
  var selectedVariant: V? = null
  private var nameProvider: Function<V, String>? = null
  private var hintProvider: Function<V, String?>? = null

  fun setVariantNameProvider(provider: Function<V, String>) { nameProvider = provider }
  fun setVariantHintProvider(provider: Function<V, String?>) { hintProvider = provider }
  fun getVariantName(variant: V): String = nameProvider?.apply(variant) ?: variant.toString()

  override fun resetFrom(settings: S) {
    super.resetFrom(settings)
    selectedVariant = getter.apply(settings)
  }

  override fun applyTo(settings: S) {
    val variant = selectedVariant
    setter.accept(settings, if (isSelected || variant == null) variant ?: variants.get()[0] else variants.get()[0])
  }

  companion object {
    @JvmStatic fun <S, V> createFragment(id: String, name: String, group: String?, variants: Supplier<Array<V>>, getter: Function<S, V>,
                                         setter: BiConsumer<S, V>, initialSelection: Predicate<S>): VariantTagFragment<S, V> {
      val ref = arrayOfNulls<VariantTagFragment<S, V>>(1)
      return VariantTagFragment(id, name, group, variants, getter, setter, initialSelection, TagButton(name) { ref[0]!!.isSelected = false })
        .also { ref[0] = it }
    }
  }
}

object JrePathEditor {
  class JreComboBoxItem(val pathOrName: String?)
}

abstract class RunConfigurationFragmentedEditor<S>(@JvmField protected val mySettings: S, val project: Project) : Disposable {
  val fragments: List<SettingsEditorFragment<S, *>> by lazy { createRunFragments() }

  protected abstract fun createRunFragments(): List<SettingsEditorFragment<S, *>>

  open fun targetChanged(targetName: String?) {}

  open fun resetEditorFrom(settings: S) = fragments.forEach { it.resetFrom(settings) }

  open fun applyEditorTo(settings: S) = fragments.forEach { it.applyTo(settings) }

  override fun dispose() = fragments.forEach { it.dispose() }
}
