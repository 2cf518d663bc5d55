/*
 * Parsed health result: the root's status, components and details, plus the disabled-indicators
 * flag.
 */
package com.intellij.spring.boot.run.lifecycle.health.model

import com.google.gson.JsonElement

class HealthModel(
  val status: String?,
  val components: Map<String, HealthComponent>,
  val details: Map<String, JsonElement>,
  val disabledIndicators: Boolean
)
