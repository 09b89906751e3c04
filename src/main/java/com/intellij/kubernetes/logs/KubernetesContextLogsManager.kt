/*
 * Keeps the log lines of one Kubernetes context in a sorted set capped by a byte budget and drives
 * the logs tab panel from it. An incoming log must pass the filter model and the include/exclude
 * patterns; then, under a mutex, it is inserted and entries are evicted from the end of the set
 * until the budget holds. Each change sends a signal on logUpdates, whose collector runs on
 * Dispatchers.Default, while snapshots and presentation-setting changes have their own collectors
 * in the scope of LogJobManager. Streaming and downloading are delegated to LogJobManager, and
 * line hyperlinks are cached per source container.
 */
package com.intellij.kubernetes.logs

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.view.KubernetesContainerObject
import com.intellij.kubernetes.view.ui.actions.contexts.LOG
import com.intellij.kubernetes.view.ui.actions.logs.LogContainerNodeLeafDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import com.intellij.ui.CheckedTreeNode
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class KubernetesContextLogsManager(val apiModel: KubernetesApiModel) : Disposable {
  private val logJobManager: LogJobManager = LogJobManager.createInstanceAndRegisterDisposable(apiModel, this)
  internal val coroutineScope: CoroutineScope get() = logJobManager.coroutineScope
  internal val currentContainers = MutableStateFlow(emptyList<KubernetesContainerObject>())
  internal val addClusterEventsAsLogs = MutableStateFlow(false)
  internal val filterModel: KubernetesLogFilterModel = KubernetesLogFilterModel(this)
  internal val presentationSettingsStateFlow = MutableStateFlow(KubernetesLogPresentationSettings())
  internal val logsTabPanel: KubernetesContextLogsTabPanel = KubernetesContextLogsTabPanel(apiModel, this)
  internal val streamingLogsStatusFlow: StateFlow<Boolean> get() = logJobManager.streamingLogsStatusFlow
  internal val myTreeLogContainerLeafNodeDescriptorRegistry =
    ConcurrentHashMap<KubernetesContainerObject, ConcurrentHashMap<LogContainerNodeLeafDescriptor, CheckedTreeNode>>()
  private val viewMutex = Mutex()
  private val logs = ConcurrentSkipListSet<KubernetesContextLog>()
  private val logSize = AtomicLong(0L)
  /**
   * Both flows keep one extra buffered value and drop the oldest one, so emits never suspend and
   * bursts of updates collapse into the latest pending one.
   */
  private val logsSnapshots = MutableSharedFlow<List<KubernetesContextLogsTabPanel.LogLineEntry>>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val logUpdates = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  internal val hyperLinkRegistry = HyperLinkCachedCreator()

  init {
    // Registers this manager as a child of apiModel, so disposing the model disposes the manager.
    Disposer.register(apiModel, this)
    // The editor's cyclic buffer is 1024 bytes larger than the byte cap this class enforces on the
    // set.
    logsTabPanel.document.setCyclicBufferSize((MAX_LOGS_SIZE_WHICH_CAN_BE_SHOWN_IN_EDITOR_IN_BYTES + 1024).toInt())
    coroutineScope.launch { presentationSettingsStateFlow.collectLatest(presentationSettingsCollector(this@KubernetesContextLogsManager)) }
    coroutineScope.launch { logsSnapshots.collect(logsSnapshotsCollector(this@KubernetesContextLogsManager)) }
    // The update collector runs on Dispatchers.Default rather than in the scope's default context.
    coroutineScope.launch(Dispatchers.Default) { logUpdates.collect(logUpdatesCollector(this@KubernetesContextLogsManager)) }
  }

  /**
   * Logs rejected by the filter or the patterns return before the mutex is taken.
   */
  suspend fun addLogToEditorSafelyAndUpdateUI(log: KubernetesContextLog) {
    if (!filterModel.value.apply(log.message, log.timestamp)) return
    if (!applyPatterns(log.message)) return

    // Every kept log counts as its size plus one, so a 20-byte message adds 21 to logSize.
    return viewMutex.withLock {
      // The buffer is full and this log is newer than everything kept, so stop collecting
      if (logSize.get() + log.size + 1 > MAX_LOGS_SIZE_WHICH_CAN_BE_SHOWN_IN_EDITOR_IN_BYTES &&
          logs.last().timestamp < log.timestamp) {
        logsTabPanel.showIncompleteLogsPanel()
        // Thrown inside the caller's coroutine, so it ends the collection feeding this method, not
        // just this call.
        throw CancellationException("Stop collecting not relevant logs")
      }
      // add returns false for a log equal to one already kept, so duplicates change neither the
      // size nor the view.
      if (logs.add(log)) {
        logSize.addAndGet(log.size + 1)
        LOG.assertTrue(logs.contains(log))
        // Eviction uses pollLast, removing entries from the end of the set, possibly including the
        // log just added, until the total fits again.
        while (logSize.get() > MAX_LOGS_SIZE_WHICH_CAN_BE_SHOWN_IN_EDITOR_IN_BYTES) {
          val lastLog = logs.pollLast()
          logsTabPanel.showIncompleteLogsPanel()
          logSize.addAndGet(-(lastLog.size + 1))
        }
        onUpdate()
      }
    }
  }

  suspend fun clearLogs() {
    logsTabPanel.hideIncompleteLogsPanel()
    viewMutex.withLock {
      logs.clear()
      logSize.set(0L)
      onUpdate()
    }
  }

  /**
   * Caches one hyperlink per source container, allowing one more entry than there are current
   * containers and evicting in creation order.
   */
  inner class HyperLinkCachedCreator {
    private val capacity: Int get() = currentContainers.value.size + 1
    private val cache = ConcurrentSkipListMap<KubernetesContainerObject, HyperlinkInfo>()
    /**
     * Maps an increasing counter to the log that created each link, so firstEntry is always the
     * oldest link.
     */
    private val creationOrder = ConcurrentSkipListMap<Long, KubernetesContextLog>()
    private val creationCounter = AtomicLong()
    internal fun getLinkForLog(log: KubernetesContextLog): HyperlinkInfo {
      if (cache.containsKey(log.sourceContainerObject)) {
        return cache[log.sourceContainerObject]!!
      }
      // Evict the links created earliest until there is room for a new one
      while (cache.size >= capacity) {
        val oldestEntry = creationOrder.firstEntry()
        cache.remove(oldestEntry.value.sourceContainerObject)
        creationOrder.remove(oldestEntry.key)
      }
      cache[log.sourceContainerObject] = buildHyperLink(log)
      creationOrder[creationCounter.incrementAndGet()] = log
      return cache[log.sourceContainerObject]!!
    }

    private fun buildHyperLink(log: KubernetesContextLog): HyperlinkInfo {
      return LogHyperlinkInfo(log, this@KubernetesContextLogsManager)
    }
  }

  private fun onUpdate() {
    // Cannot fail in practice, because DROP_OLDEST lets tryEmit succeed even when the buffer is
    // full.
    check(logUpdates.tryEmit(Unit))
  }

  internal suspend fun takeSnapshot() {
    // Copies the set in its sorted order before the entries are built.
    val snapshot = logs.toList()
    logsSnapshots.emit(KubernetesContextLogsTabPanel.buildLogEntriesList(snapshot, presentationSettingsStateFlow.value, hyperLinkRegistry))
  }

  /**
   * Starting is the same as restarting, so calling it while already streaming restarts the jobs.
   */
  internal fun startStreamingLogs() {
    restartStreamingLogs()
  }

  internal fun restartStreamingLogs() {
    logJobManager.restartStreamingLogs()
  }

  internal fun stopStreaming() {
    logJobManager.stopStreaming()
  }

  internal fun launchDownloadLogs(): Job = logJobManager.launchDownloadLogs()

  internal fun applyPatterns(message: String): Boolean {
    // An exclusion match rejects the message even if a selected pattern also matches it.
    if (filterModel.excludedPatterns.value.any { pattern -> pattern.fitsCluster(message) }) {
      return false
    }
    return filterModel.selectedPatterns.value.let { selected ->
      selected.isEmpty() || selected.any { pattern -> pattern.fitsCluster(message) }
    }
  }

  internal suspend fun isScrolledToBottom(): Boolean {
    val scrollingModel = logsTabPanel.editor.scrollingModel
    // The visible area is read on the EDT; the view counts as scrolled to the bottom when its
    // lower edge reaches the content height.
    val visibleArea = withContext(Dispatchers.EDT) { scrollingModel.visibleArea }
    val contentHeight = logsTabPanel.editor.contentComponent.height
    return visibleArea.y + visibleArea.height >= contentHeight
  }

  /**
   * Nothing to release here; teardown relies on Disposer registrations.
   */
  override fun dispose() {}

  internal fun isJobManagerDisposed() = logJobManager.isDisposed()
}
