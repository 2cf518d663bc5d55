// Stand-in for the host IDE's path helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.createParentDirectories(): Path = also { parent?.let { Files.createDirectories(it) } }
