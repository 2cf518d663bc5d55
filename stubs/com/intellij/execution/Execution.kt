// Stand-in for the host IDE's execution basics.
package com.intellij.execution

open class ExecutionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)

enum class Platform {
  WINDOWS, UNIX;

  companion object {
    @JvmStatic fun current(): Platform = if (System.getProperty("os.name").startsWith("Windows")) WINDOWS else UNIX
  }
}
