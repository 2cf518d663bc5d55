package com.intellij.spring.boot.run

/**
 * A Spring Boot property passed to the application as `-Dname=value` while enabled.
 */
data class SpringBootAdditionalParameter(var isEnabled: Boolean, var name: String, var value: String)
