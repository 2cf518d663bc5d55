// Stand-in for the host IDE's action system and its registry.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginDescriptor
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

class DataKey<T>(val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String) = DataKey<T>(name)
  }
}

object CommonDataKeys {
  @JvmField val NAVIGATABLE = DataKey<com.intellij.pom.Navigatable>("Navigatable")
  @JvmField val MODULE = DataKey<com.intellij.openapi.module.Module>("Module")
}

class DataSink {
  val data = HashMap<DataKey<*>, Any?>()
  operator fun <T> set(key: DataKey<T>, value: T?) { data.putIfAbsent(key, value) }
}

fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)

  companion object {
    @JvmStatic fun wrapComponent(component: JComponent, provider: UiDataProvider): JComponent =
      object : JPanel(java.awt.BorderLayout()), UiDataProvider by provider {}.apply { add(component) }
  }
}

class AnActionEvent(val presentation: Presentation, private val data: Map<DataKey<*>, Any?>, val place: String) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data[key] as T?

  companion object {
    @JvmStatic fun createFromComponent(component: Component?, place: String, presentation: Presentation = Presentation()): AnActionEvent {
      val sink = DataSink()
      var c = component
      while (c != null) {
        (c as? UiDataProvider)?.uiDataSnapshot(sink)
        c = c.parent
      }
      return AnActionEvent(presentation, sink.data, place)
    }
  }
}

enum class ActionUpdateThread { EDT, BGT }

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation().also { it.text = text }
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  private val children = actions.toMutableList()
  fun add(action: AnAction) { children += action }
  fun addAll(actions: List<AnAction>) { children += actions }
  fun addSeparator() { children += Separator() }
  override fun getChildren(e: AnActionEvent?) = children.toTypedArray()
}

object ActionPlaces {
  const val POPUP = "popup"
}

class ActionManager {
  private val actions = HashMap<String, AnAction>()

  init {
    val bundle = PluginDescriptor.elements("resource-bundle").firstOrNull()?.let { java.util.ResourceBundle.getBundle(it.textContent.trim()) }
    PluginDescriptor.elements("action").forEach {
      actions[it.getAttribute("id")] = (Class.forName(it.getAttribute("class")).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as AnAction)
        .apply { templatePresentation.text = it.getAttribute("text").ifEmpty { bundle?.getString("action.${it.getAttribute("id")}.text") } }
    }
    // Only reference children are added, into a plain DefaultActionGroup; the platform also adds
    // separators and actions declared inside the group, and honours its class attribute.
    PluginDescriptor.elements("group").forEach { group ->
      actions[group.getAttribute("id")] = DefaultActionGroup().also { result ->
        val refs = group.getElementsByTagName("reference")
        (0 until refs.length).forEach { i -> actions[(refs.item(i) as org.w3c.dom.Element).getAttribute("ref")]?.let { result.add(it) } }
      }
    }
  }

  fun getAction(id: String): AnAction? = actions[id]
  fun registerAction(id: String, action: AnAction) { actions[id] = action }

  companion object {
    private val holder by lazy { ActionManager() }
    @JvmStatic fun getInstance() = holder
  }
}
