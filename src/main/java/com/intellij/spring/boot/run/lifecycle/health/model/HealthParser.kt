/*
 * Turns a health response map into a HealthModel by converting it to a Gson tree, checking its
 * shape for the disabled-indicators case, and recursively folding each JSON object into
 * HealthComponent nodes. Nested objects become components, and all other values become details.
 */
package com.intellij.spring.boot.run.lifecycle.health.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object HealthParser {
  const val STATUS_KEY = "status"
  const val DETAILS_KEY = "details"
  const val COMPONENTS_KEY = "components"
  const val APPLICATION_NODE_NAME = "application"
  private val gson: Gson = Gson()

  fun parse(data: Map<*, *>): HealthModel {
    val json = gson.toJsonTree(data).asJsonObject

    val disabledIndicators = isDisabledIndicators(json)
    val root = json.toHealthComponent()
    return HealthModel(root.status, root.components, root.details, disabledIndicators)
  }

  /**
   * True only for a two-entry root that holds an application object, either directly or as the
   * sole entry of details (checked first) or of components, e.g. {status, components:
   * {application: {...}}}.
   */
  private fun isDisabledIndicators(json: JsonObject): Boolean {
    if (json.size() != 2) {
      return false
    }

    val application = json[APPLICATION_NODE_NAME]
    if (application != null && application.isJsonObject) {
      return true
    }

    val nested = json[DETAILS_KEY] ?: json[COMPONENTS_KEY]
    if (nested is JsonObject && nested.size() == 1) {
      val nestedApplication = nested[APPLICATION_NODE_NAME]
      return nestedApplication != null && nestedApplication.isJsonObject
    }

    return false
  }

  private fun JsonObject.toHealthComponent(): HealthComponent {
    val status = this[STATUS_KEY]?.takeIf { it.isJsonPrimitive }?.asString
    val allEntries = mutableMapOf<String, JsonElement>()
    // Entries of details and components objects are merged into one map with the other keys, so a
    // repeated name keeps the last value seen.
    entrySet().forEach { (key, value) ->
      if (key == STATUS_KEY) {
        return@forEach
      }
      if ((key == DETAILS_KEY || key == COMPONENTS_KEY) && value.isJsonObject) {
        value.asJsonObject.entrySet().forEach { allEntries[it.key] = it.value }
      }
      else {
        allEntries[key] = value
      }
    }

    val components = mutableMapOf<String, HealthComponent>()
    val details = mutableMapOf<String, JsonElement>()
    allEntries.forEach { (key, value) ->
      if (value.isJsonObject) {
        components[key] = value.asJsonObject.toHealthComponent()
      }
      else {
        details[key] = value
      }
    }
    return HealthComponent(status, components, details)
  }
}
