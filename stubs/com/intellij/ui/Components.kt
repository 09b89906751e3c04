// Stand-in for the IDE platform's UI pieces: colours, the notification panel, and a tree of check boxes.
package com.intellij.ui

import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * The dark colour is ignored, so this is always the regular one, whatever the theme.
 */
open class JBColor(regular: Color, dark: Color) : Color(regular.rgb, true) {
  constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

  companion object {
    val RED: Color = Color.RED
    val BLUE: Color = Color.BLUE
    val GRAY: Color = Color.GRAY
    // The name is never looked up; the default always comes back.
    fun namedColor(name: String, defaultColor: Color) = defaultColor
  }
}

object Gray {
  val _238 = Color(238, 238, 238)
}

class EditorNotificationPanel(background: Color, val status: Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  enum class Status { Info, Warning, Error }

  private val label = JLabel()
  var text: String
    get() = label.text
    set(value) {
      label.text = value
    }

  init {
    this.background = background
    add(label)
  }

  fun createActionLabel(text: String, action: Runnable) = JButton(text).apply {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color.BLUE
    addActionListener { action.run() }
  }.also { add(it) }
}

open class CheckedTreeNode(userObject: Any?) : DefaultMutableTreeNode(userObject) {
  var isChecked = true
}

/** A click on a node flips its check box and its children's. */
class CheckboxTree(root: CheckedTreeNode) : JTree(root) {
  init {
    setCellRenderer { _, value, _, _, _, _, _ -> JCheckBox(value.toString(), (value as CheckedTreeNode).isChecked) }
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val node = getPathForLocation(e.x, e.y)?.lastPathComponent as? CheckedTreeNode ?: return
        check(node, !node.isChecked)
        repaint()
      }
    })
  }

  private fun check(node: CheckedTreeNode, value: Boolean) {
    node.isChecked = value
    node.children().toList().forEach { check(it as CheckedTreeNode, value) }
  }
}
