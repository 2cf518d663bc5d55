/*
 * Holds the environment of a running application as named property sources. Each property has a
 * name and an optional value and origin, and the whole model is parsed from a loosely typed nested
 * map.
 */
package com.intellij.spring.boot.run.lifecycle.env.model

class RuntimeEnvironmentModel(val propertySources: List<PropertySource>) {
  class PropertySource(val name: String, val properties: List<Property>)

  class Property(val name: String, val value: String?, val origin: String?) {
    /**
     * True only when the value equals HIDDEN_VALUE exactly.
     */
    val isHidden: Boolean
      get() = value == HIDDEN_VALUE
  }

  companion object {
    const val HIDDEN_VALUE = "******"

    fun parse(data: Any?): RuntimeEnvironmentModel? {
      val map = data as? Map<*, *> ?: return null
      // A missing or non-list propertySources gives no sources, and non-map entries are dropped. A
      // source without a name gets the name "null", and a property whose details are not a map
      // gets a null value and origin.
      val sources = (map["propertySources"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { source ->
        val properties = (source["properties"] as? Map<*, *>).orEmpty().map { (name, property) ->
          val details = property as? Map<*, *>
          Property(name.toString(), details?.get("value")?.toString(), details?.get("origin")?.toString())
        }
        PropertySource(source["name"].toString(), properties)
      }
      return RuntimeEnvironmentModel(sources)
    }
  }
}
