// Stand-in for the host IDE's scalable icon.
package com.intellij.util.ui

import javax.swing.Icon

abstract class JBScalableIcon : Icon
