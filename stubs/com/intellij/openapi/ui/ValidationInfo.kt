// Stand-in for the host IDE's validation result of a settings component.
package com.intellij.openapi.ui

class ValidationInfo(val message: String, val component: javax.swing.JComponent?)
