/*
 * A Swing panel shows Kubernetes logs in a read-only editor, with a toolbar, a text filter field,
 * a collapsible time and sources strip, a warning for incomplete logs and a streaming indicator.
 * The companion turns each KubernetesContextLog into a line of LogEntry pieces: an optional
 * timestamp, an optional clickable source, and a message styled by log level.
 * updateTextAndHighlighting writes those lines into the document, keeps the unchanged leading
 * lines, and adds one range highlighter per new piece. Link pieces store their HyperlinkInfo on
 * the highlighter, which the editor's mouse listener reads on click. lastLogs holds the lines of
 * the last successful render and is what the next update compares against.
 */
package com.intellij.kubernetes.logs

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.KubernetesContainerObject
import com.intellij.kubernetes.view.ui.actions.logs.openLogsInEditor
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorBundle
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.ScrollToTheEndToolbarAction
import com.intellij.openapi.editor.actions.ToggleUseSoftWrapsToolbarAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.SoftWrapAppliancePlaces
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JSeparator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The panel is registered as a Disposer child of the API provider, so dispose runs when that
 * provider is disposed; dispose then releases the editor.
 */
@Suppress("LocalVariableName")
class KubernetesContextLogsTabPanel(val apiModel: KubernetesApiModel, internal val logsManager: KubernetesContextLogsManager) : JPanel(BorderLayout()), Disposable {
    /**
     * Styles, shared template entries and line builders used by every panel instance.
     */
    companion object {
        /**
         * The level styles are chosen by determineContentType: error and warning are bold, info
         * and debug are plain.
         */
        private val ERROR_OUTPUT = ConsoleViewContentType("KUBERNETES_ERROR", TextAttributes(JBColor.RED.darker(), null, null, null, Font.BOLD))
        private val WARNING_OUTPUT = ConsoleViewContentType("KUBERNETES_WARNING", TextAttributes(JBColor(Color(255, 165, 0), Color(255, 165, 0)).darker(), null, null, null, Font.BOLD))
        private val INFO_OUTPUT = ConsoleViewContentType("KUBERNETES_INFO", TextAttributes(JBColor.BLUE.darker(), null, null, null, Font.PLAIN))
        private val DEBUG_OUTPUT = ConsoleViewContentType("KUBERNETES_DEBUG", TextAttributes(JBColor.GRAY, null, null, null, Font.PLAIN))
        private val NORMAL_OUTPUT = ConsoleViewContentType.NORMAL_OUTPUT
        private val TIMESTAMP_CONTENT_TYPE = ConsoleViewContentType("KUBERNETES_TIMESTAMP", TextAttributes(JBColor.GRAY, null, null, null, Font.PLAIN))
        /**
         * Source links use the link foreground colour for both the text and the underline effect.
         */
        private val SOURCE_CONTENT_TYPE = ConsoleViewContentType("KUBERNETES_SOURCE",
            TextAttributes(
                JBColor.namedColor("Link.activeForeground", JBColor(0x589DF6, 0x589DF6)),
                null,
                JBColor.namedColor("Link.activeForeground", JBColor(0x589DF6, 0x589DF6)),
                EffectType.LINE_UNDERSCORE, Font.PLAIN
            )
        )

        /**
         * These wrap constants in Lazy so that fixed entries fit LogEntry's Lazy contentType;
         * message entries instead put off determineContentType until a highlighter reads the
         * value.
         */
        private val LAZY_NORMAL = lazy { NORMAL_OUTPUT }
        private val LAZY_SOURCE = lazy { SOURCE_CONTENT_TYPE }
        private val LAZY_TIMESTAMP = lazy { TIMESTAMP_CONTENT_TYPE }
        /**
         * These are templates only: createLogEntry copies them because each LogEntry carries its
         * own mutable highlighter slot.
         */
        private val OPENING_BRACKET_ENTRY = LogEntry("(", LAZY_NORMAL)
        private val CLOSING_BRACKET_TAB_ENTRY = LogEntry(")\t", LAZY_NORMAL)
        private val LINE_BREAK_ENTRY = LogEntry("\n", LAZY_NORMAL)
        /**
         * A link highlighter stores its HyperlinkInfo under this key, and the mouse listener reads
         * it back.
         */
        internal val HYPERLINK_INFO_KEY = Key.create<HyperlinkInfo>("HYPERLINK_INFO");

        /**
         * Opens a separate logs editor for one container, backed by a new
         * KubernetesContextLogsManager, so its container list and filters are separate from this
         * panel's manager.
         */
        fun onContainerHyperlinkClick(apiModel: KubernetesApiModel, container: KubernetesContainerObject) {
            val manager = KubernetesContextLogsManager(apiModel)
            manager.currentContainers.value = listOf(container)
            KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(
                manager.apiModel.project, "logs-highlight-navigation-action"
            )
            openLogsInEditor(apiModel.project, apiModel, apiModel.apiProvider, manager, this, container.name + " logs")
        }

        /**
         * Same as the container case, but with no containers and cluster events turned on, so the
         * new view shows only cluster events.
         */
        fun onEventHyperlinkClick(apiModel: KubernetesApiModel) {
            val manager = KubernetesContextLogsManager(apiModel)
            manager.currentContainers.value = emptyList()
            manager.addClusterEventsAsLogs.value = true
            KubernetesUsageTriggerCollector.LOGS_API_ACTION_TRIGGERED.log(
                manager.apiModel.project, "logs-highlight-navigation-action"
            )
            openLogsInEditor(apiModel.project, apiModel, apiModel.apiProvider, manager, this, "Cluster events")
        }

        /**
         * Each line is tagged with its position in logsList, counting from 0; the pieces come from
         * createLogEntry using the given settings.
         */
        internal fun buildLogEntriesList(logsList: List<KubernetesContextLog>,
                                         presentationSettings: KubernetesLogPresentationSettings,
                                         hyperLinkRegistry: KubernetesContextLogsManager.HyperLinkCachedCreator): List<LogLineEntry> {
            val logEntries: MutableList<LogLineEntry> = ArrayList()
            for ((line, log) in logsList.withIndex()) {
                logEntries.add(LogLineEntry(line, createLogEntry(presentationSettings, log, hyperLinkRegistry)))
            }
            return logEntries
        }

        /**
         * Pieces follow a fixed order: "[timestamp]\t", then "(", source, ")\t", then the message
         * plus "\n" (or a bare "\n" when the message is hidden). For example, with all settings
         * on, source "p/c" and message "ok" give "[ts]\t", "(", "p/c", ")\t", "ok\n".
         */
        private fun createLogEntry(
            presentationSettings: KubernetesLogPresentationSettings,
            log: KubernetesContextLog,
            hyperLinkRegistry: KubernetesContextLogsManager.HyperLinkCachedCreator
        ): MutableList<LogEntry> {
            val logLineEntries: MutableList<LogEntry> = ArrayList()

            if (presentationSettings.showTimestamp) {
                logLineEntries.add(LogEntry("[" + log.getPrettyTimestamp() + "]\t", LAZY_TIMESTAMP))
            }
            if (presentationSettings.showSource) {
                // Copying gives each line its own highlighter slot, so disposing one line's
                // highlighters leaves the other lines alone.
                logLineEntries.add(OPENING_BRACKET_ENTRY.copy())
                // The registry supplies the link for this log, and highlighting uses it to make
                // the source clickable.
                logLineEntries.add(LogEntry(log.source, LAZY_SOURCE, hyperLinkRegistry.getLinkForLog(log)))
                logLineEntries.add(CLOSING_BRACKET_TAB_ENTRY.copy())
            }
            if (presentationSettings.showMessage) {
                // Level detection is deferred until the highlighter asks for the style.
                logLineEntries.add(LogEntry("${log.message}\n", lazy { determineContentType(log) }))
            } else {
                logLineEntries.add(LINE_BREAK_ENTRY.copy())
            }

            return logLineEntries
        }

        /**
         * Picks the level whose keyword appears earliest in the message, ignoring case; matches
         * are plain substrings, so "stderr" counts as ERR. For example, "info: request error" has
         * INFO at 0 and ERROR at 14, so it gets INFO_OUTPUT. The Int.MAX_VALUE entry keeps the
         * list non-empty for minBy and wins only when no keyword is found.
         */
        private fun determineContentType(log: KubernetesContextLog): ConsoleViewContentType {
            val message = log.message
            return listOf(
                    message.indexOfAny(listOf("ERROR", "ERR"), ignoreCase = true) to ERROR_OUTPUT,
                    message.indexOfAny(listOf("WARNING", "WARN"), ignoreCase = true) to WARNING_OUTPUT,
                    message.indexOfAny(listOf("INFO"), ignoreCase = true) to INFO_OUTPUT,
                    message.indexOfAny(listOf("DEBUG"), ignoreCase = true) to DEBUG_OUTPUT,
                    Int.MAX_VALUE to NORMAL_OUTPUT,
                )
                .filter { it.first != -1 }
                .minBy { it.first }.second
        }
    }

