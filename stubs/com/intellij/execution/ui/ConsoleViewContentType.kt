// Stand-in for the IDE platform's console content type: a named style of text.
package com.intellij.execution.ui

import com.intellij.openapi.editor.markup.TextAttributes

open class ConsoleViewContentType(val name: String, private val textAttributes: TextAttributes) {
  fun getAttributes() = textAttributes

  companion object {
    val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributes(null, null, null, null, 0))
  }
}
