// Stand-in for the host IDE's small platform classes that the plug-in calls.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
