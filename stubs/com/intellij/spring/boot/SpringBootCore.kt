// Stand-in for the host's bundled Spring Boot API bundle.
package com.intellij.spring.boot

import com.intellij.DynamicBundle

object SpringBootApiBundle : DynamicBundle("messages.SpringBootApiBundle") {
  @JvmStatic fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
