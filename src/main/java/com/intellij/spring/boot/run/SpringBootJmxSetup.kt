/*
 * Prepares JVM options so that a launched Spring Boot application exposes JMX, then records on the
 * process handler how the IDE can reach it. A caller picks LocalSetup or RemoteSetup and calls its
 * methods in order: setupJmxParameters before launch, handleCreatedEnvironment once the target
 * environment exists, and setupProcessHandler after the process starts. Fields filled by the first
 * call are read by the last. When authentication applies, each variant generates a random password
 * and writes owner-only password and access files into a temp directory, which a process listener
 * removes through cleanupTempDir on termination. Results reach other code through the
 * JMX_CONFIGURATION and CONFIGURATION_DESCRIPTOR keys on the handler.
 */
package com.intellij.spring.boot.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.Platform
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironment.UploadRoot
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.execution.target.localPort
import com.intellij.execution.wsl.WslPath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.io.createParentDirectories
import com.intellij.util.net.NetUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet
import java.util.UUID
import kotlin.math.abs
import kotlin.jvm.JvmField

@JvmField
val JMX_CONFIGURATION: Key<SpringBootJmxConfiguration> = Key.create<SpringBootJmxConfiguration>("SPRING_BOOT_JMX_CONFIGURATION")

/**
 * Key for the descriptor that both variants store on the process handler in setupProcessHandler.
 */
@JvmField
val CONFIGURATION_DESCRIPTOR: Key<SpringBootConfigurationDescriptor> = Key.create<SpringBootConfigurationDescriptor>("SPRING_BOOT_CONFIGURATION_DESCRIPTOR")

/**
 * Sets up JMX parameters.
 * For a local environment, sets up an available port and credentials to access JMX.
 * For a remote environment:
 *  - sets up the JMX port, ensuring that the registry and RMI server ports are equal and allowing connections from an external host.
 *  - if authentication is enabled:
 *    -- creates a password file and an access file requiring the user password,
 *    -- adds JMX parameters for password and access files,
 *    -- adds a target upload root (volume), so these files are copied to the target.
 */
abstract class SpringBootJmxSetup(protected val enableAuth:Boolean,  protected val configurationName: String) {
  /**
   * Sets up JMX connection parameters on the Java process.
   */
  abstract fun setupJmxParameters(params: JavaParameters, targetRequest: TargetEnvironmentRequest)
  /**
   * Applies changes that affect the target process and requires that the target request was resolved, such as port bindings.
   */
  abstract fun handleCreatedEnvironment(environment: TargetEnvironment)

  /**
   * Setup the ProcessHandler after target process is started.
   *  Calculates and stores local JMX port and credentials (jmxConfiguration)
   *  Adds a listener to remove temp files if a local temp path was used.
   */
  abstract fun setupProcessHandler(processHandler: ProcessHandler)

  // Prefix for every debug message, so that a configuration named Demo yields "[Demo] ".
  protected fun logPrefix(): String {
    return "[$configurationName] "
  }

  // Local variant: either reuses a JMX port that the user configured with auth and SSL explicitly
  // off, or, when enableAuth is set, picks a free port and generates a password;
  // setupProcessHandler later publishes these.
  internal class LocalSetup(enableAuth:Boolean, configurationName: String): SpringBootJmxSetup(enableAuth, configurationName) {
    /**
     * -1 means no usable port; setupProcessHandler publishes a configuration only when this value
     * is positive.
     */
    private var myJmxPort = -1
    /**
     * Set only on the generated-auth path, so a reused user port is published without credentials.
     */
    private var myPassword: String? = null
    private var myTempDir: Path? = null
    /**
     * Holds whichever perf-data flag was detected, or null; it is copied into the descriptor.
     */
    private var noPerfData: String? = null
    private var hasCustomJmxConfiguration = false

