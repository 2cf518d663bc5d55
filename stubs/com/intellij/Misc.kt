// Stand-in for the host IDE's Disposable.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
