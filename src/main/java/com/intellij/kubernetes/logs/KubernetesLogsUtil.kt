/*
 * Helpers around a logs tab: the editor's byte cap, the column settings, and the flow collectors
 * that either ask the manager for a snapshot or draw a snapshot into its tab panel. The file also
 * covers link navigation from a line's source, the text filter field, and the HTML shown for the
 * time period and the sources. The snapshot collectors only call the manager. The drawing
 * collector works on manager.logsTabPanel and its editor.
 */
package com.intellij.kubernetes.logs

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.KubernetesContainerObject
import com.intellij.openapi.project.Project
import java.time.Instant
import javax.swing.JTextField
import kotlinx.coroutines.flow.FlowCollector

/**
 * The cap is 1024 × 1024 = 1,048,576 bytes.
 */
const val MAX_LOGS_SIZE_WHICH_CAN_BE_SHOWN_IN_EDITOR_IN_BYTES = 1024L * 1024L

data class KubernetesLogPresentationSettings(val showTimestamp: Boolean = true, val showSource: Boolean = true, val showMessage: Boolean = true)

/**
 * The emitted settings value is not read here; each emission only asks the manager for a fresh
 * snapshot.
 */
fun presentationSettingsCollector(manager: KubernetesContextLogsManager): suspend (KubernetesLogPresentationSettings) -> Unit =
  { manager.takeSnapshot() }

fun logUpdatesCollector(manager: KubernetesContextLogsManager) = FlowCollector<Unit> { manager.takeSnapshot() }

/** Drawn on the manager's scope, the event thread; the view stays at the bottom when it was there. */
fun logsSnapshotsCollector(manager: KubernetesContextLogsManager) = FlowCollector<List<KubernetesContextLogsTabPanel.LogLineEntry>> { entries ->
  val wasAtBottom = manager.isScrolledToBottom()
  // The bottom position is read before redrawing, because new text would move the bottom away from
  // the current view.
  manager.logsTabPanel.updateTextAndHighlighting(entries)
  // Int.MAX_VALUE scrolls as far down as the editor allows.
  if (wasAtBottom) manager.logsTabPanel.editor.scrollingModel.scrollVertically(Int.MAX_VALUE)
}

class LogHyperlinkInfo(private val log: KubernetesContextLog, private val manager: KubernetesContextLogsManager) : HyperlinkInfo {
  override fun navigate(project: Project) {
    // The check uses identity, so only lines built with the shared CLUSTER_EVENTS_SOURCE object
    // open the events tab. Every other source opens its container's tab.
    if (log.sourceContainerObject === CLUSTER_EVENTS_SOURCE) KubernetesContextLogsTabPanel.onEventHyperlinkClick(manager.apiModel)
    else KubernetesContextLogsTabPanel.onContainerHyperlinkClick(manager.apiModel, log.sourceContainerObject)
  }
}

class MyK8sLogTextFilterField(val component: JTextField)

/**
 * The manager parameter is unused. Pressing Enter in the field replaces only the filter text,
 * keeps the time slice and the patterns, and restarts streaming through update.
 */
@Suppress("UNUSED_PARAMETER")
fun buildLogsFilterField(filterModel: KubernetesLogFilterModel, manager: KubernetesContextLogsManager) =
  MyK8sLogTextFilterField(JTextField().apply { addActionListener { filterModel.update(text = text) } })

fun getTimeSliceHtmlDescription(timeSlice: TimeSlice): String {
  // A missing bound prints the bundle's open-ended text, so the default TimeSlice() shows both
  // ends as open.
  fun bound(time: Instant?) = time?.let(LOG_TIMESTAMP_FORMAT::format) ?: KubernetesBundle.message("k8s.logs.time.open")
  return KubernetesBundle.message("k8s.logs.time.period.html", bound(timeSlice.from), bound(timeSlice.to))
}

fun getFormattedSourcesHtml(podsWithContainers: List<Pair<String, List<KubernetesContainerObject>>>, addEvents: Boolean): String {
  // For example, [(db, [main]), (api, [server])] with events gives "<b>db</b>: main; <b>api</b>:
  // server; cluster events", which the bundle then wraps.
  val sources = podsWithContainers.map { (pod, containers) -> "<b>$pod</b>: ${containers.joinToString { it.name }}" } +
                listOfNotNull(KubernetesBundle.message("k8s.logs.cluster.events").takeIf { addEvents })
  // With no pods and no events the joined text is empty, so the bundle's "none" text is shown
  // instead.
  return KubernetesBundle.message("k8s.logs.sources.html", sources.joinToString("; ").ifEmpty { KubernetesBundle.message("k8s.logs.sources.none") })
}

fun getLogActionsToolbarPlaceName() = "KubernetesLogsToolbar"