    override fun setupJmxParameters(params: JavaParameters, targetRequest: TargetEnvironmentRequest) {
      // Only local requests are expected here; Kotlin assert checks this only when JVM assertions
      // are enabled.
      assert(targetRequest is LocalTargetEnvironmentRequest)
      val vmParametersList = params.vmParametersList

      // If both flags are present, NO_PERF_DATA_FLAG wins because it is checked first.
      if (vmParametersList.hasParameter(NO_PERF_DATA_FLAG)) {
        noPerfData = NO_PERF_DATA_FLAG
        LOG.debug(logPrefix() + "Detected $NO_PERF_DATA_FLAG in VM options")
      }
      else if (vmParametersList.hasParameter(NO_PERF_SHARED_MEM_FLAG)) {
        noPerfData = NO_PERF_SHARED_MEM_FLAG
        LOG.debug(logPrefix() + "Detected $NO_PERF_SHARED_MEM_FLAG in VM options")
      }

      // Any user security option, a registry port, or the java.rmi.server.hostname property counts
      // as user configuration; on this path nothing is added to the VM options and at most the
      // port is reused.
      if (hasUserJmxConfiguration(vmParametersList)) {
        LOG.debug(logPrefix() + "User JMX configuration found, skipping JMX authentification setup")
        hasCustomJmxConfiguration = true
        // The user port is only reused when both authentication and SSL are explicitly disabled.
        val auth = vmParametersList.getPropertyValue(JMX_REMOTE_AUTH)
        // Only an explicit "false" in any case passes, so auth=true or an unset auth returns here
        // with myJmxPort still at -1.
        if (!"false".equals(auth, ignoreCase = true)) {
          LOG.debug(logPrefix() + "JMX authentication is enabled by user (auth=$auth), skipping port extraction")
          return
        }

        val ssl = vmParametersList.getPropertyValue(JMX_REMOTE_SSL)
        if (!"false".equals(ssl, ignoreCase = true)) {
          LOG.debug(logPrefix() + "JMX SSL is enabled by user (ssl=$ssl), skipping port extraction")
          return
        }

        // The registry port takes precedence; the RMI port is used only when no registry port is
        // given.
        val jmxPort = vmParametersList.getPropertyValue(JMX_REGISTRY_PORT) ?: vmParametersList.getPropertyValue(JMX_RMI_SERVER_PORT)

        if (jmxPort != null) {
          LOG.debug(logPrefix() + "Storing JMX Remote port: $jmxPort")
          try {
            // A non-numeric value such as "abc" is only logged and leaves myJmxPort at -1, so no
            // JMX configuration is published.
            myJmxPort = jmxPort.toInt()
          } catch (e: NumberFormatException) {
            LOG.debug(logPrefix() + "Failed to parse JMX port: $jmxPort")
          }
        } else {
          LOG.debug(logPrefix() + "No JMX port found in user configuration")
        }
        // This path never creates auth files, so myTempDir stays null and no cleanup listener is
        // added.
        return
      }

      // Without user configuration and without enableAuth, the process gets no JMX options at all.
      if (!enableAuth) {
        LOG.debug(logPrefix() + "JMX authentication is not enabled, skipping JMX setup")
        return
      }

      LOG.debug(logPrefix() + "Setting up JMX authentification")

      // NetUtils is given DEFAULT_JMX_REGISTRY_PORT as the preferred port; the result serves as
      // both registry and RMI port, so one number is enough to connect.
      val port = NetUtils.tryToFindAvailableSocketPort(DEFAULT_JMX_REGISTRY_PORT)
      // A random UUID string is written to the password file and later handed to the client as the
      // password.
      val password = UUID.randomUUID().toString()

      // Create temp files with credentials
      val tempDir = try {
        // On IOException the method returns before any property is added, so the process starts
        // without JMX options; an ExecutionException from the permission step is not caught here.
        createJmxAuthFiles(password)
      } catch (e: IOException) {
        LOG.debug(logPrefix() + "Failed to create JMX auth files, falling back to remote jmx connection is not possible", e)
        return
      }

      // Add JMX parameters
      vmParametersList.addProperty(JMX_REGISTRY_PORT, port.toString())
      vmParametersList.addProperty(JMX_RMI_SERVER_PORT, port.toString())
      // Authentication is switched on and pointed at the two generated files by their absolute
      // local paths.
      vmParametersList.addProperty(JMX_REMOTE_AUTH, "true")
      vmParametersList.addProperty(JMX_REMOTE_PASSWORD_FILE, tempDir.resolve(PASSWORD_FILE_NAME).toString())
      vmParametersList.addProperty(JMX_REMOTE_ACCESS_FILE, tempDir.resolve(ACCESS_FILE_NAME).toString())
      // Disable SSL
      vmParametersList.addProperty(JMX_REMOTE_SSL, "false")
      LOG.debug(logPrefix() + "JMX authentication configured on port $port")

      // The fields are written only after every property is added, so an early return leaves them
      // unset.
      myJmxPort = port
      myPassword = password
      myTempDir = tempDir
    }

