/*
 * Role and password pair; toArray returns them in that order.
 */
package com.intellij.spring.boot.run

class SpringBootJmxCredentials(
  val role: String,
  val password: String
) {

  fun toArray(): Array<String> {
    return arrayOf(role, password)
  }
}
