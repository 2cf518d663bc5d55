// Stand-in for the host IDE's remote process.
package com.intellij.remote

abstract class RemoteProcess : Process()