    /**
     * Local launches need no port forwarding or uploads.
     */
    override fun handleCreatedEnvironment(environment: TargetEnvironment) {
      //nothing to apply
    }

    override fun setupProcessHandler(processHandler: ProcessHandler) {
      // A generated port yields a configuration with controlRole and the UUID as credentials,
      // while a reused user port such as 9010 yields configuration(9010, null).
      if (myJmxPort > 0) {
        val credentials = myPassword?.let { SpringBootJmxCredentials(CONTROL_ROLE, it) }
        processHandler.putUserData(JMX_CONFIGURATION, SpringBootJmxConfiguration(myJmxPort, credentials))
        LOG.debug("${logPrefix()}Local JMX configuration stored: port=$myJmxPort, hasCredentials=${credentials != null}")
      }
      else {
        LOG.debug("${logPrefix()}No JMX port configured for local setup")
      }

      // The temp directory with the credentials is deleted when the process terminates.
      myTempDir?.let { tempDir ->
        processHandler.addProcessListener(LocalSetupProcessListener(tempDir))
      }

      // The descriptor is stored on every call, even when no JMX port was set up.
      processHandler.putUserData(CONFIGURATION_DESCRIPTOR, SpringBootConfigurationDescriptor(noPerfData, hasCustomJmxConfiguration, true))
    }
  }

  // Remote variant: it forces one forwarded port for registry and RMI and binds hosts so
  // connections can arrive from outside the target. It can also upload auth files to a fixed path
  // on the target, and it reads the forwarded local port only after the environment is created.
  internal class RemoteSetup(enableAuth:Boolean, configurationName: String): SpringBootJmxSetup(enableAuth, configurationName) {
    /**
     * Per-configuration directory on the target; a name whose hashCode is -12345 gives
     * "/tmp/ij-jmx-auth.12345".
     */
    private val remoteJmxAuthDir = "$REMOTE_JMX_AUTH_DIR.${abs(configurationName.hashCode())}"

    /**
     * Set by handleCreatedEnvironment; setupProcessHandler returns without storing anything while
     * this is null.
     */
    private var myResolvedEnvironment: TargetEnvironment? = null
    /**
     * The exact binding object added to the request, reused as the key to find its resolved
     * counterpart.
     */
    private var myJmxPortBinding: TargetEnvironment.TargetPortBinding? = null
    /**
     * Serves the same role for the upload volume, as the key into the resolved environment's
     * uploadVolumes.
     */
    private var myJmxUploadRoot: UploadRoot? = null
    private var myPassword: String? = null
    private var myTempDir: Path? = null
    private var noPerfData: String? = null
    private var hasCustomJmxConfiguration = false

    /**
     * True when the IDE's platform differs from the target's; combined with isWsl, it decides
     * whether auth files are skipped or chmod-ed.
     */
    private var requireTargetPermissions: Boolean = false
    /**
     * True when the JDK path is a WSL UNC path; it selects the loopback RMI hostname and allows
     * auth files despite a platform mismatch.
     */
    private var isWsl: Boolean = false

    override fun setupJmxParameters(params: JavaParameters, targetRequest: TargetEnvironmentRequest) {
      assert(targetRequest !is LocalTargetEnvironmentRequest)
      LOG.debug(logPrefix() + "Setting up remote JMX parameters")

      val vmParametersList = params.vmParametersList
      if (vmParametersList.hasParameter(NO_PERF_DATA_FLAG)) {
        noPerfData = NO_PERF_DATA_FLAG
        LOG.debug(logPrefix() + "Detected $NO_PERF_DATA_FLAG in VM options (remote)")
      }
      else if (vmParametersList.hasParameter(NO_PERF_SHARED_MEM_FLAG)) {
        noPerfData = NO_PERF_SHARED_MEM_FLAG
        LOG.debug(logPrefix() + "Detected $NO_PERF_SHARED_MEM_FLAG in VM options (remote)")
      }
      requireTargetPermissions = Platform.current() != targetRequest.targetPlatform.platform
      val jdkPath = params.jdkPath ?: ""
      isWsl = WslPath.isWslUncPath(jdkPath)

      // Both flags above must be set before these calls, because setupJmxHosts and
      // setupJmxSecurity read them.
      setupJmxPorts(vmParametersList, targetRequest)
      setupJmxHosts(vmParametersList)
      setupJmxSecurity(vmParametersList, targetRequest)
    }

