// Stand-in for the host IDE's project and its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

/**
 * This is a class here, whereas the platform's Project is an interface.
 */
class Project(val name: String) : Disposable {
  val modules = ArrayList<Module>()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun isDisposed(): Boolean = Disposer.isDisposed(this)

  fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    val implementation = PluginDescriptor.projectServiceImplementation(serviceClass.name)
    Class.forName(implementation).getConstructor(Project::class.java).newInstance(this)
  })

  override fun dispose() {
    services.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
  }
}
