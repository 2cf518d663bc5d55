// Stand-in for the host IDE's attach helper (the JDK's Attach API).
package com.intellij.debugger.impl.attach

import com.sun.tools.attach.VirtualMachine

object JavaDebuggerAttachUtil {
  @JvmStatic @Throws(java.io.IOException::class, com.sun.tools.attach.AttachNotSupportedException::class)
  fun attachVirtualMachine(id: String): VirtualMachine = VirtualMachine.attach(id)
}
