/*
 * Extends the Spring Boot run configuration editor with fragments that choose what runs on update
 * and on frame deactivation, a JMX agent tag and a JMX authentication tag. It also adds
 * module-aware completion to the additional-parameters table and the profile field. The base
 * editor calls these create and get hooks and hands each completion component a module callback
 * through the holder consumer. Every fragment reads and writes its state through the
 * configuration's extender. The JMX authentication fragment turns on by itself, when available, if
 * a target other than the default is picked or a JDK whose home is a WSL UNC path is chosen.
 */
@file:JvmName("SpringBootRunConfigurationFragmentedEditorExKt")

package com.intellij.spring.boot.run.lifecycle.configuration

import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentConfigurations
import com.intellij.execution.ui.JrePathEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.SettingsEditorFragmentType
import com.intellij.execution.ui.TagButton
import com.intellij.execution.ui.VariantTagFragment
import com.intellij.execution.wsl.WslPath
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.text.StringUtil
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration
import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.spring.boot.run.SpringBootRunSharedBundle
import com.intellij.spring.boot.run.editor.SpringBootAdditionalParamsTableView
import com.intellij.spring.boot.run.editor.SpringBootApplicationRunConfigurationFragmentedEditor
import com.intellij.spring.boot.run.editor.additionalParams.SimpleSpringBootAdditionalParamsTableView
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdateContext
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy
import com.intellij.spring.profiles.SpringProfileCompletionProvider
import com.intellij.ui.LanguageTextField
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.util.SmartList
import com.intellij.util.ui.UIUtil
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate

/**
 * The extender supplies the configuration for the base editor and is read directly in
 * targetChanged and the JRE listener, not through the settings passed to each fragment.
 */
