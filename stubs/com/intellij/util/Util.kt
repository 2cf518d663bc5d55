// Stand-in for the host IDE's utility classes (text, containers, net, OS, files, executors): called members only.
@file:JvmName("UtilStubs")
package com.intellij.util

object ArrayUtil {
  @JvmField val EMPTY_STRING_ARRAY: Array<String> = emptyArray()
}

class SmartList<T>(vararg elements: T) : ArrayList<T>(elements.asList())