    /**
     * Equality and hash use the message text alone, so the prefix comparison in
     * updateTextAndHighlighting treats entries with the same text but a different style, link or
     * highlighter as unchanged.
     */
    data class LogEntry(
        val message: @NlsSafe String,
        val contentType: Lazy<ConsoleViewContentType>,
        val hyperlinkInfo: HyperlinkInfo? = null,
        var highlighter: RangeHighlighter? = null,
    ) {
        override fun equals(other: Any?): Boolean = (other as? LogEntry)?.message == message
        override fun hashCode() = message.hashCode()
    }
    /**
     * Two lines are equal when their lineIndex matches and their entry lists match text for text,
     * piece by piece.
     */
    data class LogLineEntry(val lineIndex: Int, val logEntries: List<LogEntry>)


    private val project: Project
    internal val editor: Editor
    internal val document: Document
    val textFilterModel: KubernetesLogFilterModel
    val progressBar : JProgressBar
    val filterPanel : JPanel
    /**
     * Becomes false once the user clicks Hide; after that, showIncompleteLogsPanel does nothing
     * for the life of this panel.
     */
    private var canShowIncompleteLogsPanel = true
    private val incompleteLogsPanel = createIncompleteLogsPanel()
    val chevronDownAction: AnAction
    private val textTimeSliceLabel: JBLabel
    private val sourcesLabel: JBLabel
    private val timePeriodAndSourceField: JPanel
    private val streamingLogsLabel: JBLabel
    val textFilterField: MyK8sLogTextFilterField
    /**
     * Lines and highlighters from the last successful update, used as the base for the next
     * comparison.
     */
    private var lastLogs: List<LogLineEntry>
    init {
        project = apiModel.project
        val factory = EditorFactory.getInstance()
        document = factory.createDocument("")
        // Log replacements do not go into undo history for this document.
        UndoUtil.disableUndoFor(document)
        editor = factory.createEditor(document, project)
        setupEditor()
        // Ties this panel's lifetime to the API provider, so the editor is released when the
        // provider is disposed.
        Disposer.register(this.logsManager.apiModel.apiProvider, this)
        textFilterModel = this.logsManager.filterModel

        progressBar = JProgressBar()
        filterPanel = JPanel(BorderLayout())
        // Toggles the time and sources strip; the icon and text are then set to describe what the
        // next click will do.
        chevronDownAction = object : AnAction(AllIcons.General.ChevronDown) {
            override fun actionPerformed(e: AnActionEvent) {
                val isVisible = timePeriodAndSourceField.isVisible
                timePeriodAndSourceField.isVisible = !isVisible
                e.presentation.icon = if (isVisible) AllIcons.General.ChevronDown else AllIcons.General.ChevronUp
                e.presentation.text = if (isVisible) KubernetesBundle.message("k8s.logs.action.show.time.slice.text")
                else KubernetesBundle.message("k8s.logs.action.hide.time.slice.text")
                timePeriodAndSourceField.repaint()
            }
        }

        textTimeSliceLabel = JBLabel().apply {
            toolTipText = KubernetesBundle.message("k8s.logs.tooltip.shows.current.log.time.period.sources")
            border = JBUI.Borders.empty(5)
            isVisible = true
        }

        sourcesLabel = JBLabel().apply {
            toolTipText = KubernetesBundle.message("k8s.logs.tooltip.shows.current.log.sources")
            border = JBUI.Borders.empty(5)
            text = KubernetesBundle.message("k8s.logs.label.sources.not.available")
            isVisible = true
        }

        // Hidden until the chevron action opens it.
        timePeriodAndSourceField = JPanel(BorderLayout()).apply {
            isVisible = false
            add(JSeparator(), BorderLayout.NORTH)
            add(textTimeSliceLabel, BorderLayout.WEST)
            add(sourcesLabel, BorderLayout.CENTER)
        }

        val actionManager = ActionManager.getInstance()
        val logFiltersActionGroup = DefaultActionGroup().apply {
            add(chevronDownAction)
            addSeparator()
            add(object : ScrollToTheEndToolbarAction(editor) {
                override fun actionPerformed(e: AnActionEvent) {
                    editor.scrollingModel.scrollVertically(editor.document.text.length)
                }
            })
            add(object : ToggleUseSoftWrapsToolbarAction(SoftWrapAppliancePlaces.MAIN_EDITOR) {
                // Soft-wrap toggling always targets this panel's editor instead of one found from
                // the event context.
                override fun getEditor(e: AnActionEvent) = this@KubernetesContextLogsTabPanel.editor
            })
            add(actionManager.getAction("Kubernetes.Logs.Download.Filtered.Context.Logs.Action"))
            addSeparator()
            add(actionManager.getAction("Kubernetes.Logs.Open.Pattern.Matching.Action"))
            add(actionManager.getAction("Kubernetes.Logs.Change.Logs.Sources"))
            add(actionManager.getAction("Kubernetes.Logs.Select.Date.Time.Action"))
            add(actionManager.getAction("Kubernetes.Logs.Edit.Log.Columns.Action"))
            addSeparator()
            add(actionManager.getAction("Kubernetes.Logs.Clear.Logs.Filters.Action"))
        }
        val actionsToolbar = actionManager.createActionToolbar(getLogActionsToolbarPlaceName(), logFiltersActionGroup, true)
        // Toolbar actions take their data context from this panel.
        actionsToolbar.targetComponent = this
        textFilterField = buildLogsFilterField(textFilterModel, this.logsManager)
        val filter = Wrapper(textFilterField.component).apply {
            accessibleContext.accessibleName = KubernetesBundle.message("k8s.logs.filter.logs.text")
        }
        streamingLogsLabel = JBLabel(KubernetesBundle.message("k8s.logs.label.streaming.logs")).apply {
            isVisible = false
            toolTipText = KubernetesBundle.message("k8s.logs.tooltip.streaming.filtering.logs.from.cluster")
            border = JBUI.Borders.empty(0, 5)
            foreground = JBColor.GRAY
        }
        progressBar.apply {
            isIndeterminate = true
            // The width is read during construction, before layout, so only the height of 3 is
            // meaningful here.
            preferredSize = Dimension(this@KubernetesContextLogsTabPanel.width, 3)
            background = Gray._238
            foreground = JBColor(Color(0, 122, 204), Color(0, 122, 204))
            border = JBUI.Borders.empty()
            isVisible = false
            toolTipText = KubernetesBundle.message("k8s.logs.label.streaming.logs")
        }
        filterPanel.add(actionsToolbar.component, BorderLayout.WEST)
        filterPanel.add(filter, BorderLayout.CENTER)
        filterPanel.add(incompleteLogsPanel, BorderLayout.NORTH)
        filterPanel.add(streamingLogsLabel, BorderLayout.EAST)

        val toolbarPanel = JPanel(BorderLayout()).apply {
            add(filterPanel, BorderLayout.NORTH)
            add(timePeriodAndSourceField, BorderLayout.CENTER)
            add(progressBar, BorderLayout.SOUTH)
        }
        add(toolbarPanel, BorderLayout.NORTH)

        // collectLatest drops a pending status if a newer one arrives, so the label follows the
        // latest streaming state.
        this.logsManager.coroutineScope.launch {
            this@KubernetesContextLogsTabPanel.logsManager.streamingLogsStatusFlow
                .collectLatest { isStreaming ->
                    if (isStreaming) showStreamingLogsText() else hideLogsStreamingProgressStatusText()
                }
        }
        // With an empty base, the first update shares no prefix and writes all the text.
        this.lastLogs = listOf()
    }

