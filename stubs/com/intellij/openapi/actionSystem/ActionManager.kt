// Stand-in for the IDE platform's action system: actions, groups, the toolbar that shows them as buttons,
// and the actions that META-INF/plugin.xml registers.
package com.intellij.openapi.actionSystem

import java.awt.Component
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JToolBar
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

abstract class AnAction(var templateText: String? = null, val icon: Icon? = null) {
  constructor(icon: Icon) : this(null, icon)

  abstract fun actionPerformed(e: AnActionEvent)
}

class Presentation(var text: String?, var icon: Icon?)

class DataKey<T>(val name: String)

object PlatformCoreDataKeys {
  val CONTEXT_COMPONENT = DataKey<Component>("contextComponent")
}

class AnActionEvent(val presentation: Presentation, private val contextComponent: Component?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>) = (if (key === PlatformCoreDataKeys.CONTEXT_COMPONENT) contextComponent else null) as T?
}

class DefaultActionGroup {
  val actions = mutableListOf<AnAction?>()

  fun add(action: AnAction) = actions.add(action)

  fun addSeparator() = actions.add(null)
}

/** A button per action; a click runs it with the target component as its context. */
class ActionToolbar(group: DefaultActionGroup) {
  var targetComponent: JComponent? = null
  val component = JToolBar().apply {
    isFloatable = false
    for (action in group.actions) {
      if (action == null) addSeparator() else add(JButton(if (action.icon == null) action.templateText else null, action.icon).apply {
        val presentation = Presentation(action.templateText, action.icon)
        toolTipText = presentation.text
        addActionListener {
          action.actionPerformed(AnActionEvent(presentation, targetComponent))
          icon = presentation.icon
          toolTipText = presentation.text
        }
      })
    }
  }
}

fun pluginXml(tag: String): List<Element> {
  val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(ActionManager::class.java.getResourceAsStream("/META-INF/plugin.xml")).getElementsByTagName(tag)
  return (0 until nodes.length).map { nodes.item(it) as Element }
}

fun <T> pluginClass(element: Element, attribute: String) =
  @Suppress("UNCHECKED_CAST") (Class.forName(element.getAttribute(attribute)).getDeclaredConstructor().newInstance() as T)

class ActionManager private constructor() {
  private val actions = pluginXml("action").associate {
    it.getAttribute("id") to pluginClass<AnAction>(it, "class").apply { templateText = it.getAttribute("text") }
  }

  // An unknown id throws NoSuchElementException here, where the platform's getAction returns null.
  fun getAction(id: String) = actions.getValue(id)

  // The place and horizontal arguments are ignored, so the toolbar is always a horizontal
  // JToolBar; the platform lays it out vertically when horizontal is false.
  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar(group)

  companion object {
    private val shared by lazy { ActionManager() }
    fun getInstance() = shared
  }
}