class SpringBootRunConfigurationFragmentedEditorEx(val extender: SpringBootRunConfigurationExtender) :
  SpringBootApplicationRunConfigurationFragmentedEditor(extender.myConfiguration) {
  /**
   * Update-policy fragments come first in the returned list, then the JMX agent and JMX
   * authentication tags.
   */
  override fun createAdditionalSpringBootFragments(): List<SettingsEditorFragment<SpringBootApplicationRunConfiguration, *>> =
    createUpdateGroups() + createJmxGroup()

  override fun getAdditionalParamsView(moduleListenerHolder: Consumer<Consumer<Module?>?>): SimpleSpringBootAdditionalParamsTableView {
    val additionalParamsTableViewWithCompletion = SpringBootAdditionalParamsTableView(project, this)
    // The holder receives a callback that points the table's completion at whatever module it is
    // given, null included.
    moduleListenerHolder.accept { module: Module? -> additionalParamsTableViewWithCompletion.setModule(module) }
    return additionalParamsTableViewWithCompletion
  }

  override fun getProfileField(moduleListenerHolder: Consumer<Consumer<Module?>?>): LanguageTextField {
    val profileCompletionProvider: SpringProfileCompletionProvider = SpringProfileCompletionProvider(false)
    // A null module sets the completion context to an empty list rather than passing null.
    moduleListenerHolder.accept { module: Module? -> profileCompletionProvider.setContext(if (module == null) listOf<Module>() else SmartList(module)) }
    return TextFieldWithAutoCompletion(mySettings.project, profileCompletionProvider, true, "")
  }

  override fun targetChanged(targetName: String?) {
    super.targetChanged(targetName)

    // Returns early when the chosen target is the configuration's default target, so only a switch
    // to another target can auto-select JMX authentication.
    if (extender.myConfiguration.defaultTargetName == targetName) return
    val config: TargetEnvironmentConfiguration? = TargetEnvironmentConfigurations.getEffectiveConfiguration(targetName, project)
    // A target name with no effective configuration changes nothing. The auth fragment is only
    // ever selected here, never deselected, and only while it is available.
    if (config != null) {
      fragments.find { f -> JMX_AUTH_ID == f.getId() }?.takeIf { it.isAvailable() }?.isSelected = true
    }
  }

  internal fun createUpdateGroups(): List<SettingsEditorFragment<SpringBootApplicationRunConfiguration, *>> {
    val fragments = mutableListOf<SettingsEditorFragment<SpringBootApplicationRunConfiguration, *>>()
    // Strips the mnemonic marker from policy names so the variant list shows plain text.
    val nameProvider = Function { policy: SpringBootApplicationUpdatePolicy ->
      UIUtil.removeMnemonic(policy.getName())
    }
    // The hint is the policy description with HTML tags removed. A policy without a description
    // gets a null hint.
    val hintProvider = Function { policy: SpringBootApplicationUpdatePolicy ->
      policy.getDescription()?.let { StringUtil.removeHtmlTags(it, true) }
    }

    val updateAction: VariantTagFragment<SpringBootApplicationRunConfiguration, SpringBootApplicationUpdatePolicy> =
      VariantTagFragment.createFragment(
        "spring.boot.update.action",
        SpringBootRunBundle.message("spring.boot.application.run.configuration.on.update.action"),
        SpringBootRunSharedBundle.message("spring.boot.run.config.fragment.framework.group"),
        {
          // DO_NOTHING heads the variants but is stored in the extender as null, and the getter
          // maps null back to it. Example: picking DO_NOTHING writes null, so the last predicate
          // then reports false.
          arrayOf(
            DO_NOTHING,
            *SpringBootApplicationUpdatePolicy.getAvailablePolicies(false).toTypedArray(),
          )
        }, { settings ->
        getExtenderEx(settings).updateActionUpdatePolicy ?: DO_NOTHING
      }, { settings, value ->
        getExtenderEx(settings).updateActionUpdatePolicy = if (value == DO_NOTHING) null else value
      }, { settings ->
        getExtenderEx(settings).updateActionUpdatePolicy != null
      }
      )
    updateAction.setVariantNameProvider(nameProvider)
    updateAction.setVariantHintProvider(hintProvider)
    // Runs the extender's update-action check on the configuration and turns its outcome into a
    // single validation entry tied to this fragment's tag component.
    updateAction.setValidation { configuration ->
      listOf(
        RuntimeConfigurationException.validate(
          TagButton.COMPONENT_VALIDATOR_TAG_PROVIDER.apply(updateAction.component())
        ) {
          getExtenderEx(
            configuration
          ).checkUpdateActionUpdatePolicy()
        }
      )
    }
    fragments.add(updateAction)

    val frameDeactivation: VariantTagFragment<SpringBootApplicationRunConfiguration, SpringBootApplicationUpdatePolicy> =
      VariantTagFragment.createFragment(
        "spring.boot.frame.deactivation",
        SpringBootRunBundle.message("spring.boot.application.run.configuration.on.frame.deactivation"),
        SpringBootRunSharedBundle.message("spring.boot.run.config.fragment.framework.group"),
        {
          // Same scheme as the update action, but the variants come from getAvailablePolicies
          // called with true and the value lives in frameDeactivationUpdatePolicy.
          arrayOf(
            DO_NOTHING,
            *SpringBootApplicationUpdatePolicy.getAvailablePolicies(true).toTypedArray(),
          )
        }, { settings ->
        getExtenderEx(settings).frameDeactivationUpdatePolicy ?: DO_NOTHING
      }, { settings, value ->
        getExtenderEx(settings).frameDeactivationUpdatePolicy = if (value == DO_NOTHING) null else value
      }, { settings ->
        getExtenderEx(settings).frameDeactivationUpdatePolicy != null
      }
      )
    frameDeactivation.setVariantNameProvider(nameProvider)
    frameDeactivation.setVariantHintProvider(hintProvider)
    frameDeactivation.setValidation { configuration ->
      listOf(
        RuntimeConfigurationException.validate(
          TagButton.COMPONENT_VALIDATOR_TAG_PROVIDER.apply(frameDeactivation.component())
        ) {
          getExtenderEx(
            configuration
          ).checkFrameDeactivationUpdatePolicy()
        }
      )
    }
    fragments.add(frameDeactivation)
    return fragments
  }

  /**
   * The cast is unconditional, so a configuration whose extender has another type throws
   * ClassCastException in any fragment callback.
   */
  private fun getExtenderEx(settings: SpringBootApplicationRunConfiguration): SpringBootRunConfigurationExtender =
    settings.extender as SpringBootRunConfigurationExtender

  internal fun createJmxGroup(): List<SettingsEditorFragment<SpringBootApplicationRunConfiguration, *>> {
    val jmxTag = jmxTag()
    // The agent tag is built first because the auth tag takes its button to decide its own
    // availability from that button's visibility.
    val jmxAuthTag = jmxAuthTag(jmxTag.component())
    return listOf(jmxTag, jmxAuthTag)
  }

  private fun jmxTag(): SettingsEditorFragment<SpringBootApplicationRunConfiguration, TagButton> {
    // The tag is inverted: selected means isEnableJmxAgent is false. Example: selecting it writes
    // false, and a configuration with the agent enabled shows the tag unselected.
    val jmxAgentTag: SettingsEditorFragment<SpringBootApplicationRunConfiguration, TagButton> =
      SettingsEditorFragment.createTag(
        "spring.boot.jmx.agent",
        SpringBootRunBundle.message("spring.boot.run.config.fragment.jmx.agent"),
        SpringBootRunSharedBundle.message("spring.boot.run.config.fragment.framework.group"),
        { settings: SpringBootApplicationRunConfiguration ->
          !getExtenderEx(settings).isEnableJmxAgent
        },
        { settings: SpringBootApplicationRunConfiguration, selected: Boolean -> getExtenderEx(settings).isEnableJmxAgent = !selected })
    jmxAgentTag.setActionHint(SpringBootRunBundle.message("spring.boot.application.run.configuration.jmx.agent.tooltip"))
    return jmxAgentTag
  }

  private fun jmxAuthTag(jmxTagButton: TagButton): SettingsEditorFragment<SpringBootApplicationRunConfiguration, TagButton> {
    // The button's remove action needs the fragment, and the fragment needs the button, so a Ref
    // breaks the cycle. It is filled before this method returns.
    val ref = Ref<JmxAuthFragment>()
    // Removing the tag deselects the fragment and logs the change as false for the triggering
    // event.
    val tagButton: TagButton = TagButton(SpringBootRunBundle.message("spring.boot.run.config.fragment.jmx.auth")) { e ->
      ref.get()!!.isSelected = false
      ref.get()!!.logChangeInternal(false, e)
    }
    val fragment = JmxAuthFragment(tagButton, jmxTagButton)
    fragment.setActionHint(SpringBootRunBundle.message("spring.boot.application.run.configuration.jmx.auth.tooltip"))
    // Ties the button's lifetime to the fragment, so disposing the fragment disposes the button.
    Disposer.register(fragment, tagButton)
    ref.set(fragment)
    // Reacts only to a named item that is not the alternative JRE already enabled in the
    // configuration. Re-picking that enabled alternative does nothing.
    jrePathListeners.add(Consumer<JrePathEditor.JreComboBoxItem> { item ->
      if (item.pathOrName != null &&
          (item.pathOrName != extender.myConfiguration.alternativeJrePath || !extender.myConfiguration.isAlternativeJrePathEnabled)
      ) {
        val allJdks = ProjectJdkTable.getInstance().allJdks
        // The item name must exactly match a registered JDK name, and the first match wins. With
        // no match the listener returns without change.
        val sdk = allJdks.firstOrNull { sdk -> sdk.name == item.pathOrName } ?: return@Consumer
        if (WslPath.isWslUncPath(sdk.homePath ?: "") && fragment.isAvailable()) {
          fragment.isSelected = true
        }
      }
    })
    return fragment
  }

  /**
   * The selected state is the button's visibility. Reset shows the button when isEnableJmxAuth is
   * true, apply copies the visibility back, and the predicate gives the initial selection.
   */
  private inner class JmxAuthFragment(authTagButton: TagButton, private val jmxTagButton: TagButton) :
    SettingsEditorFragment<SpringBootApplicationRunConfiguration, TagButton>(
      JMX_AUTH_ID,
      SpringBootRunBundle.message("spring.boot.run.config.fragment.jmx.auth"),
      SpringBootRunSharedBundle.message("spring.boot.run.config.fragment.framework.group"),
      authTagButton,
      SettingsEditorFragmentType.TAG,
      BiConsumer { settings, c -> c.setVisible(getExtenderEx(settings).isEnableJmxAuth) },
      BiConsumer { settings, c -> getExtenderEx(settings).isEnableJmxAuth = c.isVisible },
      Predicate { s -> getExtenderEx(s).isEnableJmxAuth }
    ) {
    // Available only while the JMX agent tag's button is hidden.
    override fun isAvailable(): Boolean {
      return !jmxTagButton.isVisible()
    }

    // Public wrapper so the button's remove action, built outside this class, can record the
    // change through logChange.
    fun logChangeInternal(newValue: Boolean, e: AnActionEvent?) {
      logChange(newValue, e)
    }
  }
}

/**
 * Sentinel variant for the update menus. The setters store null in its place, so it never reaches
 * the extender, and its runUpdate does nothing.
 */
internal val DO_NOTHING: SpringBootApplicationUpdatePolicy =
  object : SpringBootApplicationUpdatePolicy("do.nothing", SpringBootRunBundle.message("spring.boot.application.run.configuration.do.nothing"), null) {
    override fun runUpdate(context: SpringBootApplicationUpdateContext) {} // Do nothing
  }

/**
 * Shared by JmxAuthFragment's constructor and targetChanged, which finds the fragment by this id.
 */
internal const val JMX_AUTH_ID: String = "spring.boot.jmx.auth"
