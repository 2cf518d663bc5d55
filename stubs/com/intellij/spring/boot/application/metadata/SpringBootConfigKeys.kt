// Stand-in for the host's bundled Spring Boot configuration keys (from the jars' metadata).
package com.intellij.spring.boot.application.metadata

import com.google.gson.JsonParser
import com.intellij.openapi.module.Module
import java.util.zip.ZipFile

object SpringBootConfigKeys {
  @JvmStatic fun getAllKeys(module: Module): List<String> = module.classPath.filter { it.endsWith(".jar") }.flatMap { jar ->
    ZipFile(jar).use { zip ->
      zip.getEntry("META-INF/spring-configuration-metadata.json")?.let { entry ->
        zip.getInputStream(entry).reader().use { JsonParser.parseReader(it) }.asJsonObject.getAsJsonArray("properties")
          ?.map { it.asJsonObject["name"].asString }
      }.orEmpty()
    }
  }.distinct().sorted()
}
