/*
 * Runs the coroutines that read container logs and cluster events through the Kubernetes client.
 * restartStreamingLogs waits for the previous streaming job to end and then clears the manager's
 * lines and read patterns. It then refreshes the panel's header and progress bar and follows every
 * current container, recording each line's pattern before handing the line to the manager.
 * launchDownloadLogs reads the same sources once without following, keeps the lines that pass the
 * text, time and pattern filters, and writes them to a file the user chooses. Both paths share
 * readLogs, which starts one IO coroutine per source. Disposing the manager disposes this object,
 * which cancels the scope.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.util.Disposer
import java.time.Instant
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads the current containers' logs and, when asked, the namespace's events. Its scope runs on the event thread. */
class LogJobManager private constructor(private val apiModel: KubernetesApiModel, private val manager: KubernetesContextLogsManager) :
  Disposable {
  /**
   * SupervisorJob keeps a failed child, such as a download, from cancelling the scope, so later
   * streaming can still start.
   */
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  /**
   * The flag is true from setup until the streaming job's finally block runs; it is exposed
   * read-only below.
   */
  private val streamingStatus = MutableStateFlow(false)
  val streamingLogsStatusFlow: StateFlow<Boolean> = streamingStatus
  private var streamingJob: Job? = null

  @Synchronized
  fun restartStreamingLogs() {
    // The method is synchronized, so each restart takes the job launched just before it. That job
    // is cancelled and awaited inside the new one, never in parallel with it.
    val previous = streamingJob
    streamingJob = coroutineScope.launch {
      // The join matters in two ways. The old job's finally block must reset the status and hide
      // the bar before this job sets them. Its last lines must also arrive before the clear below.
      previous?.cancelAndJoin()
      manager.clearLogs()
      // Patterns are collected only from this run's lines, and these are what the pattern dialog
      // offers.
      manager.filterModel.readPatterns.clear()
      val panel = manager.logsTabPanel
      panel.updateTimePeriodAndSourcesFields(manager.filterModel.value.timeSlice, manager.currentContainers.value, manager.addClusterEventsAsLogs.value)
      panel.showProgressBar()
      streamingStatus.value = true
      try {
        // With follow = true each container's stream stays open, so this call returns only on
        // cancellation or when every stream ends.
        readLogs(follow = true) { log ->
          manager.filterModel.readPatterns += LogPattern.of(log.message)
          manager.addLogToEditorSafelyAndUpdateUI(log)
        }
      } finally {
        // This block also runs on cancellation, so stopStreaming leaves the status false and the
        // bar hidden.
        streamingStatus.value = false
        panel.hideProgressBar()
      }
    }
  }

  @Synchronized
  fun stopStreaming() {
    // This only cancels the job; the job's own finally block resets the status and the progress
    // bar.
    streamingJob?.cancel()
  }

  /** Writes every line that passes the filters, in time order, as the editor shows them. */
  fun launchDownloadLogs(): Job = coroutineScope.launch {
    val descriptor = FileSaverDescriptor(KubernetesBundle.message("k8s.logs.download.title"), "")
    // If the save dialog is dismissed, save returns null and nothing is read.
    val target = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, apiModel.project).save("kubernetes-logs.log") ?: return@launch
    // A sorted set accepts lines from several IO coroutines at once. It orders lines by timestamp,
    // then source, then message, so two fully identical lines are kept only once.
    val logs = ConcurrentSkipListSet<KubernetesContextLog>()
    // With follow = false each log is read only up to its present end, so this call returns.
    readLogs(follow = false) { log ->
      if (manager.filterModel.value.apply(log.message, log.timestamp) && manager.applyPatterns(log.message)) logs += log
    }
    // The editor's entry builder and the current column settings are reused, so the file text
    // matches what the tab shows.
    val lines = KubernetesContextLogsTabPanel.buildLogEntriesList(logs.toList(), manager.presentationSettingsStateFlow.value, manager.hyperLinkRegistry)
    withContext(Dispatchers.IO) {
      // Writing the file is moved off the event thread.
      target.file.writeText(lines.joinToString("") { line -> line.logEntries.joinToString("") { it.message } })
    }
  }

  /** A CancellationException from [onLog] ends only the reading of its own source. */
  private suspend fun readLogs(follow: Boolean, onLog: suspend (KubernetesContextLog) -> Unit) = coroutineScope {
    val client = apiModel.apiProvider.client
    // Each container gets its own coroutine on IO because the reads block. The enclosing
    // coroutineScope returns only after all of these coroutines end.
    for (container in manager.currentContainers.value) launch(Dispatchers.IO) {
      // usingTimestamps prefixes each line with an RFC 3339 time and a space, which the parsing
      // below splits off.
      val log = client.pods().withName(container.parentPod.metadata.name).inContainer(container.name).usingTimestamps()
      val watch = if (follow) log.watchLog() else null
      // When following, the watch's output stream is read; otherwise the log reader returns what
      // exists so far.
      val reader = (watch?.output?.reader() ?: log.logReader).buffered()
      // A blocked read returns only when its stream closes, so cancelling closes it.
      val closer = launch {
        try {
          // This suspends until the closer is cancelled, either by the finally block below or by
          // cancellation of the surrounding job.
          awaitCancellation()
        } finally {
          watch?.close()
          reader.close()
        }
      }
      try {
        for (line in reader.lineSequence()) {
          // For example, "2026-01-01T10:00:00Z INFO started in 12 ms" gives time 10:00 and message
          // "INFO started in 12 ms". A line with no space gets an empty message, but its whole
          // text must still parse as an instant.
          onLog(KubernetesContextLog(Instant.parse(line.substringBefore(' ')), line.substringAfter(' ', ""), container))
        }
      } finally {
        // Ending the closer also closes the stream. Without this, the closer's awaitCancellation
        // would keep coroutineScope waiting after reading stops.
        closer.cancel()
      }
    }
    // Events are listed once and never followed, even while streaming.
    if (manager.addClusterEventsAsLogs.value) launch(Dispatchers.IO) {
      for (event in client.v1().events().list().items) {
        // When the event has no last timestamp, its creation time is used instead.
        val time = Instant.parse(event.lastTimestamp ?: event.metadata.creationTimestamp)
        onLog(KubernetesContextLog(time, "${event.type} ${event.reason}: ${event.message}", CLUSTER_EVENTS_SOURCE))
      }
    }
  }

  fun isDisposed() = Disposer.isDisposed(this)

  /**
   * This cancels every job in the scope, both streaming and downloads.
   */
  override fun dispose() = coroutineScope.cancel()

  companion object {
    // The new instance is registered under the manager, so disposing the manager cancels this
    // scope.
    fun createInstanceAndRegisterDisposable(apiModel: KubernetesApiModel, manager: KubernetesContextLogsManager) =
      LogJobManager(apiModel, manager).also { Disposer.register(manager, it) }
  }
}
