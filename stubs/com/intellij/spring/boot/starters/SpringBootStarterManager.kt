// Stand-in for the host's bundled starter manager (edits the module's pom.xml).
package com.intellij.spring.boot.starters

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.microservices.jvm.dependencies.FrameworkDependenciesInlayHintsCollectorBase
import com.intellij.openapi.module.Module
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

class SpringBootStarterManager {
  fun modifyAndRefresh(module: Module, modification: Supplier<Boolean>): CompletableFuture<Boolean> =
    CompletableFuture.supplyAsync { modification.get() }

  fun addDependency(module: Module, dependency: UnifiedDependency) {
    val buildFile = module.buildFile ?: error("no build file")
    val text = Files.readString(buildFile)
    val end = FrameworkDependenciesInlayHintsCollectorBase.pomDependenciesOffset(text)?.let { text.indexOf("</dependencies>", it) }
                ?.takeIf { it >= 0 } ?: error("no dependencies in $buildFile")
    val xml = "  <dependency>\n      <groupId>${dependency.groupId}</groupId>\n      <artifactId>${dependency.artifactId}</artifactId>\n" +
              (dependency.scope?.takeIf { it != "compile" }?.let { "      <scope>$it</scope>\n" } ?: "") + "    </dependency>\n  "
    Files.writeString(buildFile, text.substring(0, end) + xml + text.substring(end))
    module.libraries["${dependency.groupId}:${dependency.artifactId}"] = dependency.version ?: ""
  }

  companion object {
    @JvmStatic fun getStarterManager(module: Module?): SpringBootStarterManager? = module?.buildFile?.let { SpringBootStarterManager() }
  }
}
