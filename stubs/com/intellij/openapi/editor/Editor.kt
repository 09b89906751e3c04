// Stand-in for the IDE platform's editor API: a document over a Swing styled document, and the editor that shows it.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.text.DefaultStyledDocument

class Document(text: String) {
  val swingDocument = DefaultStyledDocument().apply { insertString(0, text, null) }
  val markupModel = MarkupModel(swingDocument)
  private var cyclicBufferSize = 0
  val text: String get() = swingDocument.getText(0, swingDocument.length)
  val textLength get() = swingDocument.length

  fun getLineStartOffset(line: Int) = swingDocument.defaultRootElement.getElement(line).startOffset

  fun getLineNumber(offset: Int) = swingDocument.defaultRootElement.getElementIndex(offset)

  /** Past the size, whole lines are cut from the start; 0 keeps everything. */
  fun setCyclicBufferSize(size: Int) = run { cyclicBufferSize = size }

  /**
   * No write action is needed here, unlike the platform's document, which throws when changed
   * outside one.
   */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    swingDocument.replace(startOffset, endOffset - startOffset, s.toString(), null)
    val excess = textLength - cyclicBufferSize
    if (cyclicBufferSize > 0 && excess > 0) swingDocument.remove(0, getLineStartOffset(getLineNumber(excess - 1) + 1))
  }
}

class LogicalPosition(val line: Int, val column: Int)

class ScrollingModel(private val scrollPane: JScrollPane) {
  val visibleArea: Rectangle get() = scrollPane.viewport.viewRect

  fun scrollVertically(scrollOffset: Int) {
    scrollPane.validate()
    scrollPane.verticalScrollBar.value = scrollOffset
  }
}

interface Editor {
  val document: Document
  val component: JComponent
  val contentComponent: JComponent
  val scrollingModel: ScrollingModel
  fun xyToLogicalPosition(p: Point): LogicalPosition
  fun logicalPositionToOffset(pos: LogicalPosition): Int
}

class EditorFactory {
  fun createDocument(text: CharSequence) = Document(text.toString())
  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document)
  /**
   * This only takes the component off its parent, where the platform also disposes the editor.
   */
  fun releaseEditor(editor: Editor) = editor.component.parent?.remove(editor.component)

  companion object {
    fun getInstance() = EditorFactory()
  }
}

object EditorBundle {
  fun message(key: String) = if (key == "notification.hide.message") "Hide" else key
}
