/*
 * Toolbar actions of a logs tab; each one finds the tab's manager and changes what the tab reads
 * or shows. Each action that takes input builds a small Swing form, shows it in a modal dialog
 * through showDialog, and on OK writes the result into the manager's state. That state is the
 * filter model for time, patterns and text; currentContainers and addClusterEventsAsLogs for
 * sources; and the presentation settings flow for columns. Filter changes go through
 * filterModel.update, which restarts streaming. The sources action restarts streaming directly,
 * and the columns action only sets its flow.
 */
package com.intellij.kubernetes.view.ui.actions.logs

import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.logs.KubernetesContextLogsTabPanel
import com.intellij.kubernetes.logs.KubernetesLogPresentationSettings
import com.intellij.kubernetes.logs.LOG_TIMESTAMP_FORMAT
import com.intellij.kubernetes.logs.TimeSlice
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import java.awt.BorderLayout
import java.awt.GridLayout
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField

/** Reaches the tab's manager through the toolbar's target component, the tab panel. */
abstract class KubernetesLogsAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The action does nothing when its context component is not a logs tab panel.
    val panel = e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) as? KubernetesContextLogsTabPanel ?: return
    perform(panel.logsManager)
  }

  abstract fun perform(manager: KubernetesContextLogsManager)

  /**
   * validate serves as the dialog's validation: a non-null result keeps the dialog open and marks
   * the field. The call returns true only when OK is accepted.
   */
  protected fun showDialog(manager: KubernetesContextLogsManager, content: JComponent, validate: () -> ValidationInfo? = { null }) =
    object : DialogWrapper(manager.apiModel.project) {
      init {
        // The dialog title is the action's template text, or empty when the action has none.
        title = templateText.orEmpty()
        // init() is called after the title is set; it builds the dialog with content as its center
        // panel.
        init()
      }

      override fun createCenterPanel() = content
      override fun doValidate() = validate()
    }.showAndGet()
}

private fun checkBox(key: String, selected: Boolean) = JCheckBox(KubernetesBundle.message(key), selected)

/** From and To; empty is open, and text that is no date is refused. */
class SelectDateTimeAction : KubernetesLogsAction() {
  override fun perform(manager: KubernetesContextLogsManager) {
    val timeSlice = manager.filterModel.value.timeSlice
    // Each field starts with the current bound in the display format, or empty where the bound is
    // open.
    val (from, to) = listOf(timeSlice.from, timeSlice.to).map { JTextField(it?.let(LOG_TIMESTAMP_FORMAT::format).orEmpty(), 20) }
    val form = JPanel(GridLayout(0, 2))
    listOf("k8s.logs.label.from" to from, "k8s.logs.label.to" to to).forEach { (label, field) ->
      form.add(JLabel(KubernetesBundle.message(label)))
      // Label and field are added as a pair, so the two-column grid lines them up.
      form.add(field)
    }
    val accepted = showDialog(manager, form) {
      // The first field whose trimmed text is neither empty nor a date gets the error. For
      // example, "yesterday" fails, while "2026-01-01 10:01:00" passes because the fraction is
      // optional.
      listOf(from, to).firstOrNull { runCatching { parseTime(it.text) }.isFailure }
        ?.let { ValidationInfo(KubernetesBundle.message("k8s.logs.not.a.date", it.text), it) }
    }
    // The texts are parsed again here, which cannot fail because validation has already accepted
    // both of them.
    if (accepted) manager.filterModel.update(timeSlice = TimeSlice(parseTime(from.text), parseTime(to.text)))
  }

  // Blank text gives null, which is an open bound. The format's UTC zone lets Instant.from resolve
  // text that has no zone.
  private fun parseTime(text: String) = text.trim().ifEmpty { null }?.let { Instant.from(LOG_TIMESTAMP_FORMAT.parse(it)) }
}