    /**
     * Makes the editor a read-only viewer without line numbers or a gutter background, and adds
     * the click listener that follows links.
     */
    private fun setupEditor() {
        (editor as EditorImpl).apply {
            settings.isLineNumbersShown = false
            gutterComponentEx.setPaintBackground(false)
            setViewer(true)
            contentComponent.addMouseListener(createMouseListener())
        }
        add(editor.component, BorderLayout.CENTER)

    }

    private fun createMouseListener() = object : MouseAdapter() {
            // The click offset is matched against every highlighter. The range check includes the
            // start but not the end, and the loop stops at the first highlighter covering the
            // offset, whether or not it has a link.
            override fun mouseClicked(e: MouseEvent) {
                val position = editor.xyToLogicalPosition(e.point)
                val offset = editor.logicalPositionToOffset(position)
                val markupModel = DocumentMarkupModel.forDocument(document, project, false)

                for (highlighter in markupModel.allHighlighters) {
                    if (highlighter.startOffset <= offset && highlighter.endOffset > offset) {
                        highlighter.getUserData(HYPERLINK_INFO_KEY)?.navigate(project)
                        break
                    }
                }
            }
        }

    /**
     * The editor is released later on the event thread, not within the dispose call.
     */
    override fun dispose() {
        ApplicationManager.getApplication().invokeLater { EditorFactory.getInstance().releaseEditor(editor) }
    }

