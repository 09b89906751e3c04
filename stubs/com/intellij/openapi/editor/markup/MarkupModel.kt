// Stand-in for the IDE platform's markup API: highlighters over ranges of a document, painted into its styled text.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Font
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument

enum class EffectType { LINE_UNDERSCORE }

enum class HighlighterTargetArea { EXACT_RANGE }

object HighlighterLayer {
  const val ADDITIONAL_SYNTAX = 4000
}

class TextAttributes(
  val foregroundColor: Color?,
  val backgroundColor: Color?,
  val effectColor: Color?,
  val effectType: EffectType?,
  val fontType: Int,
)

class RangeHighlighter(private val model: MarkupModel, val startOffset: Int, val endOffset: Int, val textAttributes: TextAttributes) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    userData[key] = value
  }

  /**
   * The text keeps its styling after this, unlike the platform, where the highlight goes away.
   */
  fun dispose() = model.remove(this)
}

class MarkupModel(private val document: StyledDocument) {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()
  val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, attributes: TextAttributes, area: HighlighterTargetArea): RangeHighlighter {
    val style = SimpleAttributeSet()
    attributes.foregroundColor?.let { StyleConstants.setForeground(style, it) }
    attributes.backgroundColor?.let { StyleConstants.setBackground(style, it) }
    StyleConstants.setBold(style, (attributes.fontType and Font.BOLD) != 0)
    StyleConstants.setUnderline(style, attributes.effectType == EffectType.LINE_UNDERSCORE)
    // Layer and area are ignored, and these styles replace what an earlier highlighter set on the
    // range, where the platform layers them.
    document.setCharacterAttributes(startOffset, endOffset - startOffset, style, true)
    return RangeHighlighter(this, startOffset, endOffset, attributes).also { highlighters += it }
  }

  internal fun remove(highlighter: RangeHighlighter) {
    highlighters -= highlighter
  }
}
