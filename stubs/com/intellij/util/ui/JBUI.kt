// Stand-in for the IDE platform's UI scaling helpers: plain empty borders.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object Borders {
    fun empty(topAndBottom: Int = 0, leftAndRight: Int = topAndBottom): Border =
      BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }
}
