// Stand-in for the IDE platform's editor toolbar actions: Scroll to the End and Soft-Wrap.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.SoftWrapAppliancePlaces

/**
 * The editor is ignored and nothing scrolls; subclasses must supply actionPerformed.
 */
abstract class ScrollToTheEndToolbarAction(editor: Editor) : AnAction("Scroll to the End")

abstract class ToggleUseSoftWrapsToolbarAction(val place: SoftWrapAppliancePlaces) : AnAction("Soft-Wrap") {
  abstract fun getEditor(e: AnActionEvent): Editor?

  override fun actionPerformed(e: AnActionEvent) {
    val editor = getEditor(e) as? EditorImpl ?: return
    editor.settings.isUseSoftWraps = !editor.settings.isUseSoftWraps
    editor.contentComponent.revalidate()
  }
}
