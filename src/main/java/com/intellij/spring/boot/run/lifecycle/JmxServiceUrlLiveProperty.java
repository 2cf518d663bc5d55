/*
 * Finds the JMX service URL of a launched Spring Boot application. It attaches to the
 * application's JVM through the Attach API and reads the local connector address from the agent
 * properties. Attach is by OS pid when the handler wraps a local process; otherwise it scans
 * running VMs for the main class and a matching process UID system property. When attaching or
 * reading fails, it falls back to a URL built from a configured JMX remote port. Only when no port
 * is set does it throw a LifecycleException with diagnostics and optional run-configuration fixes.
 */
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.debugger.impl.attach.JavaDebuggerAttachUtil;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.remote.RemoteProcess;
import com.intellij.spring.boot.run.RunConfigurationExtender;
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration;
import com.intellij.spring.boot.run.SpringBootConfigurationDescriptor;
import com.intellij.spring.boot.run.SpringBootJmxConfiguration;
import com.intellij.spring.boot.run.SpringBootJmxSetupKt;
import com.intellij.spring.boot.run.SpringBootRunBundle;
import com.intellij.spring.boot.run.lifecycle.configuration.SpringBootRunConfigurationExtender;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.net.NetUtils;
import com.intellij.util.system.OS;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * The result is produced by doCompute; the other methods are helpers it calls for attaching, port
 * fallback, diagnostics and fixes.
 */
class JmxServiceUrlLiveProperty extends AsyncLiveProperty<String> {

  private static final Logger LOG = Logger.getInstance(JmxServiceUrlLiveProperty.class);
  /**
   * The attached VM's agent properties are read under this key; a missing or empty value means no
   * local JMX agent is running there, and the port fallback is tried instead.
   */
  private static final String JMX_CONNECTION_ADDRESS_PROPERTY = "com.sun.management.jmxremote.localConnectorAddress";
  private static final String LOCAL_JMX_CONNECTOR_URL = "service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi";
  private final ProcessHandler myProcessHandler;
  private final SpringBootApplicationRunConfiguration myConfiguration;
  /**
   * Holds the run configuration name in brackets, prepended to every debug message so that log
   * lines from several running applications can be told apart.
   */
  private final String myLogPrefix;

  JmxServiceUrlLiveProperty(
    LifecycleErrorHandler errorHandler,
    Disposable parent,
    ProcessHandler processHandler,
    SpringBootApplicationRunConfiguration configuration
  ) {
    super(errorHandler, parent, "");
    myProcessHandler = processHandler;
    myConfiguration = configuration;
    myLogPrefix = "[" + configuration.getName() + "] ";
  }

