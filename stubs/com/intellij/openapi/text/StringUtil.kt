// Stand-in for the host IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
  @JvmStatic fun substringBefore(text: String, subString: String): String? = text.indexOf(subString).takeIf { it >= 0 }?.let { text.substring(0, it) }
  @JvmStatic fun removeHtmlTags(html: String, isRemoveStyleTag: Boolean): String =
    (if (isRemoveStyleTag) html.replace(Regex("(?s)<style.*?</style>"), "") else html).replace(Regex("<[^>]*>"), "")
}
