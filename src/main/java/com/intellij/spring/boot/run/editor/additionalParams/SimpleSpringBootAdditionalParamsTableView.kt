/*
 * Shows a three-column table, Enabled, Name and Value, over its own list of rows. The model writes
 * edits straight into those rows, while the parameters property hands out and takes only copies.
 * The Add and Remove buttons change the list and refresh the whole table.
 */
package com.intellij.spring.boot.run.editor.additionalParams

import com.intellij.spring.boot.run.SpringBootAdditionalParameter
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JToolBar
import javax.swing.table.AbstractTableModel

open class SimpleSpringBootAdditionalParamsTableView : JTable() {
  private val rows = ArrayList<SpringBootAdditionalParameter>()
  private val tableModel = object : AbstractTableModel() {
    override fun getRowCount() = rows.size

    override fun getColumnCount() = 3

    override fun getColumnName(column: Int) = COLUMNS[column]

    // Declaring Boolean for the first column makes the table draw and edit it as a check box.
    override fun getColumnClass(column: Int): Class<*> = if (column == 0) java.lang.Boolean::class.java else String::class.java

    override fun isCellEditable(row: Int, column: Int) = true

    override fun getValueAt(row: Int, column: Int): Any = rows[row].let { if (column == 0) it.isEnabled else if (column == 1) it.name else it.value }

    override fun setValueAt(value: Any?, row: Int, column: Int) {
      val parameter = rows[row]
      when (column) {
        // Column 0 must receive a Boolean, or the cast fails; the other columns store the value's
        // text.
        0 -> parameter.isEnabled = value as Boolean
        1 -> parameter.name = value.toString()
        else -> parameter.value = value.toString()
      }
      fireTableCellUpdated(row, column)
    }
  }

  init {
    model = tableModel
  }

  /** The table with the buttons that add a row and remove the selected ones. */
  fun withAddRemoveButtons(): JComponent = JPanel(BorderLayout()).also { panel ->
    preferredScrollableViewportSize = Dimension(preferredScrollableViewportSize.width, rowHeight * 5)
    panel.add(JScrollPane(this))
    panel.add(JToolBar(JToolBar.VERTICAL).apply {
      isFloatable = false
      // A new row is enabled, with an empty name and value.
      add(JButton("Add").apply { addActionListener { rows += SpringBootAdditionalParameter(true, "", ""); tableModel.fireTableDataChanged() } })
      add(JButton("Remove").apply {
        addActionListener {
          // Editing is cancelled first, because a pending edit is written back by row index and
          // the indices shift below.
          cellEditor?.cancelCellEditing()
          // Rows are removed from the highest index down, so the lower indices still point at
          // their rows: with 1 and 3 selected, 3 goes first, then 1.
          selectedRows.sortedDescending().forEach { rows.removeAt(it) }
          tableModel.fireTableDataChanged()
        }
      })
    }, BorderLayout.EAST)
  }

  var parameters: List<SpringBootAdditionalParameter>
    get() = rows.map { it.copy() }
    set(value) {
      rows.clear()
      value.mapTo(rows) { it.copy() }
      tableModel.fireTableDataChanged()
    }

  companion object {
    private val COLUMNS = arrayOf("Enabled", "Name", "Value")
  }
}
