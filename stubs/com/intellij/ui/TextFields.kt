// Stand-in for the host IDE's text fields with completion.
package com.intellij.ui

import com.intellij.openapi.project.Project
import javax.swing.JTextField

open class LanguageTextField(text: String) : JTextField(text)

abstract class TextFieldCompletionProvider {
  abstract fun getItems(prefix: String): Collection<String>
}

class TextFieldWithAutoCompletion<T : TextFieldCompletionProvider>(val project: Project, val provider: T, val showHint: Boolean, text: String) :
  LanguageTextField(text) {
  /** What completion offers for the text before the caret. */
  fun completionVariants(): Collection<String> = provider.getItems(text.substring(0, caretPosition).substringAfterLast(','))
}
