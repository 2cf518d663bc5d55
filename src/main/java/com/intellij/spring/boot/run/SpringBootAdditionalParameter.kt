/*
 * Holds one property override, a name and a value that reach the app only while enabled.
 */
package com.intellij.spring.boot.run

data class SpringBootAdditionalParameter(var isEnabled: Boolean, var name: String, var value: String)
