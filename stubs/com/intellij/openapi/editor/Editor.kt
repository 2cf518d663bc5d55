// Stand-in for the host IDE's editor: the text of a document and the file it shows.
package com.intellij.openapi.editor

class Editor(val fileName: String, val text: String)
