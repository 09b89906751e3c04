// Stand-in for the IDE platform's undo settings: the stand-in's documents keep no undo history at all.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil {
  fun disableUndoFor(document: Document) {}
}
