/*
 * Holds the port a client should connect to, plus optional credentials.
 */
package com.intellij.spring.boot.run

class SpringBootJmxConfiguration(
  val port: Int,
  val credentials: SpringBootJmxCredentials?
)
