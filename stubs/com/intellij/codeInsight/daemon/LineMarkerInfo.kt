// Stand-in for the host IDE's gutter mark: the element it stands at, its icon and its navigation targets.
package com.intellij.codeInsight.daemon

import com.intellij.psi.PsiElement
import javax.swing.Icon

open class LineMarkerInfo<T : PsiElement>(val element: T, val icon: Icon, val tooltip: String?, val targets: () -> List<Any>)