    private fun setupJmxPorts(vmParametersList: ParametersList, targetRequest: TargetEnvironmentRequest) {
      val jmxRegistryPort = vmParametersList.getPropertyValue(JMX_REGISTRY_PORT)
      val rmiServerPort = vmParametersList.getPropertyValue(JMX_RMI_SERVER_PORT)

      // The values are compared as strings, so registry 9010 with RMI 9011 aborts the launch, and
      // so does the same number written differently.
      if (jmxRegistryPort != null && rmiServerPort != null && jmxRegistryPort != rmiServerPort) {
        LOG.debug(logPrefix() + "Remote JMX port mismatch: registry=$jmxRegistryPort, rmi=$rmiServerPort")
        throw ExecutionException(
          SpringBootRunBundle.message("spring.boot.jmx.setup.for.remote.case.two.ports.should.match", jmxRegistryPort, rmiServerPort))
      }

      // With registry 9010 and no RMI port, 9010 is used for both; with neither set, a free local
      // port is chosen.
      val samePortForAll = jmxRegistryPort ?: rmiServerPort ?: NetUtils.tryToFindAvailableSocketPort(DEFAULT_JMX_REGISTRY_PORT).toString()
      LOG.debug(logPrefix() + "Remote JMX port: $samePortForAll")
      if (jmxRegistryPort == null) {
        vmParametersList.addProperty(JMX_REGISTRY_PORT, samePortForAll)
      }
      if (rmiServerPort == null) {
        vmParametersList.addProperty(JMX_RMI_SERVER_PORT, samePortForAll)
      }

      try {
        // This asks for target port N to be reached at local port N; setupProcessHandler reads the
        // local port from the resolved binding instead of assuming N.
        val samePort = samePortForAll.toInt()
        val binding = TargetEnvironment.TargetPortBinding(samePort, samePort)
        targetRequest.targetPortBindings += binding
        myJmxPortBinding = binding
      } catch (e: NumberFormatException) {
        LOG.debug(logPrefix() + "Failed to parse remote JMX port: $samePortForAll")
        // A non-numeric user port such as "abc" aborts the launch, whereas the local variant only
        // logs it.
        throw ExecutionException(
          SpringBootRunBundle.message("spring.boot.jmx.setup.cant.parse.jmx.port", samePortForAll))
      }
    }

    private fun setupJmxSecurity(vmParametersList: ParametersList, targetRequest: TargetEnvironmentRequest) {
      // If the user set auth, SSL, the password file or the access file, none of the four is
      // added.
      if (hasUserJmxSecurityConfiguration(vmParametersList)) {
        hasCustomJmxConfiguration = true
        LOG.debug(logPrefix() + "User JMX configuration found, skipping JMX remote authentification setup")
        return
      }

      // SSL is always disabled; authentication follows the enableAuth setting
      vmParametersList.addProperty(JMX_REMOTE_SSL, "false")
      // SSL is forced off and auth mirrors enableAuth, even when the file steps below are skipped.
      vmParametersList.addProperty(JMX_REMOTE_AUTH, enableAuth.toString())

      if (!enableAuth) {
        LOG.debug(logPrefix() + "JMX authentication is not enabled, skipping JMX remote setup")
        return
      }

      // Auth files are prepared only for same-platform targets or WSL; other cross-platform
      // targets get no password file.
      if (requireTargetPermissions && !isWsl) {
        LOG.debug(logPrefix() + "Remote target requires permissions to be set up, skipping JMX remote authentification setup")
        return
      }

      LOG.debug(logPrefix() + "JMX remote authentication setup enabled")

      val password = UUID.randomUUID().toString()

      val tempDir = try {
        createJmxAuthFiles(password)
      } catch (e: IOException) {
        // Fall back to insecure mode
        LOG.debug("Failed to create JMX auth files for remote target, falling back to insecure setup", e)
        return
      }

      // These paths point into the target directory that the upload root maps to, not into the
      // local temp dir.
      vmParametersList.addProperty(JMX_REMOTE_PASSWORD_FILE, "$remoteJmxAuthDir/$PASSWORD_FILE_NAME")
      vmParametersList.addProperty(JMX_REMOTE_ACCESS_FILE, "$remoteJmxAuthDir/$ACCESS_FILE_NAME")

      myPassword = password
      myTempDir = tempDir

      // Upload temp dir to remote target
      val jmxUploadRoot = UploadRoot(
        tempDir,
        TargetEnvironment.TargetPath.Persistent(remoteJmxAuthDir),
        true
      )

      myJmxUploadRoot = jmxUploadRoot
      LOG.debug(logPrefix() + "Using remote JMX auth upload root: $remoteJmxAuthDir")

      // Registering the volume on the request makes it available in the resolved environment; the
      // copy itself happens in setupProcessHandler.
      targetRequest.uploadVolumes += jmxUploadRoot
    }

