/*
 * Deletes the local temp directory holding JMX auth files, through cleanupTempDir, when the
 * remote-target process terminates.
 */
package com.intellij.spring.boot.run

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener

import java.nio.file.Path

class RemoteSetupProcessListener(private val tempDir: Path) : ProcessListener {

  override fun processTerminated(event: ProcessEvent) {
    SpringBootJmxSetup.cleanupTempDir(tempDir)
  }

}