class ChangeLogsSourcesAction : KubernetesLogsAction() {
  override fun perform(manager: KubernetesContextLogsManager) {
    // The shared registry is cleared first, so afterwards it holds only the containers listed in
    // this dialog.
    val registry = manager.myTreeLogContainerLeafNodeDescriptorRegistry.apply { clear() }
    val root = CheckedTreeNode(null)
    // getContainers lists the pods live, and the containers are grouped by pod name, keeping their
    // sorted order.
    manager.apiModel.getContainers().groupBy { it.parentPod.metadata.name }.forEach { (pod, containers) ->
      root.add(CheckedTreeNode(pod).apply {
        for (container in containers) {
          val descriptor = LogContainerNodeLeafDescriptor(container)
          // A leaf starts checked when its container is already being read. Equality by pod name
          // and container name makes this work across freshly listed pod objects.
          val leaf = CheckedTreeNode(descriptor).apply { isChecked = container in manager.currentContainers.value }
          // Leaves are stored per container, so the selection below can read each container's
          // check state.
          registry.getOrPut(container) { ConcurrentHashMap() }[descriptor] = leaf
          add(leaf)
        }
      })
    }
    val tree = CheckboxTree(root).apply { isRootVisible = false }
    // Rows are expanded from the bottom up, so expanding one pod does not shift the row indices of
    // the pods above it.
    for (row in root.childCount - 1 downTo 0) tree.expandRow(row)
    val events = checkBox("k8s.logs.cluster.events", manager.addClusterEventsAsLogs.value)
    val content = JPanel(BorderLayout()).apply {
      add(JScrollPane(tree))
      add(events, BorderLayout.SOUTH)
    }
    // Cancel leaves every setting unchanged.
    if (!showDialog(manager, content)) return
    // A container is kept if any of its leaves is checked, and the result is sorted by pod name
    // and then container name.
    manager.currentContainers.value = registry.filterValues { leaves -> leaves.values.any { it.isChecked } }.keys.sorted()
    manager.addClusterEventsAsLogs.value = events.isSelected
    // Streaming is restarted directly because these flows are set without going through
    // filterModel.update.
    manager.restartStreamingLogs()
  }
}

class EditLogColumnsAction : KubernetesLogsAction() {
  override fun perform(manager: KubernetesContextLogsManager) {
    val settings = manager.presentationSettingsStateFlow.value
    // The boxes are destructured in this order, so keys k8s.logs.column.timestamp, .source and
    // .message map to the three settings.
    val (timestamp, source, message) = listOf("timestamp" to settings.showTimestamp, "source" to settings.showSource, "message" to settings.showMessage)
      .map { (column, shown) -> checkBox("k8s.logs.column.$column", shown) }
    if (showDialog(manager, JPanel(GridLayout(0, 1)).apply { listOf(timestamp, source, message).forEach(::add) })) {
      // Only the state flow changes here; this action does not restart streaming.
      manager.presentationSettingsStateFlow.value = KubernetesLogPresentationSettings(timestamp.isSelected, source.isSelected, message.isSelected)
    }
  }
}

/** Each pattern read to leave, show only (1), or exclude (2). */
class OpenPatternMatchingAction : KubernetesLogsAction() {
  override fun perform(manager: KubernetesContextLogsManager) {
    val filterModel = manager.filterModel
    // The three options are in this order: index 0 leaves a pattern, 1 shows only it, and 2
    // excludes it. The indices below depend on this order.
    val options = listOf("leave", "show.only", "exclude").map { KubernetesBundle.message("k8s.logs.pattern.$it") }.toTypedArray()
    val rows = JPanel(GridLayout(0, 2))
    // Patterns are sorted by text, and each one adds its label and then its combo box, so the grid
    // pairs them row by row.
    val choices = filterModel.readPatterns.sorted().associateWith { pattern ->
      rows.add(JLabel(pattern.text))
      JComboBox(options).apply {
        // A pattern that is in both lists shows as "show only", because that case is checked
        // first.
        selectedIndex = when (pattern) {
          in filterModel.selectedPatterns.value -> 1
          in filterModel.excludedPatterns.value -> 2
          else -> 0
        }
        rows.add(this)
      }
    }
    if (showDialog(manager, JScrollPane(rows))) {
      // Patterns set back to "leave" drop out of both lists.
      fun chosen(option: Int) = choices.filterValues { it.selectedIndex == option }.keys.toList()
      filterModel.update(selected = chosen(1), excluded = chosen(2))
    }
  }
}

class ClearLogsFiltersAction : KubernetesLogsAction() {
  override fun perform(manager: KubernetesContextLogsManager) {
    // The field is emptied here because update does not touch the text component.
    manager.logsTabPanel.textFilterField.component.text = ""
    // One update resets all four parts and restarts streaming only once.
    manager.filterModel.update("", TimeSlice(), emptyList(), emptyList())
  }
}

class DownloadFilteredContextLogsAction : KubernetesLogsAction() {
  override fun perform(manager: KubernetesContextLogsManager) {
    // The returned job is not kept.
    manager.launchDownloadLogs()
  }
}
