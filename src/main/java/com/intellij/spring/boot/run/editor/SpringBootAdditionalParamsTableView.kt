package com.intellij.spring.boot.run.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.application.metadata.SpringBootConfigKeys
import com.intellij.spring.boot.run.editor.additionalParams.SimpleSpringBootAdditionalParamsTableView

/**
 * The additional parameters table whose name column completes the Spring Boot configuration keys of the module.
 */
class SpringBootAdditionalParamsTableView(val project: Project, parentDisposable: Disposable) : SimpleSpringBootAdditionalParamsTableView() {
  private var module: Module? = null

  fun setModule(module: Module?) {
    this.module = module
  }

  /** The configuration keys of the module that start with [prefix]. */
  fun getNameVariants(prefix: String): List<String> = module?.let { SpringBootConfigKeys.getAllKeys(it) }.orEmpty().filter { it.startsWith(prefix) }
}
