// Stand-in for the host IDE's array and list helpers.
package com.intellij.util

object ArrayUtil {
  @JvmField val EMPTY_STRING_ARRAY: Array<String> = emptyArray()
}

class SmartList<T>(vararg elements: T) : ArrayList<T>(elements.asList())
