// Stand-in for the host IDE's network helpers.
package com.intellij.util.net

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

object NetUtils {
  @JvmStatic fun tryToFindAvailableSocketPort(defaultPort: Int): Int {
    for (port in defaultPort..65535) {
      try {
        ServerSocket(port).use { return port }
      }
      catch (ignored: IOException) {
      }
    }
    return -1
  }

  @JvmStatic fun getLocalHostString(): String = InetAddress.getLoopbackAddress().hostAddress
}
