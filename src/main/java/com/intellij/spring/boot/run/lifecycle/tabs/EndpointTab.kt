/*
 * Base for the tab of one endpoint in a run console. It subscribes to that endpoint's data on an
 * application info. On each change, and always on the event dispatch thread, it shows either the
 * subclass's component or a message by switching between two cards. A tab is bound with
 * initPropertyListeners and unbound with infoRemoved or dispose, and checkAvailability can switch
 * data updates off.
 */
package com.intellij.spring.boot.run.lifecycle.tabs

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.run.SpringBootApplicationRunConfigurationBase
import com.intellij.spring.boot.run.SpringBootRunBundle
import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.LiveProperty
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationInfo
import com.intellij.spring.boot.starters.SpringBootStarterManager
import com.intellij.ui.StatusText
import java.awt.CardLayout
import java.util.function.Consumer
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

abstract class EndpointTab<T>(val endpoint: Endpoint<T>,
                              val runConfiguration: SpringBootApplicationRunConfigurationBase,
                              val processHandler: ProcessHandler) : Disposable {
  abstract val title: String

  abstract val icon: Icon

  abstract val endpointComponent: JComponent

  protected abstract fun doUpdateComponent(value: T?)

  open fun getToolbarActions(): List<AnAction> = emptyList()

  /**
   * Volatile because actions read the last shown value off the event dispatch thread, while it is
   * written only on that thread.
   */
  @Volatile
  var value: T? = null
    private set

  val statusText = StatusText()
  /** False while the module lacks what the endpoint needs: the tab's hint then stays over any endpoint data. */
  @Volatile
  private var available = true
  private var info: SpringBootApplicationInfo? = null
  private val cards = CardLayout()

  /**
   * Built lazily, so endpointComponent, which subclasses set in their own initializers, is read
   * only after the tab is fully constructed.
   */
  private val rootComponent: JComponent by lazy {
    val panel = object : JPanel(cards), UiDataProvider {
      // Lets actions in this panel find the tab through ENDPOINT_TAB.
      override fun uiDataSnapshot(sink: com.intellij.openapi.actionSystem.DataSink) {
        sink[ENDPOINT_TAB] = this@EndpointTab
      }
    }
    panel.add(statusText.component, MESSAGE_CARD)
    panel.add(endpointComponent, ENDPOINT_CARD)
    // the message card is the first one, so it shows; showLoading would read this component before it exists
    statusText.appendText(SpringBootRunBundle.message("spring.boot.application.endpoints.loading"))
    panel
  }

  fun getComponent(): JComponent = rootComponent

  val project: Project
    get() = runConfiguration.project

  private val dataListener = object : LiveProperty.LivePropertyListener {
    override fun propertyChanged() {
      if (available) updateComponent(info?.getEndpointData(endpoint)?.value)
    }

    override fun computationFailed(e: Exception) {
      // A failed computation replaces the view with the exception's message, or with its string
      // form when there is no message.
      if (available) showMessage { it.appendText(e.localizedMessage ?: e.toString()) }
    }
  }

  fun initPropertyListeners(info: SpringBootApplicationInfo) {
    this.info = info
    info.getEndpointData(endpoint).addPropertyListener(dataListener)
  }

  fun infoRemoved() {
    info?.getEndpointData(endpoint)?.removePropertyListener(dataListener)
    info = null
  }

  /**
   * Stores the flag and returns it unchanged.
   */
  fun checkAvailability(actuatorsEnabled: Boolean): Boolean = actuatorsEnabled.also { available = it }

  fun getStarterManager(): SpringBootStarterManager? = SpringBootStarterManager.getStarterManager(runConfiguration.module)

  fun updateRefreshAction(e: AnActionEvent, info: SpringBootApplicationInfo) {
    // Refresh is enabled only while the endpoint is available and the process still runs.
    e.presentation.isEnabled = available && !processHandler.isProcessTerminated
  }

  fun refresh() {
    // Without a bound info nothing happens. Otherwise the loading message shows until the listener
    // receives the new result.
    val info = info ?: return
    showLoading(null)
    info.getEndpointData(endpoint).compute()
  }

  fun showLoading(text: String?) {
    showMessage { it.appendText(text ?: SpringBootRunBundle.message("spring.boot.application.endpoints.loading")) }
  }

  fun showMessage(message: Consumer<StatusText>) = onEdt {
    // The consumer writes into a freshly cleared status text, so each message replaces the
    // previous one.
    message.accept(statusText.clear())
    cards.show(rootComponent, MESSAGE_CARD)
  }

  private fun updateComponent(value: T?) = onEdt {
    this.value = value
    if (value == null) {
      // A null result shows the not-available message with the endpoint id instead of the
      // subclass's component.
      statusText.clear().appendText(SpringBootRunBundle.message("spring.boot.application.endpoints.not.available", endpoint.id))
      cards.show(rootComponent, MESSAGE_CARD)
    }
    else {
      doUpdateComponent(value)
      cards.show(rootComponent, ENDPOINT_CARD)
    }
  }

  /**
   * Runs at once when already on the event dispatch thread; otherwise the task is queued there.
   */
  private fun onEdt(task: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) task() else SwingUtilities.invokeLater(task)

  override fun dispose() {
    infoRemoved()
  }

  companion object {
    private const val MESSAGE_CARD = "message"
    private const val ENDPOINT_CARD = "endpoint"

    @JvmField
    val ENDPOINT_TAB: DataKey<EndpointTab<*>> = DataKey.create("Spring.Boot.Endpoint.Tab")

    @JvmStatic
    fun getToolbarAction(tab: EndpointTab<*>): List<AnAction> = tab.getToolbarActions()
  }
}
