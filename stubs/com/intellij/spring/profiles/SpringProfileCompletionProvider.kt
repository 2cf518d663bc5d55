// Stand-in for the host's bundled Spring profile completion.
package com.intellij.spring.profiles

import com.intellij.openapi.module.Module
import com.intellij.ui.TextFieldCompletionProvider
import java.io.File

class SpringProfileCompletionProvider(val includeTests: Boolean) : TextFieldCompletionProvider() {
  private var modules: Collection<Module> = emptyList()

  fun setContext(modules: Collection<Module>) { this.modules = modules }

  override fun getItems(prefix: String): Collection<String> = modules.flatMap { it.classPath }.map(::File).filter { it.isDirectory }
    .flatMap { it.listFiles().orEmpty().toList() }
    .mapNotNull { Regex("application-(.+)\\.(properties|ya?ml)").matchEntire(it.name)?.groupValues?.get(1) }
    .filter { it.startsWith(prefix.trim()) }.distinct().sorted()
}
