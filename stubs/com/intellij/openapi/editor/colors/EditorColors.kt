// Stand-in for the IDE platform's editor colour keys, as plain colours.
package com.intellij.openapi.editor.colors

import java.awt.Color

object EditorColors {
  val GUTTER_BACKGROUND = Color(0xF0, 0xF0, 0xF0)
}
