@file:JvmName("SpringBootRunConfigurationFragmentedEditorExKt")

package com.intellij.spring.boot.run.lifecycle.configuration

import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdateContext
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy

/**
 * Placeholder policy meaning "no update action". It is compared with == and never stored, because
 * the setters turn it into null.
 */
internal val DO_NOTHING: SpringBootApplicationUpdatePolicy =
  object : SpringBootApplicationUpdatePolicy("do.nothing", SpringBootRunBundle.message("spring.boot.application.run.configuration.do.nothing"), null) {
    override fun runUpdate(context: SpringBootApplicationUpdateContext) {} // Do nothing
  }
/**
 * targetChanged looks up the same id as a literal.
 */
internal const val JMX_AUTH_ID: String = "spring.boot.jmx.auth"
