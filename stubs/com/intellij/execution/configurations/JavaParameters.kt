// Stand-in for the host IDE's Java launch parameters and their command line.
package com.intellij.execution.configurations

class ParametersList {
  private val parameters = ArrayList<String>()

  val list: List<String> get() = parameters

  fun add(parameter: String) { parameters += parameter }
  fun addParametersString(parameters: String?) {
    // Splits on whitespace only, so a quoted argument with spaces becomes several parameters; the
    // platform's ParametersList keeps quoted text together.
    parameters?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }?.forEach { add(it) }
  }
  fun hasParameter(parameter: String): Boolean = parameter in parameters
  fun getPropertyValue(name: String): String? = parameters.lastOrNull { it == "-D$name" || it.startsWith("-D$name=") }
    ?.let { it.substringAfter('=', "") }
  fun addProperty(name: String, value: String) { add("-D$name=$value") }
  fun addProperty(name: String) { add("-D$name") }
}

class JavaParameters {
  val vmParametersList = ParametersList()
  var jdkPath: String? = null
  var mainClass: String? = null
  val classPath = ArrayList<String>()

  fun toCommandLine(): List<String> {
    val javaExe = jdkPath?.let { "$it/bin/java" } ?: (System.getProperty("java.home") + "/bin/java")
    return listOf(javaExe) + vmParametersList.list + listOf("-cp", classPath.joinToString(java.io.File.pathSeparator), mainClass!!)
  }
}

open class RuntimeConfigurationException(message: String?) : Exception(message) {
  companion object {
    @JvmStatic fun validate(component: javax.swing.JComponent?, check: ThrowableRunnable): com.intellij.openapi.ui.ValidationInfo =
      try {
        check.run()
        com.intellij.openapi.ui.ValidationInfo("", component)
      }
      catch (e: RuntimeConfigurationException) {
        com.intellij.openapi.ui.ValidationInfo(e.message ?: "", component)
      }
  }

  fun interface ThrowableRunnable {
    @Throws(RuntimeConfigurationException::class)
    fun run()
  }
}

class RuntimeConfigurationError(message: String?) : RuntimeConfigurationException(message)
