// Stand-in for the host IDE's local target request.
package com.intellij.execution.target.local

import com.intellij.execution.target.TargetEnvironmentRequest

class LocalTargetEnvironmentRequest : TargetEnvironmentRequest()