  /**
   * Works in two guarded phases: attach, then read the connector address. Each failure path tries
   * the port fallback before throwing, and the attached VM is detached in the finally block
   * whatever the outcome.
   */
  @Override
  protected String doCompute() throws LifecycleException {
    VirtualMachine vm;
    try {
      vm = attachVirtualMachine();
      // A null VM means attaching was impossible (remote process, no pid, no UID or no matching
      // VM). It is turned into AttachNotSupportedException so the same catch gives it the port
      // fallback and the perf-data diagnostics.
      if (vm == null) throw new AttachNotSupportedException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.process.not.found"));
    }
    catch (IOException | AttachNotSupportedException e) {
      LOG.debug(myLogPrefix + "VM attach not supported: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      // Port fallback comes before any error, so a configured JMX port makes attach failures
      // invisible to the caller.
      String fromPort = getConnectionUrlByPort();
      if (fromPort != null) return fromPort;
      Pair<@Nullable String, SpringBootRunConfigurationFix> diagnostics = getDiagnostics(e);
      String diagnosticMessage = diagnostics == null ? null : diagnostics.first;
      List<SpringBootRunConfigurationFix> fixes = new ArrayList<>();
      if (diagnostics != null) ContainerUtil.addIfNotNull(fixes, diagnostics.second);
      ContainerUtil.addIfNotNull(fixes, getAuthFix());
      // The outer exception has no message and wraps an inner one that carries the diagnostic
      // text, the original cause and the fixes; an empty fix list is replaced with the shared
      // empty list.
      throw new LifecycleException(null, new LifecycleException(diagnosticMessage, e, fixes.isEmpty() ? Collections.emptyList() : fixes));
    }
    catch (ProcessCanceledException e) {
      // Cancellation is rethrown untouched so that it is not reported as a lifecycle error by the
      // catch-all below.
      throw e;
    }
    catch (Throwable e) {
      LOG.debug(myLogPrefix + "VM attach not failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      String fromPort = getConnectionUrlByPort();
      if (fromPort != null) return fromPort;
      Throwable cause = e.getCause();
      // A cause that is not an Exception, such as an Error raised inside the attach call, gets the
      // wrapped form with an empty outer message; ordinary causes get a single exception with the
      // message.
      if (cause != null && !(cause instanceof Exception)) {
        throw new LifecycleException(null, new LifecycleException(
          SpringBootRunBundle.message("spring.boot.application.endpoints.error.failed.to.retrieve.jmx.service.url"),
          e,
          ContainerUtil.createMaybeSingletonList(getAuthFix()))
        );
      }
      throw new LifecycleException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.failed.to.retrieve.jmx.service.url"),
                                   e,
                                   ContainerUtil.createMaybeSingletonList(getAuthFix()));
    }
    // vm is non-null here, because every catch above either returns or throws.
    try {
      String address = vm.getAgentProperties().getProperty(JMX_CONNECTION_ADDRESS_PROPERTY);
      if (StringUtil.isEmpty(address)) {
        LOG.debug(myLogPrefix + "Local connector address not available");
        String fromPort = getConnectionUrlByPort();
        if (fromPort != null) return fromPort;
        // Same nested shape as the attach failure: an outer exception with no message around one
        // that states the JMX agent is not loaded.
        throw new LifecycleException(null, new LifecycleException(
          SpringBootRunBundle.message("spring.boot.application.endpoints.error.jmx.agent.not.loaded"),
          new LifecycleException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.jmx.agent.not.loaded"), null)
        ));
      }
      LOG.debug(myLogPrefix + "JMX service URL obtained via local connector address");
      return address;
    }
    catch (LifecycleException e) {
      // Rethrown as is so the generic catch below does not wrap it again or retry the port
      // fallback a second time.
      throw e;
    }
    catch (Throwable e) {
      LOG.debug(myLogPrefix + "Failed to read agent properties: " + e.getMessage());
      String fromPort = getConnectionUrlByPort();
      if (fromPort != null) return fromPort;
      throw new LifecycleException(SpringBootRunBundle.message("spring.boot.application.endpoints.error.failed.to.retrieve.jmx.service.url"), e);
    }
    finally {
      // Runs on every exit from the try, including the port-fallback return and thrown errors, so
      // the attach connection is never left open by this method.
      detachQuietly(vm);
    }
  }

  /**
   * Returns null for anything but AttachNotSupportedException; for that type it always returns a
   * message, in this order of priority: a flag that disables perf data (with a fix to remove it),
   * a perf-data file problem, then a generic attach-not-supported text.
   */
  private Pair<@Nullable String, SpringBootRunConfigurationFix> getDiagnostics(Exception e) {
    if (e instanceof AttachNotSupportedException) {
      SpringBootConfigurationDescriptor descriptor = myProcessHandler.getUserData(SpringBootJmxSetupKt.CONFIGURATION_DESCRIPTOR);
      String noPerfDataFlag = descriptor == null ? null : descriptor.getNoPerfDataFlag();
      if (noPerfDataFlag != null) {
        String message = SpringBootRunBundle.message("spring.boot.application.endpoints.error.no.perf.data", noPerfDataFlag);
        SpringBootRunConfigurationFix fix =
          new SpringBootRunConfigurationFix(SpringBootRunBundle.message("spring.boot.application.endpoints.remove.flag.fix", noPerfDataFlag)) {
            @Override
            public void apply() {
              String vmOptions = myConfiguration.getVMParameters();
              if (vmOptions != null) {
                // Removes the first occurrence of the flag plus one adjacent space, preferring the
                // space after it; for "-A -F -B" with flag "-F", idx 3 and end 5 become end 6,
                // leaving "-A -B"; for "-A -F" the leading space is taken, leaving "-A".
                int idx = vmOptions.indexOf(noPerfDataFlag);
                if (idx >= 0) {
                  int end = idx + noPerfDataFlag.length();
                  if (end < vmOptions.length() && vmOptions.charAt(end) == ' ') {
                    end++;
                  } else if (idx > 0 && vmOptions.charAt(idx - 1) == ' ') {
                    idx--;
                  }
                  myConfiguration.setVMParameters(vmOptions.substring(0, idx) + vmOptions.substring(end));
                }
              }
              // The change is fired even when the flag was not found or there were no VM options.
              myConfiguration.fireRunConfigurationChanged();
            }
          };
        return Pair.create(message, fix);
      }
      String perfDataDiagnostic = diagnosePerfDataIssue();
      if (perfDataDiagnostic != null) return Pair.create(perfDataDiagnostic, null);
      return Pair.create(SpringBootRunBundle.message("spring.boot.application.endpoints.error.attach.not.supported"), null);
    }
    return null;
  }

  /**
   * HotSpot publishes each JVM's perf data as tmpdir/hsperfdata_user/pid, and local attach by pid
   * depends on that file. This checks the file using the IDE process's own tmpdir and user name,
   * and returns null when the file is readable, the process is not local, or the check fails.
   */
  private @Nullable String diagnosePerfDataIssue() {
    if (!(myProcessHandler instanceof BaseProcessHandler baseProcessHandler)) return null;
    Process process = baseProcessHandler.getProcess();
    if (process instanceof RemoteProcess) return null;
    long pid;
    try {
      pid = OSProcessUtil.getProcessID(process);
    }
    catch (IllegalStateException e) {
      return null;
    }
    try {
      Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"));
      String userName = System.getProperty("user.name");
      Path expectedDir = tmpDir.resolve("hsperfdata_" + userName);
      Path perfDataFile = expectedDir.resolve(String.valueOf(pid));
      if (Files.exists(perfDataFile)) {
        if (!Files.isReadable(perfDataFile)) {
          return SpringBootRunBundle.message("spring.boot.application.endpoints.error.perf.data.not.readable", perfDataFile);
        }
        return null;
      }
      // On Windows a directory whose name matches the expected one only when case is ignored is
      // reported as a user name case mismatch, not as a missing file.
      if (OS.CURRENT == OS.Windows && Files.isDirectory(tmpDir)) {
        String expectedDirName = expectedDir.getFileName().toString();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpDir, "hsperfdata_*")) {
          for (Path dir : stream) {
            String dirName = dir.getFileName().toString();
            if (!dirName.equals(expectedDirName) && dirName.equalsIgnoreCase(expectedDirName)) {
              return SpringBootRunBundle.message("spring.boot.application.endpoints.error.perf.data.username.case.mismatch",
                                                 expectedDirName, dirName);
            }
          }
        }
      }
      // Reached when the file is absent and no case-mismatched directory was found.
      return SpringBootRunBundle.message("spring.boot.application.endpoints.error.perf.data.file.not.found", perfDataFile);
    }
    catch (Exception e) {
      LOG.debug(myLogPrefix + "Failed to diagnose perf data issue", e);
      return null;
    }
  }

  /**
   * Returns null when no JMX configuration is attached to the process handler or its port is null,
   * zero or negative.
   */
  private @Nullable String getConnectionUrlByPort() {
    SpringBootJmxConfiguration jmxConfiguration = myProcessHandler.getUserData(SpringBootJmxSetupKt.JMX_CONFIGURATION);
    Integer jmxPort = jmxConfiguration == null ? null : jmxConfiguration.getPort();
    if (jmxPort != null && jmxPort > 0) {
      String url = String.format(LOCAL_JMX_CONNECTOR_URL, NetUtils.getLocalHostString(), jmxPort);
      LOG.debug(myLogPrefix + "Using JMX remote port fallback URL: " + url);
      return url;
    }
    LOG.debug(myLogPrefix + "JMX remote port not configured");
    return null;
  }

  /**
   * Offers a fix that turns on JMX authentication only when the descriptor does not mark the JMX
   * setup as custom, the extender is the Spring Boot one, and authentication is still off.
   */
  private @Nullable SpringBootRunConfigurationFix getAuthFix() {
    SpringBootConfigurationDescriptor descriptor = myProcessHandler.getUserData(SpringBootJmxSetupKt.CONFIGURATION_DESCRIPTOR);
    Boolean hasCustomJmxConfiguration = descriptor == null ? null : descriptor.getHasCustomJmxConfiguration();
    if (hasCustomJmxConfiguration == Boolean.TRUE) return null;
    RunConfigurationExtender extender = myConfiguration.getExtender();
    if (extender instanceof SpringBootRunConfigurationExtender bootExtender) {
      if (bootExtender.isEnableJmxAuth()) return null;
      return new SpringBootRunConfigurationFix(SpringBootRunBundle.message("spring.boot.application.endpoints.enable.jmx.secured.fix")) {
        @Override
        public void apply() {
          bootExtender.setEnableJmxAuth(true);
          myConfiguration.fireRunConfigurationChanged();
        }
      };
    }
    return null;
  }

  /**
   * A BaseProcessHandler gives direct access to the process and its pid; any other handler must
   * rely on the process UID stored in user data and a search of local VMs.
   */
  private @Nullable VirtualMachine attachVirtualMachine() throws IOException, AttachNotSupportedException {
    if (myProcessHandler instanceof BaseProcessHandler baseProcessHandler) {
      LOG.debug(myLogPrefix + "Attaching to VM by process");
      return attachByProcess(baseProcessHandler.getProcess());
    }
    String processUID = myProcessHandler.getUserData(SpringBootApplicationLifecycleManagerImpl.PROCESS_UID);
    if (processUID == null) {
      LOG.debug(myLogPrefix + "Cannot attach to VM: no process handler and no process UID");
      return null;
    }
    // The main class name comes from a non-blocking read action in smart mode that is cancelled
    // when this property is disposed; if the PsiClass does not resolve, the configured Spring Boot
    // main class string is used.
    String className = ReadAction.nonBlocking(() -> {
        PsiClass mainClass = myConfiguration.getMainClass();
        return mainClass == null ? myConfiguration.getSpringBootMainClass() : mainClass.getQualifiedName();
      })
      .expireWith(this)
      .inSmartMode(myConfiguration.getProject())
      .executeSynchronously();
    LOG.debug(myLogPrefix + "Attaching to VM by env, class: " + className + ", processUID: " + processUID);
    return attachByEnv(className, processUID);
  }

  private @Nullable VirtualMachine attachByProcess(Process process) throws IOException, AttachNotSupportedException {
    if (process instanceof RemoteProcess) {
      LOG.debug(myLogPrefix + "Cannot attach to remote process");
      return null;
    }
    String pid;
    try {
      pid = String.valueOf(OSProcessUtil.getProcessID(process));
    }
    catch (IllegalStateException e) {
      LOG.debug(myLogPrefix + "Cannot get process ID", e);
      return null;
    }
    LOG.debug(myLogPrefix + "Attaching to VM with PID: " + pid);
    return JavaDebuggerAttachUtil.attachVirtualMachine(pid);
  }

  private @Nullable VirtualMachine attachByEnv(String className, String processUID) {
    // A VM's display name starts with its main class followed by its arguments, so
    // "com.example.App --debug" yields "com.example.App"; with no space, substringBefore gives
    // null and the whole name is compared.
    List<VirtualMachineDescriptor> descriptors = ContainerUtil.filter(VirtualMachine.list(), virtualMachineDescriptor -> {
      String displayName = virtualMachineDescriptor.displayName();
      if (displayName == null) return false;
      String descriptorClassName = StringUtil.substringBefore(displayName, " ");
      if (descriptorClassName == null) descriptorClassName = displayName;
      return className.equals(descriptorClassName);
    });
    LOG.debug(myLogPrefix + "Found " + descriptors.size() + " VM candidates matching class " + className);
    for (VirtualMachineDescriptor descriptor: descriptors) {
      VirtualMachine vm = null;
      try {
        vm = JavaDebuggerAttachUtil.attachVirtualMachine(descriptor.id());
        Properties properties = vm.getSystemProperties();
        String value = properties.getProperty("ij.spring.boot.application.process");
        // Several VMs may run the same main class. Only the one whose
        // "ij.spring.boot.application.process" system property equals the UID is returned; the
        // others are detached.
        if (!processUID.equals(value)) {
          detachQuietly(vm);
          continue;
        }
        LOG.debug(myLogPrefix + "Found matching VM: " + descriptor.id());
        return vm;
      }
      catch (IOException | AttachNotSupportedException e) {
        // A candidate that cannot be attached, or whose properties cannot be read, is detached if
        // needed and skipped, and the search goes on with the next one.
        LOG.debug(myLogPrefix + "Failed to attach to VM candidate " + descriptor.id() + ": " + e.getMessage());
        if (vm != null) detachQuietly(vm);
      }
    }
    LOG.debug(myLogPrefix + "No matching VM found for processUID: " + processUID);
    return null;
  }

  /**
   * Detach errors are swallowed so that they cannot hide the result or exception of the caller
   * that is cleaning up.
   */
  private static void detachQuietly(VirtualMachine vm) {
    try {
      vm.detach();
    }
    catch (IOException ignored) {
    }
  }
}
