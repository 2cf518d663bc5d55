// Stand-in for the host IDE's WSL path helper.
package com.intellij.execution.wsl

object WslPath {
  @JvmStatic fun isWslUncPath(path: String): Boolean = path.startsWith("\\\\wsl$\\") || path.startsWith("\\\\wsl.localhost\\")
}
