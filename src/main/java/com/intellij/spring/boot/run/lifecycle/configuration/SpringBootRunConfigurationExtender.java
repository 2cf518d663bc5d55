/*
 * Adds Spring Boot runtime support to the launch of a run configuration. Before start it prepares
 * the JMX setup and the VM properties, then lets that setup react to the created target
 * environment. Once the process exists, it ties the handler to the lifecycle manager and adds
 * endpoint tabs. handleCreatedEnvironment and attachToProcess need updateJavaParameters to have
 * run first, because they use the JMX setup it creates. The JMX agent switch governs the extra VM
 * properties, lifecycle tracking and endpoint tabs together; the two update policies are only
 * stored and validated here.
 */
package com.intellij.spring.boot.run.lifecycle.configuration;

import com.intellij.diagnostic.logging.AdditionalTabComponentManager;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest;
import com.intellij.spring.boot.run.RunConfigurationExtender;
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration;
import com.intellij.spring.boot.run.SpringBootJmxSetup;
import com.intellij.spring.boot.run.SpringBootRunBundle;
import com.intellij.spring.boot.run.lifecycle.Endpoint;
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager;
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManagerImpl;
import com.intellij.spring.boot.run.lifecycle.tabs.EndpointTab;
import com.intellij.spring.boot.run.lifecycle.tabs.SpringBootApplicationEndpointsTab;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;
import com.intellij.util.ui.UIUtil;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBootRunConfigurationExtender implements RunConfigurationExtender {
  /**
   * Name of the VM system property that carries the per-launch process id into the launched JVM.
   */
  private static final String PROCESS_UID_PROPERTY = "ij.spring.boot.application.process";

  public final SpringBootApplicationRunConfiguration myConfiguration;
  /**
   * On by default. When off, no JMX properties are added, the process is not tracked and no
   * endpoint tabs are made.
   */
  private boolean myEnableJmxAgent = true;
  private boolean myEnableJmxAuth;
  private @Nullable SpringBootApplicationUpdatePolicy myUpdateActionUpdatePolicy;
  private @Nullable SpringBootApplicationUpdatePolicy myFrameDeactivationUpdatePolicy;
  private SpringBootJmxSetup myJmxSetup;
  /**
   * Regenerated on each updateJavaParameters call and copied onto the handler in attachToProcess,
   * so for one launch the JVM property and the handler's user data hold the same value.
   */
  private String myProcessUID;

  public SpringBootRunConfigurationExtender(@NotNull SpringBootApplicationRunConfiguration configuration) {
    myConfiguration = configuration;
    // The configuration is given this extender as soon as the extender is built.
    configuration.setExtender(this);
  }

  public boolean isEnableJmxAgent() {
    return myEnableJmxAgent;
  }

  public void setEnableJmxAgent(boolean enableJmxAgent) {
    myEnableJmxAgent = enableJmxAgent;
  }

  public boolean isEnableJmxAuth() {
    return myEnableJmxAuth;
  }

  public void setEnableJmxAuth(boolean enableJmxAuth) {
    myEnableJmxAuth = enableJmxAuth;
  }

  public @Nullable SpringBootApplicationUpdatePolicy getUpdateActionUpdatePolicy() {
    return myUpdateActionUpdatePolicy;
  }

  public void setUpdateActionUpdatePolicy(@Nullable SpringBootApplicationUpdatePolicy policy) {
    myUpdateActionUpdatePolicy = policy;
  }

  public @Nullable SpringBootApplicationUpdatePolicy getFrameDeactivationUpdatePolicy() {
    return myFrameDeactivationUpdatePolicy;
  }

  public void setFrameDeactivationUpdatePolicy(@Nullable SpringBootApplicationUpdatePolicy policy) {
    myFrameDeactivationUpdatePolicy = policy;
  }

  public void checkUpdateActionUpdatePolicy() throws RuntimeConfigurationException {
    checkPolicy(myUpdateActionUpdatePolicy, false);
  }

  public void checkFrameDeactivationUpdatePolicy() throws RuntimeConfigurationException {
    checkPolicy(myFrameDeactivationUpdatePolicy, true);
  }

  /**
   * A null policy always passes. A set policy must be among those available for its trigger, where
   * true asks for the frame-deactivation list; otherwise the error names the policy without its
   * mnemonic marker.
   */
  private static void checkPolicy(@Nullable SpringBootApplicationUpdatePolicy policy, boolean onFrameDeactivation)
    throws RuntimeConfigurationException {
    if (policy != null && !SpringBootApplicationUpdatePolicy.getAvailablePolicies(onFrameDeactivation).contains(policy)) {
      throw new RuntimeConfigurationError(
        SpringBootRunBundle.message("spring.boot.application.run.configuration.update.policy.not.available",
                                    UIUtil.removeMnemonic(policy.getName())));
    }
  }

  @Override
  public void updateJavaParameters(@NotNull SpringBootApplicationRunConfiguration configuration,
                                   @NotNull JavaParameters params,
                                   @NotNull TargetEnvironmentRequest targetRequest) {
    // A local target gets LocalSetup and any other target gets RemoteSetup, both built with the
    // auth switch and the configuration name.
    myJmxSetup = targetRequest instanceof LocalTargetEnvironmentRequest
                 ? new SpringBootJmxSetup.LocalSetup(myEnableJmxAuth, configuration.getName())
                 : new SpringBootJmxSetup.RemoteSetup(myEnableJmxAuth, configuration.getName());
    myJmxSetup.setupJmxParameters(params, targetRequest);
    ParametersList vmParameters = params.getVmParametersList();
    if (myEnableJmxAgent) {
      // the local management agent, and the admin and actuator endpoint MBeans that the endpoints read
      vmParameters.addProperty("com.sun.management.jmxremote");
      vmParameters.addProperty("spring.jmx.enabled", "true");
      vmParameters.addProperty("spring.application.admin.enabled", "true");
      vmParameters.addProperty("management.endpoints.jmx.exposure.include", "*");
    }
    // A fresh random UUID per launch, so two runs of the same configuration carry different ids.
    myProcessUID = UUID.randomUUID().toString();
    vmParameters.addProperty(PROCESS_UID_PROPERTY, myProcessUID);
  }

  @Override
  public void handleCreatedEnvironment(@NotNull TargetEnvironment environment) {
    myJmxSetup.handleCreatedEnvironment(environment);
  }

  @Override
  public void attachToProcess(@NotNull SpringBootApplicationRunConfiguration configuration, @NotNull ProcessHandler handler) {
    myJmxSetup.setupProcessHandler(handler);
    // The id is stored on the handler even with the agent off; only the lifecycle tracking depends
    // on the switch.
    handler.putUserData(SpringBootApplicationLifecycleManagerImpl.PROCESS_UID, myProcessUID);
    if (myEnableJmxAgent) {
      // The cast relies on the project's manager service being the Impl, since processStarted is
      // not part of the abstract API.
      SpringBootApplicationLifecycleManager manager = SpringBootApplicationLifecycleManager.getInstance(configuration.getProject());
      ((SpringBootApplicationLifecycleManagerImpl)manager).processStarted(handler, configuration);
    }
  }

  @Override
  public void createAdditionalTabComponents(@NotNull SpringBootApplicationRunConfiguration configuration,
                                            @NotNull AdditionalTabComponentManager manager,
                                            @NotNull ProcessHandler handler) {
    if (!myEnableJmxAgent) return;
    // Adds one tab per registered endpoint extension that creates one, keyed by the endpoint's id;
    // an endpoint that returns null gets no tab.
    for (Endpoint<?> endpoint : Endpoint.EP_NAME.getExtensionList()) {
      EndpointTab<?> tab = endpoint.createEndpointTab(configuration, handler);
      if (tab != null) {
        manager.addAdditionalTabComponent(new SpringBootApplicationEndpointsTab(tab), endpoint.getId());
      }
    }
  }

  public @NotNull SpringBootRunConfigurationFragmentedEditorEx createEditor() {
    return new SpringBootRunConfigurationFragmentedEditorEx(this);
  }
}
