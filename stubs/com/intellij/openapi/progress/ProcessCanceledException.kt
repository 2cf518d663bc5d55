// Stand-in for the host IDE's cancellation exception.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
