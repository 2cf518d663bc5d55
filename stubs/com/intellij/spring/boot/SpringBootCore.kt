// Stand-in for the host's bundled Spring Boot core: its message bundle, the Spring Boot libraries
// of a module (read from the module's libraries, as the host's part sets them), and the starter
// manager that adds a dependency to the module's build file.
package com.intellij.spring.boot

import com.intellij.DynamicBundle

object SpringBootApiBundle : DynamicBundle("messages.SpringBootApiBundle") {
  @JvmStatic fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
