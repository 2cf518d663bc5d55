// Stand-in for the host IDE's read actions.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class NonBlockingReadAction<T>(private val task: Callable<T>, private val expirables: List<Disposable> = emptyList()) {
  fun expireWith(parent: Disposable) = NonBlockingReadAction(task, expirables + parent)
  fun inSmartMode(project: Project) = NonBlockingReadAction(task, expirables + project)

  fun executeSynchronously(): T {
    if (expirables.any { Disposer.isDisposed(it) }) throw ProcessCanceledException()
    return task.call()
  }

  fun submit(executor: Executor): CompletableFuture<T> = CompletableFuture.supplyAsync({ executeSynchronously() }, executor)
}

object ReadAction {
  @JvmStatic fun <T> nonBlocking(task: Callable<T>) = NonBlockingReadAction(task)
}

/**
 * Runs the action directly, without the read lock that the platform's readAction takes.
 */
suspend fun <T> readAction(action: () -> T): T = action()
