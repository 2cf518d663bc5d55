// Stand-in for the host IDE's progress-icon helper.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

object Utils {
  @JvmStatic fun <T> computeWithProgressIcon(point: RelativePoint?, component: JComponent?, place: String, task: suspend () -> T): T {
    var result: Result<T>? = null
    task.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    // A task that suspends throws here, where the platform waits for it.
    return (result ?: error("the task suspended")).getOrThrow()
  }
}