    internal fun hideIncompleteLogsPanel() {
        incompleteLogsPanel.isVisible = false
    }

    internal fun showIncompleteLogsPanel() {
        if (!canShowIncompleteLogsPanel) return
        incompleteLogsPanel.isVisible = true
    }

    /**
     * Offers three actions: download the full logs, hide the panel for good, or open the
     * Kubernetes settings page. The panel starts hidden.
     */
    private fun createIncompleteLogsPanel() = EditorNotificationPanel(EditorColors.GUTTER_BACKGROUND,
        EditorNotificationPanel.Status.Warning).apply {
        createActionLabel(KubernetesBundle.message("k8s.logs.large.logs.notification.panel.action.label.download")) {
            logsManager.launchDownloadLogs()
        }
        createActionLabel(EditorBundle.message("notification.hide.message")) {
            canShowIncompleteLogsPanel = false
            hideIncompleteLogsPanel()
        }
        createActionLabel(KubernetesBundle.message("k8s.logs.link.label.settings")) {
            navigateToAdvancedSettings()
        }
        text = KubernetesBundle.message("k8s.logs.large.logs.warning.panel.html.text")
        isVisible = false
    }

    private fun navigateToAdvancedSettings() {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, KubernetesBundle.message("configurable.name.kubernetes"))
    }

    internal fun showStreamingLogsText() { streamingLogsLabel.isVisible = true }
    internal fun hideLogsStreamingProgressStatusText() {streamingLogsLabel.isVisible = false}

    internal fun updateTimePeriodAndSourcesFields(
        timeSlice: TimeSlice,
        sources: List<KubernetesContainerObject>,
        addEvents: Boolean
    ) {
        textTimeSliceLabel.text = getTimeSliceHtmlDescription(timeSlice)
        // Groups containers by pod name, using "Unknown Pod" when the name is missing, in
        // descending name order; for example, pods "api" and "web" are listed as web, then api.
        val containersByPod = sources.groupBy { it.parentPod.metadata?.name ?: "Unknown Pod" }.toList().sortedByDescending { it.first }
        sourcesLabel.text = getFormattedSourcesHtml(containersByPod, addEvents)
        timePeriodAndSourceField.repaint()
    }
    fun showProgressBar() { progressBar.isVisible = true }
    fun hideProgressBar() { progressBar.isVisible = false }

    /**
     * Replaces only the changed tail of the document and highlights it. It must run in a
     * coroutine, because the text edit goes through the suspending writeAction. If an exception
     * other than cancellation occurs, it is logged and not rethrown.
     */
    suspend fun updateTextAndHighlighting(logsList: List<LogLineEntry>) {
        val cachedLogs: MutableList<LogLineEntry> = logsList.toMutableList()

        // Unchanged leading lines keep their entries and highlighters; only the tail is replaced
        var commonPrefix = 0
        while (lastLogs.getOrNull(commonPrefix) != null && cachedLogs.getOrNull(commonPrefix) != null) {
            if (lastLogs[commonPrefix].logEntries != cachedLogs[commonPrefix].logEntries) {
                break
            } else {
                // Reusing the old object keeps its live highlighters referenced, so a later update
                // can still dispose them.
                cachedLogs[commonPrefix] = lastLogs[commonPrefix]
                commonPrefix++
            }
        }
        // Highlighters after the prefix are disposed before the text they cover is replaced.
        lastLogs.drop(commonPrefix).forEach { logLine ->
            logLine.logEntries.forEach { log ->
                log.highlighter?.dispose()
            }
        }

        try {
            val markupModel = DocumentMarkupModel.forDocument(document, apiModel.project, false)

            // This treats each earlier log line as exactly one document line, so the prefix length
            // is also the first line to rewrite.
            val commonTextOffset = document.getLineStartOffset(commonPrefix)

            val newTextForReplacement = logsList.drop(commonPrefix).flatMap { it.logEntries }.joinToString("") { it.message }

            // The replacement runs inside a write action and a command, as the platform requires
            // for document edits.
            writeAction {
                CommandProcessor.getInstance().executeCommand(project,
                    {
                        document.replaceString(commonTextOffset, document.textLength, newTextForReplacement)
                    },
                    "LogTextReplacement",
                    UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION
                )
            }

            // Checks that the full document equals all the pieces joined together. If not, it logs
            // an error and returns before adding highlighters, leaving lastLogs as it was.
            val newText = logsList.flatMap { it.logEntries }.joinToString("") { it.message }
            if (document.text != newText) {
                Logger.getInstance(KubernetesContextLogsManager::class.java).error("Have to be the same")
                return
            }

            // Only lines after the prefix get new highlighters. Each piece's start is the line
            // start plus the lengths of the pieces before it in that line.
            cachedLogs.withIndex().drop(commonPrefix).forEach { (currentLine, logLine) ->
                var startOffset = document.getLineStartOffset(currentLine)
                for (log in logLine.logEntries) {
                    val hyperlink = log.hyperlinkInfo
                    if (hyperlink != null) {
                        // Link pieces always use the source style, whatever their contentType
                        // says, and carry their HyperlinkInfo for the mouse listener.
                        val highlighter = markupModel.addRangeHighlighter(
                            startOffset,
                            startOffset + log.message.length,
                            HighlighterLayer.ADDITIONAL_SYNTAX,
                            SOURCE_CONTENT_TYPE.getAttributes(),
                            HighlighterTargetArea.EXACT_RANGE
                        )
                        log.highlighter = highlighter
                        highlighter.putUserData(HYPERLINK_INFO_KEY, hyperlink)
                    } else {
                        // Reading contentType.value here is where the deferred level detection
                        // actually runs.
                        log.highlighter = markupModel.addRangeHighlighter(
                            startOffset,
                            startOffset + log.message.length,
                            HighlighterLayer.ADDITIONAL_SYNTAX,
                            log.contentType.value.getAttributes(),
                            HighlighterTargetArea.EXACT_RANGE
                        )
                    }
                    startOffset += log.message.length
                }
            }
        } catch (e: Exception) {
            // Keeping only the prefix means the next call rewrites and re-highlights everything
            // after it. Cancellation is rethrown after that reset.
            lastLogs = cachedLogs.take(commonPrefix)
            if (e is CancellationException) throw e
            Logger.getInstance(LogLineEntry::class.java).error(e)
            return
        }
        // Success records the merged list, so reused prefix lines and newly highlighted lines
        // become the base for the next diff.
        lastLogs = cachedLogs
    }
}
