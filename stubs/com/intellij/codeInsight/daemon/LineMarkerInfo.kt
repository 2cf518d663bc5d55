// Stand-in for the host IDE's gutter mark.
package com.intellij.codeInsight.daemon

import com.intellij.psi.PsiElement
import javax.swing.Icon

open class LineMarkerInfo<T : PsiElement>(val element: T, val icon: Icon, val tooltip: String?, val targets: () -> List<Any>)