    private fun setupJmxHosts(vmParametersList: ParametersList) {
      // Ensure JMX hostname is accessible from outside
      // registry host (-Dcom.sun.management.jmxremote.host) should be an adapter, where JMX is available
      addPropertyIfNotSetAlready(vmParametersList, JMX_REGISTRY_HOST, ANY_HOST)
      // RMI host (-Djava.rmi.server.hostname) should be an adapter, where RMI is available,
      // "0.0.0.0" does not work with WSL2, because there is no other adapter except for loopback one.
      // It is ok to set loopback host, because port forwarding should redirect RMI traffic into a loopback adapter.
      val rmiServerHost = if (isWsl) "127.0.0.1" else ANY_HOST
      addPropertyIfNotSetAlready(vmParametersList, JMX_RMI_SERVER_HOST, rmiServerHost)
    }

    override fun handleCreatedEnvironment(environment: TargetEnvironment) {
      // Only records the environment; bindings and volumes are read from it later in
      // setupProcessHandler.
      myResolvedEnvironment = environment
    }

    override fun setupProcessHandler(processHandler: ProcessHandler) {
      val resolvedEnvironment = myResolvedEnvironment
      if (resolvedEnvironment == null) {
        LOG.debug(logPrefix()+"Target environmet not created")
        return
      }
      val resolvedPortBindings = resolvedEnvironment.targetPortBindings

      // The request-side binding is the map key into the resolved bindings, and the localPort of
      // the resolved entry, not the requested number, is what gets published.
      myJmxPortBinding?.let { jmxPortBinding -> resolvedPortBindings[jmxPortBinding] }?.let { binding ->
        val localPort = binding.localPort
        val credentials = myPassword?.let { SpringBootJmxCredentials(CONTROL_ROLE, it) }

        LOG.debug("${logPrefix()}Remote JMX configuration stored: localPort=$localPort, hasCredentials=${credentials != null}")
        processHandler.putUserData(JMX_CONFIGURATION, SpringBootJmxConfiguration(localPort, credentials))
      } ?: run{
        LOG.debug(logPrefix() + "Remote JMX port binding not resolved")
      }

      // The cleanup listener is added whether or not the upload below succeeds.
      myTempDir?.let { tempDir ->
        processHandler.addProcessListener(RemoteSetupProcessListener(tempDir))
      }

      processHandler.putUserData(CONFIGURATION_DESCRIPTOR, SpringBootConfigurationDescriptor(noPerfData, hasCustomJmxConfiguration, false))

      // The upload runs only when setupJmxSecurity prepared auth files and registered the volume.
      myJmxUploadRoot?.let { jmxUploadRoot ->
        try {
          LOG.debug(logPrefix() + "Uploading JMX auth files to remote target")
          // Upload the temp directory to the target
          val uploadableVolume = resolvedEnvironment.uploadVolumes[jmxUploadRoot]
          uploadableVolume?.let {
            // The relative path "." uploads the whole root, which holds both auth files.
            it.upload(".", TargetProgressIndicator.EMPTY)
          }

          // Permission errors are caught separately, so they neither count as upload failures nor
          // stop processing.
          try {
            // chmod runs only for WSL targets on a different platform.
            if (requireTargetPermissions && isWsl) {
              LOG.debug("Setting permissions on remote JMX auth files")
              setWslJmxAuthFilesPermissions(resolvedEnvironment)
            }
          } catch (e: Exception) {
            LOG.debug("Failed to set permissions on remote JMX auth files", e)
          }
        }
        catch (e: IOException) {
          LOG.debug("Failed to upload JMX auth files to remote target", e)
          // JMX remote password upload is best-effort
        }
      }
    }

