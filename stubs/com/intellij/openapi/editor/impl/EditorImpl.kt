// Stand-in for the IDE platform's editor implementation: a Swing text pane over the document, in a scroll pane.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import java.awt.Point
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane

class EditorSettings {
  var isLineNumbersShown = true
  var isUseSoftWraps = false
}

class EditorGutterComponentEx : JPanel() {
  fun setPaintBackground(value: Boolean) {
    isOpaque = value
  }
}

class EditorImpl(override val document: Document) : Editor {
  val settings = EditorSettings()
  val gutterComponentEx = EditorGutterComponentEx()
  override val contentComponent = object : JTextPane(document.swingDocument) {
    override fun getScrollableTracksViewportWidth() = settings.isUseSoftWraps
  }
  override val component = JScrollPane(contentComponent).apply { setRowHeaderView(gutterComponentEx) }
  override val scrollingModel = ScrollingModel(component)

  fun setViewer(isViewer: Boolean) {
    contentComponent.isEditable = !isViewer
  }

  /**
   * Columns here are plain character counts from the line start, and a point past a line's end
   * stops at it; the platform expands tabs and counts columns on past the end.
   */
  override fun xyToLogicalPosition(p: Point): LogicalPosition {
    val offset = contentComponent.viewToModel2D(p)
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  override fun logicalPositionToOffset(pos: LogicalPosition) = document.getLineStartOffset(pos.line) + pos.column
}

object DocumentMarkupModel {
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel = document.markupModel
}
