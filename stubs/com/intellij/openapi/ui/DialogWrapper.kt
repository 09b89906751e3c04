// Stand-in for the IDE platform's dialog base: a modal Swing dialog around the center panel, with OK and Cancel.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

class ValidationInfo(val message: String, val component: JComponent?)

abstract class DialogWrapper(val project: Project?) {
  var title = ""
  var contentPanel: JComponent? = null
    private set
  private val errorLabel = JLabel(" ").apply { foreground = Color.RED }
  private var dialog: JDialog? = null
  private var isOK = false

  protected fun init() {
    contentPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun doValidate(): ValidationInfo? = null

  /** OK: accepted unless doValidate finds a fault, which is shown instead. */
  fun clickOk(): Boolean {
    val info = doValidate()
    errorLabel.text = info?.message ?: " "
    isOK = info == null
    if (isOK) dialog?.dispose()
    return isOK
  }

  fun showAndGet(): Boolean = answer?.invoke(this) ?: JDialog(null as Frame?, title, true).run {
    dialog = this
    contentPanel?.let { add(it) }
    add(JPanel().apply {
      add(errorLabel)
      add(JButton("OK").apply { addActionListener { clickOk() } })
      add(JButton("Cancel").apply { addActionListener { dispose() } })
    }, BorderLayout.SOUTH)
    pack()
    setLocationRelativeTo(null)
    isVisible = true
    isOK
  }

  companion object {
    /** A test's answer in place of a person's. */
    var answer: ((DialogWrapper) -> Boolean)? = null
  }
}