    /**
     * Runs chmod 600 on both files inside the target, because the JMX agent rejects a password
     * file that others can read. It waits for chmod to finish and only logs a non-zero exit code
     * or an exception.
     */
    private fun setWslJmxAuthFilesPermissions(environment: TargetEnvironment) {
      val cmdBuilder = TargetedCommandLineBuilder(environment.request)
      cmdBuilder.setExePath("chmod")
      cmdBuilder.addParameter("600")
      cmdBuilder.addParameter("$remoteJmxAuthDir/$PASSWORD_FILE_NAME")
      cmdBuilder.addParameter("$remoteJmxAuthDir/$ACCESS_FILE_NAME")

      try {
        val process = environment.createProcess(cmdBuilder.build())
        process.waitFor()
        if (process.exitValue() != 0) {
          LOG.debug(logPrefix() + "Failed to set permissions on remote JMX auth files, exit code: ${process.exitValue()}")
        }
      }
      catch (e: Exception) {
        LOG.debug(logPrefix() + "Failed to set permissions on remote JMX auth files", e)
      }
    }

    companion object {
      /**
       * A value the user already set always wins; an existing java.rmi.server.hostname, for
       * example, is left untouched.
       */
      private fun addPropertyIfNotSetAlready(vmParametersList: ParametersList, propertyName: String, propertyValue: String) {
        if (vmParametersList.getPropertyValue(propertyName) == null) {
          vmParametersList.addProperty(propertyName, propertyValue)
        }
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(SpringBootJmxSetup::class.java)
    private const val JMX_REGISTRY_PORT = "com.sun.management.jmxremote.port"
    private const val JMX_RMI_SERVER_PORT = "com.sun.management.jmxremote.rmi.port"
    private const val JMX_REMOTE_AUTH = "com.sun.management.jmxremote.authenticate"
    private const val JMX_REMOTE_SSL = "com.sun.management.jmxremote.ssl"
    private const val JMX_REMOTE_PASSWORD_FILE = "com.sun.management.jmxremote.password.file"
    private const val JMX_REMOTE_ACCESS_FILE = "com.sun.management.jmxremote.access.file"
    private const val JMX_RMI_SERVER_HOST = "java.rmi.server.hostname"
    private const val JMX_REGISTRY_HOST = "com.sun.management.jmxremote.host"
    private const val ANY_HOST = "0.0.0.0"
    /**
     * Preferred port passed to NetUtils whenever a free port is needed.
     */
    private const val DEFAULT_JMX_REGISTRY_PORT = 5000
    /**
     * Role name written to both files and used in the published credentials.
     */
    private const val CONTROL_ROLE = "controlRole"
    private const val PASSWORD_FILE_NAME = "jmxremote.password"
    private const val ACCESS_FILE_NAME = "jmxremote.access"
    /**
     * Base of the target-side directory; RemoteSetup appends the absolute hash of the
     * configuration name.
     */
    private const val REMOTE_JMX_AUTH_DIR = "/tmp/ij-jmx-auth"
    /**
     * Whichever of these flags is found first is recorded in the descriptor by both variants.
     */
    private const val NO_PERF_DATA_FLAG = "-XX:-UsePerfData"
    private const val NO_PERF_SHARED_MEM_FLAG = "-XX:+PerfDisableSharedMem"

    /**
     * Broader than hasUserJmxSecurityConfiguration, since a registry port or an RMI hostname alone
     * also counts; only LocalSetup uses it.
     */
    private fun hasUserJmxConfiguration(vmParametersList: ParametersList): Boolean {
      return hasUserJmxSecurityConfiguration(vmParametersList) ||
        vmParametersList.getPropertyValue(JMX_REGISTRY_PORT) != null ||
        vmParametersList.getPropertyValue(JMX_RMI_SERVER_HOST) != null
    }

    /**
     * True if auth, SSL, the password file or the access file is already set; RemoteSetup relies
     * on this check alone.
     */
    private fun hasUserJmxSecurityConfiguration(vmParametersList: ParametersList): Boolean {
      return vmParametersList.getPropertyValue(JMX_REMOTE_AUTH) != null ||
             vmParametersList.getPropertyValue(JMX_REMOTE_SSL) != null ||
             vmParametersList.getPropertyValue(JMX_REMOTE_PASSWORD_FILE) != null ||
             vmParametersList.getPropertyValue(JMX_REMOTE_ACCESS_FILE) != null
    }

    /**
     * Creates password and access files for JMX authentication.
     * Returns the temp directory path.
     */
    private fun createJmxAuthFiles(password: String): Path {
      // A new directory on each call; the caller owns it and must eventually pass it to
      // cleanupTempDir.
      val tempDir = Files.createTempDirectory("ij-jmx-auth-")

      // Create password file on owner-only permissions
      val passwordFile = tempDir.resolve(PASSWORD_FILE_NAME)
      passwordFile.createParentDirectories()
      // One line holding the role and then the password, such as "controlRole <uuid>".
      Files.writeString(passwordFile, "$CONTROL_ROLE $password\n")
      // The JMX agent refuses a password file that others can read, so a failure here throws
      // ExecutionException rather than IOException.
      setFileAccessibleForOwnerOnly(passwordFile)

      // Create access file
      val accessFile = tempDir.resolve(ACCESS_FILE_NAME)
      // Grants the role read and write access.
      Files.writeString(accessFile, "$CONTROL_ROLE readwrite\n")
      setFileAccessibleForOwnerOnly(accessFile)
      return tempDir
    }

    /**
     * Tries POSIX permissions first, then ACLs. Throws ExecutionException when the file system
     * supports neither or when an IOException occurs.
     */
    private fun setFileAccessibleForOwnerOnly(file: Path) {
      try {
        val posixFileAttributeView = Files.getFileAttributeView(file, PosixFileAttributeView::class.java)
        if (posixFileAttributeView != null) {
          // Equivalent to mode 600.
          posixFileAttributeView.setPermissions(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
        }
        else {
          val aclFileAttributeView = Files.getFileAttributeView(file, AclFileAttributeView::class.java)
          if (aclFileAttributeView != null) {
            val owner = aclFileAttributeView.owner
            val aclEntry = AclEntry.newBuilder()
              .setType(AclEntryType.ALLOW)
              .setPrincipal(owner)
              .setPermissions(
                AclEntryPermission.READ_DATA,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.APPEND_DATA,
                AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.DELETE,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.WRITE_ACL,
                AclEntryPermission.SYNCHRONIZE
              )
              .build()

            // Replacing the whole ACL with this one entry drops every other entry, leaving only
            // the owner with access.
            aclFileAttributeView.acl = listOf(aclEntry)
          }
          else {
            throw ExecutionException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.jmx.unable.to.set.permissions.for.file", file))
          }
        }
      }
      catch (e: IOException) {
        throw ExecutionException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.jmx.cannot.set.permissions.for.file", file), e)
      }
    }

    /**
     * Deletes the directory's direct children one by one, logging each failure, then deletes the
     * directory itself. It never throws, and errors are only logged at debug level.
     */
    internal fun cleanupTempDir(tempDir: Path) {
      try {
        // Delete all files in the temp directory
        Files.list(tempDir).use { stream ->
          stream.forEach { file ->
            try {
              Files.deleteIfExists(file)
            } catch (e: IOException) {
              LOG.debug("Failed to delete JMX auth file: $file", e)
            }
          }
        }
        // Fails, and is only logged, if any child could not be removed.
        Files.deleteIfExists(tempDir)
      } catch (e: IOException) {
        LOG.debug("Failed to cleanup JMX auth temp dir: $tempDir", e)
      }
    }
  }
}
