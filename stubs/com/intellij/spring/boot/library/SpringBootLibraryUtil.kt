// Stand-in for the host's bundled Spring Boot library detection.
package com.intellij.spring.boot.library

import com.intellij.openapi.module.Module

object SpringBootLibraryUtil {
  enum class SpringBootVersion(val version: String) {
    VERSION_2_5_0("2.5.0"), VERSION_3_0_0("3.0.0")
  }

  @JvmStatic fun hasActuators(module: Module?): Boolean = module?.libraries?.containsKey("org.springframework.boot:spring-boot-actuator") == true

  @JvmStatic fun isAtLeastVersion(module: Module?, version: SpringBootVersion): Boolean {
    val current = module?.libraries?.get("org.springframework.boot:spring-boot") ?: return false
    return compare(current, version.version) >= 0
  }

  private fun compare(a: String, b: String): Int {
    val x = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
      val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }
}
