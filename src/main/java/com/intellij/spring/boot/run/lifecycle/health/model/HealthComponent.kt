/*
 * Immutable node of a health tree: a status, named child components and leaf details.
 */
package com.intellij.spring.boot.run.lifecycle.health.model

import com.google.gson.JsonElement

data class HealthComponent(
  val status: String? = null,
  val components: Map<String, HealthComponent> = emptyMap(),
  val details: Map<String, JsonElement> = emptyMap(),
)
