// Stand-in for the host IDE's UI helpers (status text, speed search, popups, text fields, layered icons).
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBScalableIcon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.event.ActionListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.*

class SimpleTextAttributes(val color: Color?) {
  companion object {
    @JvmField val LINK_ATTRIBUTES = SimpleTextAttributes(Color.BLUE)
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(null)
  }
}

class StatusText {
  val component = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  private val lines = ArrayList<MutableList<Pair<String, ActionListener?>>>()

  val text: String get() = lines.joinToString("\n") { line -> line.joinToString(" ") { (t, l) -> if (l == null) t else "[$t]" } }
  val links: List<Pair<String, ActionListener>> get() = lines.flatten().mapNotNull { (t, l) -> l?.let { t to it } }

  fun clear() = apply { lines.clear(); render() }
  fun appendText(text: String) = apply { (lines.lastOrNull() ?: ArrayList<Pair<String, ActionListener?>>().also { lines += it }) += text to null; render() }
  fun appendLine(text: String) = appendLine(text, SimpleTextAttributes.REGULAR_ATTRIBUTES, null)
  /**
   * The attributes are ignored, and links are always drawn blue.
   */
  fun appendLine(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) = apply { lines += mutableListOf<Pair<String, ActionListener?>>(text to listener); render() }
  /**
   * Adds an ordinary new line, whereas the platform puts secondary text in its own row below the
   * main text.
   */
  fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?) = appendLine(text, attributes, listener)

  private fun render() {
    component.removeAll()
    lines.forEach { line ->
      val row = JPanel()
      line.forEach { (t, l) ->
        row.add(if (l == null) JLabel(t) else JButton(t).apply { isBorderPainted = false; foreground = Color.BLUE; addActionListener(l) })
      }
      component.add(row)
    }
    component.revalidate()
    component.repaint()
  }
}

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component, vsbPolicy: Int, hsbPolicy: Int) = JScrollPane(view, vsbPolicy, hsbPolicy)
}

object PopupHandler {
  @JvmStatic fun installPopupMenu(component: JComponent, groupId: String, place: String) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        if (!SwingUtilities.isRightMouseButton(e)) return
        val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup ?: return
        val menu = JPopupMenu()
        group.getChildren(null).forEach { action ->
          val event = AnActionEvent.createFromComponent(component, place)
          action.update(event)
          if (event.presentation.isVisible) menu.add(JMenuItem(event.presentation.text).apply {
            isEnabled = event.presentation.isEnabled
            addActionListener { action.actionPerformed(AnActionEvent.createFromComponent(component, place)) }
          })
        }
        menu.show(component, e.x, e.y)
      }
    })
  }
}

class TreeSpeedSearch private constructor(private val tree: JTree, private val toText: java.util.function.Function<javax.swing.tree.TreePath, String>) {
  private var prefix = ""

  init {
    tree.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        // Only Escape clears the prefix; any other typed key, even Backspace, is appended, unlike
        // the platform's speed search.
        prefix = if (e.keyChar == '\u001b') "" else prefix + e.keyChar
        (0 until tree.rowCount).map { tree.getPathForRow(it) }.firstOrNull { toText.apply(it).startsWith(prefix, true) }?.let {
          tree.selectionPath = it
          tree.scrollPathToVisible(it)
        }
      }
    })
  }

  companion object {
    @JvmField val NODE_PRESENTATION_FUNCTION = java.util.function.Function<javax.swing.tree.TreePath, String> { it.lastPathComponent.toString() }

    /**
     * canExpand is ignored, so rows under collapsed nodes are never searched.
     */
    @JvmStatic fun installOn(tree: JTree, canExpand: Boolean, toText: java.util.function.Function<javax.swing.tree.TreePath, String>) = TreeSpeedSearch(tree, toText)
  }
}

open class LanguageTextField(text: String) : JTextField(text)

abstract class TextFieldCompletionProvider {
  abstract fun getItems(prefix: String): Collection<String>
}

class TextFieldWithAutoCompletion<T : TextFieldCompletionProvider>(val project: Project, val provider: T, val showHint: Boolean, text: String) :
  LanguageTextField(text) {
  fun completionVariants(): Collection<String> = provider.getItems(text.substring(0, caretPosition).substringAfterLast(','))
}

class LayeredIcon(layerCount: Int) : JBScalableIcon() {
  private val layers = arrayOfNulls<Icon>(layerCount)
  private val shifts = Array(layerCount) { IntArray(2) }

  fun setIcon(icon: Icon, layer: Int, hShift: Int, vShift: Int) {
    layers[layer] = icon
    shifts[layer][0] = hShift
    shifts[layer][1] = vShift
  }

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) =
    layers.forEachIndexed { i, icon -> icon?.paintIcon(c, g, x + shifts[i][0], y + shifts[i][1]) }

  /**
   * The shifts are ignored here, while the platform's LayeredIcon sizes itself to the combined
   * bounds of its shifted layers.
   */
  override fun getIconWidth() = layers.maxOf { it?.iconWidth ?: 0 }
  override fun getIconHeight() = layers.maxOf { it?.iconHeight ?: 0 }
}
