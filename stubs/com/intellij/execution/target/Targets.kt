// Stand-in for the host IDE's execution targets; the remote one is this machine (real ports, uploads, processes).
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteProcess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class TargetPlatform(val platform: Platform)

open class TargetEnvironmentRequest {
  open val targetPlatform = TargetPlatform(Platform.current())
  val targetPortBindings: MutableSet<TargetEnvironment.TargetPortBinding> = LinkedHashSet()
  val uploadVolumes: MutableSet<TargetEnvironment.UploadRoot> = LinkedHashSet()

  open fun prepareEnvironment(indicator: TargetProgressIndicator): TargetEnvironment =
    TargetEnvironment(this).also { environment -> environment.uploadVolumes.values.forEach { it.upload(".", indicator) } }
}

class ResolvedPortBinding(val localEndpoint: java.net.InetSocketAddress, val targetEndpoint: java.net.InetSocketAddress)

val ResolvedPortBinding.localPort: Int get() = localEndpoint.port

open class TargetEnvironment(val request: TargetEnvironmentRequest) {
  class TargetPortBinding(val local: Int?, val target: Int)

  sealed class TargetPath {
    class Persistent(val absolutePath: String) : TargetPath()
  }

  class UploadRoot(val localRootPath: Path, val targetRootPath: TargetPath, val removeAtShutdown: Boolean = false)

  interface UploadableVolume {
    val localRoot: Path
    val targetRoot: String
    fun upload(relativePath: String, targetProgressIndicator: TargetProgressIndicator)
  }

  open val targetPortBindings: Map<TargetPortBinding, ResolvedPortBinding>
    get() = request.targetPortBindings.associateWith {
      val port = it.local ?: it.target
      ResolvedPortBinding(java.net.InetSocketAddress("localhost", port), java.net.InetSocketAddress("localhost", it.target))
    }

  open val uploadVolumes: Map<UploadRoot, UploadableVolume>
    get() = request.uploadVolumes.associateWith { root ->
      object : UploadableVolume {
        override val localRoot = root.localRootPath
        override val targetRoot = (root.targetRootPath as TargetPath.Persistent).absolutePath

        override fun upload(relativePath: String, targetProgressIndicator: TargetProgressIndicator) {
          val from = localRoot.resolve(relativePath).normalize()
          val to = Path.of(targetRoot).resolve(relativePath).normalize()
          Files.walk(from).use { files ->
            files.forEach { file ->
              val target = to.resolve(from.relativize(file).toString())
              if (Files.isDirectory(file)) Files.createDirectories(target)
              else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            }
          }
        }
      }
    }

  @Volatile private var application: Process? = null

  open fun createProcess(commandLine: TargetedCommandLine): Process = ProcessBuilder(commandLine.command).start().let { process ->
    if (request is LocalTargetEnvironmentRequest) return@let process
    // the environment ends with its first process, the application: the roots marked removeAtShutdown go then
    if (application == null) {
      application = process
      process.onExit().thenRun {
        request.uploadVolumes.filter { it.removeAtShutdown }.forEach { Path.of((it.targetRootPath as TargetPath.Persistent).absolutePath).toFile().deleteRecursively() }
      }
    }
    object : RemoteProcess() {
      override fun getOutputStream() = process.outputStream
      override fun getInputStream() = process.inputStream
      override fun getErrorStream() = process.errorStream
      override fun waitFor() = process.waitFor()
      override fun exitValue() = process.exitValue()
      override fun destroy() = process.destroy()
    }
  }
}

class TargetedCommandLine(val command: List<String>)

class TargetedCommandLineBuilder(val request: TargetEnvironmentRequest) {
  private val command = ArrayList<String>()
  /**
   * Each call inserts another entry at the front, whereas the platform's builder keeps one exe
   * path and replaces it.
   */
  fun setExePath(path: String) { command.add(0, path) }
  fun addParameter(parameter: String) { command += parameter }
  fun build() = TargetedCommandLine(command)
}

interface TargetProgressIndicator {
  companion object {
    @JvmField val EMPTY: TargetProgressIndicator = object : TargetProgressIndicator {}
  }
}

open class TargetEnvironmentConfiguration(val displayName: String) {
  open fun createEnvironmentRequest(project: Project): TargetEnvironmentRequest = TargetEnvironmentRequest()
}

object TargetEnvironmentConfigurations {
  val configurations = ArrayList<TargetEnvironmentConfiguration>()

  @JvmStatic fun getEffectiveConfiguration(targetName: String?, project: Project): TargetEnvironmentConfiguration? =
    configurations.firstOrNull { it.displayName == targetName }
}
