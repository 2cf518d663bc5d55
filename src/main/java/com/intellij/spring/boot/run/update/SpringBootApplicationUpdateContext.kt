/*
 * Passes a running application's run configuration and its process handler to an update policy's
 * runUpdate.
 */
package com.intellij.spring.boot.run.update

import com.intellij.execution.process.ProcessHandler
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration

class SpringBootApplicationUpdateContext(val configuration: SpringBootApplicationRunConfiguration, val processHandler: ProcessHandler)
