// Stand-in for the host IDE's validation result.
package com.intellij.openapi.ui

class ValidationInfo(val message: String, val component: javax.swing.JComponent?)
