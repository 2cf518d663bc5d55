/*
 * Turns the configuration's settings into Java parameters and starts the app as a process handler,
 * on the named execution target or locally. When an extender is set, it adjusts the parameters,
 * sees the prepared environment and attaches to the handler, in that order.
 */
package com.intellij.spring.boot.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.TargetEnvironmentConfigurations
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import java.io.IOException

class SpringBootApplicationRunConfiguration(project: Project, name: String) : SpringBootApplicationRunConfigurationBase(project, name) {
  var extender: RunConfigurationExtender? = null

  fun getMainClass(): PsiClass? = JavaPsiFacade.findClass(springBootMainClass)

  @Throws(ExecutionException::class)
  fun createJavaParameters(): JavaParameters {
    val params = JavaParameters()
    // The main class is checked before the module, so a configuration missing both reports the
    // main class.
    params.mainClass = springBootMainClass ?: throw ExecutionException(SpringBootRunBundle.message("spring.boot.application.run.configuration.no.main.class"))
    params.classPath += module?.classPath ?: throw ExecutionException(SpringBootRunBundle.message("spring.boot.application.run.configuration.no.module"))
    // The alternative JRE path is used only while the flag is on; a path set with the flag off is
    // kept but ignored.
    if (isAlternativeJrePathEnabled) params.jdkPath = alternativeJrePath
    val vmParameters = params.vmParametersList
    vmParameters.addParametersString(getVMParameters())
    // Null or blank profiles add nothing; "dev,local" becomes the spring.profiles.active property
    // with that value.
    activeProfiles?.takeIf { it.isNotBlank() }?.let { vmParameters.addProperty("spring.profiles.active", it) }
    // Only enabled rows become properties, in table order.
    additionalParameters.filter { it.isEnabled }.forEach { vmParameters.addProperty(it.name, it.value) }
    return params
  }

  @Throws(ExecutionException::class)
  fun execute(): ProcessHandler {
    val params = createJavaParameters()
    // With no target name the app runs locally; a name with no effective configuration fails, with
    // the name in the message.
    val request = defaultTargetName?.let {
      val target = TargetEnvironmentConfigurations.getEffectiveConfiguration(it, project)
                   ?: throw ExecutionException(SpringBootRunBundle.message("spring.boot.application.run.configuration.no.target", it))
      target.createEnvironmentRequest(project)
    } ?: LocalTargetEnvironmentRequest()
    extender?.updateJavaParameters(this, params, request)
    val environment = request.prepareEnvironment(TargetProgressIndicator.EMPTY)
    extender?.handleCreatedEnvironment(environment)
    val command = params.toCommandLine()
    val process = try {
      environment.createProcess(TargetedCommandLine(command))
    }
    catch (e: IOException) {
      // An IOException from process creation is rethrown as an ExecutionException that keeps its
      // message and cause.
      throw ExecutionException(e.message, e)
    }
    // The command line, joined with spaces, is stored with the handler as its text.
    val handler = OSProcessHandler(process, command.joinToString(" "))
    extender?.attachToProcess(this, handler)
    return handler
  }
}
