// Stand-in for the IDE platform's wrapper panel: holds one component.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Wrapper(content: JComponent) : JPanel(BorderLayout()) {
  init {
    add(content)
  }
}
