// Stand-in for the host IDE's process that runs on another machine (no local pid).
package com.intellij.remote

abstract class RemoteProcess : Process()
