// Stand-in for the host IDE's editor.
package com.intellij.openapi.editor

class Editor(val fileName: String, val text: String)
