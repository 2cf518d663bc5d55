// Stand-in for the host IDE's plug-in loader (reads META-INF/plugin.xml).
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The platform's PluginDescriptor is an interface that describes one loaded plug-in; this object
 * instead parses the plugin.xml found on its own class loader.
 */
object PluginDescriptor {
  val root: Element by lazy {
    val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("no META-INF/plugin.xml")
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }

  fun elements(tag: String): List<Element> = root.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

  /** The plug-in's implementation of a service; a host's service is its own class. */
  fun projectServiceImplementation(serviceInterface: String): String =
    elements("projectService").firstOrNull { it.getAttribute("serviceInterface") == serviceInterface }?.getAttribute("serviceImplementation") ?: serviceInterface

  fun listeners(topic: String): List<String> = elements("listener").filter { it.getAttribute("topic") == topic }.map { it.getAttribute("class") }

  fun extensions(pointName: String): List<String> = elements("extensions").flatMap { extensions ->
    val namespace = extensions.getAttribute("defaultExtensionNs")
    val children = extensions.childNodes
    (0 until children.length).mapNotNull { children.item(it) as? Element }
      .filter { "$namespace.${it.tagName}" == pointName }.map { it.getAttribute("implementation") }
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  private val registered = java.util.concurrent.CopyOnWriteArrayList<T>()
  private val declared: List<T> by lazy {
    @Suppress("UNCHECKED_CAST")
    PluginDescriptor.extensions(name).map { Class.forName(it).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T }
  }

  val extensionList: List<T> get() = declared + registered

  fun registerExtension(extension: T, parentDisposable: Disposable) {
    registered += extension
    Disposer.register(parentDisposable, object : Disposable { override fun dispose() { registered -= extension } })
  }

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
