/*
 * Adds Spring Boot management parameters that reveal hidden environment values to the run
 * configuration, then reruns it. update shows the action only when the model's property sources
 * contain hidden values. actionPerformed edits the configuration through modifyConfiguration and
 * calls rerun only when that call returns true.
 */
package com.intellij.spring.boot.run.lifecycle.env.tab

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.spring.boot.library.SpringBootLibraryUtil.SpringBootVersion
import com.intellij.spring.boot.library.SpringBootLibraryUtil.isAtLeastVersion
import com.intellij.spring.boot.run.SpringBootAdditionalParameter

internal class ShowValuesAction : EnvironmentValuesAction() {

  override fun update(event: AnActionEvent) {
    val (config, model) = getModel(event) ?: return event.presentation.setEnabledAndVisible(false)
    val module = config.module ?: return event.presentation.setEnabledAndVisible(false)
    // From 3.0.0, only the first property of the first non-empty source decides visibility; before
    // 3.0.0, any hidden property in any source enables the action.
    if (isAtLeastVersion(module, SpringBootVersion.VERSION_3_0_0)) {
      model.propertySources.forEach {
        if (it.properties.isNotEmpty()) {
          event.presentation.setEnabledAndVisible(it.properties[0].isHidden)
          return
        }
      }
    }
    else {
      model.propertySources.forEach {
        it.properties.forEach { property ->
          if (property.isHidden) {
            event.presentation.isEnabledAndVisible = true
            return
          }
        }
      }
    }
    // Reached when no source has properties, or when no property is hidden before 3.0.0.
    event.presentation.isEnabledAndVisible = false
  }

  override fun actionPerformed(event: AnActionEvent) {
    if (modifyConfiguration(event) {
        val additionalParameters = it.additionalParameters
        // From 3.0.0 a single show-values switch is used; older versions instead clear the
        // keys-to-sanitize list, and also the additional keys from 2.5.0.
        if (isAtLeastVersion(it.module, SpringBootVersion.VERSION_3_0_0)) {
          additionalParameters += SpringBootAdditionalParameter(true, "management.endpoint.env.show-values", "when_authorized")
        }
        else {
          additionalParameters += SpringBootAdditionalParameter(true, "management.endpoint.env.keys-to-sanitize", "")
          if (isAtLeastVersion(it.module, SpringBootVersion.VERSION_2_5_0)) {
            additionalParameters += SpringBootAdditionalParameter(true, "management.endpoint.env.additional-keys-to-sanitize", "")
          }
        }
        it.additionalParameters = additionalParameters
      }) {
      rerun(event)
    }
  }
}
