/*
 * Tests the logs tab end to end against a cluster read from test resources. Every test except the
 * last starts from streamed(), which opens the logs through openClusterLogs and waits for the five
 * container lines. The tests then drive the UI: they click toolbar buttons found by tooltip or
 * text, answer dialogs through DialogWrapper.answer, and poll the document with eventually until
 * it matches. Lines are compared in their shown form: bracketed UTC time, tab, source, tab,
 * message.
 */
package com.intellij.kubernetes.logs

import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.fileChooser.VirtualFileWrapper
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.EditorNotificationPanel
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTextField
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import sandbox.openClusterLogs

class KubernetesLogsTest {
  /**
   * This directory is handed to openClusterLogs as the cluster to read.
   */
  private val cluster = File("src/test/resources/cluster")
  /**
   * The five container lines in the order the tab shows them, sorted by time across api/server and
   * db/main.
   */
  private val all = listOf(
    "[2026-01-01 10:00:00.000]\t(api/server)\tINFO started in 12 ms",
    "[2026-01-01 10:01:00.000]\t(db/main)\tDEBUG checkpoint",
    "[2026-01-01 10:02:00.000]\t(api/server)\tERROR request 7 failed",
    "[2026-01-01 10:03:00.000]\t(db/main)\tWARN slow query",
    "[2026-01-01 10:04:00.000]\t(api/server)\tINFO started in 15 ms",
  )
  /**
   * The source column of an event line shows only the bundle's cluster events name, because that
   * source's pod has no name.
   */
  private val event = "[2026-01-01 10:05:00.000]\t(cluster events)\tWarning BackOff: restarting"

  /**
   * Flattens a component and all of its descendants, depth first, so a whole panel can be
   * searched.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())
  /**
   * Toolbar buttons are matched by tooltip and plain buttons by text; doClick(0) presses without a
   * delay.
   */
  private fun Component.click(text: String) = tree().filterIsInstance<AbstractButton>().first { it.toolTipText == text || it.text == text }.doClick(0)
  /**
   * Every shown line ends with a newline, so the last element of the split is empty and is
   * dropped.
   */
  private fun lines(manager: KubernetesContextLogsManager) = manager.logsTabPanel.document.text.lines().dropLast(1)
  private fun highlighters(manager: KubernetesContextLogsManager) = DocumentMarkupModel.forDocument(manager.logsTabPanel.document, null, false).allHighlighters
  /**
   * For example, time(2) is 10:02 UTC, and a negative count of minutes gives a time before 10:00.
   */
  private fun time(minutes: Long): Instant = Instant.parse("2026-01-01T10:00:00Z").plusSeconds(60 * minutes)

  /**
   * Polls every 20 ms for up to 10 s and then asserts once, so a timeout fails showing the last
   * value seen.
   */
  private fun <T> eventually(expected: T, actual: () -> T) {
    val end = System.currentTimeMillis() + 10_000
    while (actual() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(expected, actual())
  }

  private fun streamed() = openClusterLogs(cluster).also { manager -> eventually(all) { lines(manager) } }

  private fun answerDialog(answer: (List<Component>) -> Unit) {
    // The answer receives the dialog's components and then presses OK.
    DialogWrapper.answer = { dialog -> answer(dialog.contentPanel!!.tree()); dialog.clickOk() }
  }

  @Test
  fun `lines handed from two containers show in time order, with columns and level colours`() {
    // This is a second manager over the same model with no streaming started, so only the two
    // lines handed in below appear.
    val manager = KubernetesContextLogsManager(streamed().apiModel)
    // getContainers sorts by pod name, so api comes before db.
    val (api, db) = manager.apiModel.getContainers()
    runBlocking {
      // The newer line is added first, to show that the editor orders lines by time rather than by
      // arrival.
      manager.addLogToEditorSafelyAndUpdateUI(KubernetesContextLog(time(2), "ERROR request 7 failed", api))
      manager.addLogToEditorSafelyAndUpdateUI(KubernetesContextLog(time(1), "DEBUG checkpoint", db))
    }
    eventually(all.subList(1, 3)) { lines(manager) }
    // Expected colours: darker red for the ERROR line, gray for the DEBUG line, and the link
    // colour for the db/main source.
    eventually(listOf(Color.RED.darker(), Color.GRAY, Color(0x589DF6))) {
      val colours = highlighters(manager).associate { manager.logsTabPanel.document.text.substring(it.startOffset, it.endOffset) to it.textAttributes.foregroundColor }
      listOf("ERROR request 7 failed\n", "DEBUG checkpoint\n", "db/main").map(colours::get)
    }
  }

  @Test
  fun `streaming reads the containers and the events, and stops`() {
    val manager = streamed()
    // Events are read only after a restart, because readLogs checks this flag when it starts.
    manager.addClusterEventsAsLogs.value = true
    manager.restartStreamingLogs()
    eventually(all + event) { lines(manager) }
    // The header lists each pod with its containers, followed by the events.
    assertTrue(manager.logsTabPanel.tree().any { it is JLabel && it.text == "<html>Sources: <b>db</b>: main; <b>api</b>: server; cluster events</html>" })
    manager.stopStreaming()
    // After stopping, both the status flow and the progress bar must settle to off.
    eventually(false) { manager.streamingLogsStatusFlow.value || manager.logsTabPanel.progressBar.isVisible }
  }

  @Test
  fun `filter field keeps matching lines, and Clear Filters brings all back`() {
    val manager = streamed()
    // postActionEvent fires the field's action listener, as Enter would, and the filter is
    // case-insensitive, so "error" matches "ERROR".
    manager.logsTabPanel.textFilterField.component.apply { text = "error" }.postActionEvent()
    eventually(all.subList(2, 3)) { lines(manager) }
    // Clear Filters must also empty the field itself, which is checked below.
    manager.logsTabPanel.click("Clear Filters")
    eventually(all) { lines(manager) }
    assertEquals("", manager.logsTabPanel.textFilterField.component.text)
  }

  @Test
  fun `Select Date Time refuses no date and keeps the lines of the period`() {
    val manager = streamed()
    // The first OK is refused because "yesterday" is not a date, so the dialog stays open for the
    // second OK.
    DialogWrapper.answer = { dialog ->
      val (from, to) = dialog.contentPanel!!.tree().filterIsInstance<JTextField>()
      from.text = "yesterday"
      assertFalse(dialog.clickOk())
      from.text = "2026-01-01 10:01:00"
      to.text = "2026-01-01 10:03:00"
      dialog.clickOk()
    }
    manager.logsTabPanel.click("Select Date/Time")
    // Both bounds are inclusive, so the lines at 10:01, 10:02 and 10:03 are kept.
    eventually(all.subList(1, 4)) { lines(manager) }
  }

  @Test
  fun `Change Logs Sources sets the containers and the events`() {
    val manager = streamed()
    // Unchecking the single leaf of server drops that container while db/main stays, and the
    // checkbox turns events on.
    answerDialog { components ->
      manager.myTreeLogContainerLeafNodeDescriptorRegistry.entries.first { it.key.name == "server" }.value.values.single().isChecked = false
      components.filterIsInstance<JCheckBox>().first { it.text == "cluster events" }.isSelected = true
    }
    manager.logsTabPanel.click("Change Logs Sources")
    // What remains is the two db/main lines and the event line.
    eventually(listOf(all[1], all[3], event)) { lines(manager) }
  }

  @Test
  fun `Edit Log Columns draws the lines again with the chosen columns`() {
    val manager = streamed()
    // The first two boxes are timestamp and source, so only the messages remain.
    answerDialog { components -> components.filterIsInstance<JCheckBox>().take(2).forEach { it.isSelected = false } }
    manager.logsTabPanel.click("Edit Log Columns")
    // With only the message column shown, each line is the text after its last tab.
    eventually(all.map { it.substringAfterLast('\t') }) { lines(manager) }
    answerDialog { components -> components.filterIsInstance<JCheckBox>().forEach { it.isSelected = true } }
    manager.logsTabPanel.click("Edit Log Columns")
    eventually(all) { lines(manager) }
  }

  @Test
  fun `Pattern Matching excludes the lines of a pattern`() {
    val manager = streamed()
    // The combo box follows its label in the grid, so index + 1 finds it, and index 2 means
    // exclude. Both "started in 12 ms" and "started in 15 ms" fit this pattern because 12 and 15
    // contain digits.
    answerDialog { components ->
      val label = components.first { it is JLabel && it.text == "INFO started in * ms" }
      (components[components.indexOf(label) + 1] as JComboBox<*>).selectedIndex = 2
    }
    manager.logsTabPanel.click("Pattern Matching")
    // Both INFO lines are excluded, leaving the lines from 10:01 to 10:03.
    eventually(all.subList(1, 4)) { lines(manager) }
  }

  @Test
  fun `Download writes the filtered lines as the editor shows them`() {
    val manager = streamed()
    val file = File.createTempFile("logs", ".log")
    // The save dialog always returns the temporary file, so no real dialog appears.
    FileChooserFactory.service = object : FileChooserFactory() {
      override fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = FileSaverDialog { VirtualFileWrapper(file) }
    }
    // Only the two "started in … ms" lines contain "ms".
    manager.logsTabPanel.textFilterField.component.apply { text = "ms" }.postActionEvent()
    manager.logsTabPanel.click("Download")
    // The file holds the kept lines in time order, with every column, each line ending in a
    // newline.
    eventually("${all[0]}\n${all[4]}\n") { file.readText() }
  }

  @Test
  fun `a click on a source opens its container's tab, and on an event the cluster events tab`() {
    val manager = streamed()
    manager.addClusterEventsAsLogs.value = true
    manager.restartStreamingLogs()
    // Link infos come from the highlighters' user data; distinct leaves one per source, which is
    // two containers and the events.
    val links = { highlighters(manager).mapNotNull { it.getUserData(KubernetesContextLogsTabPanel.HYPERLINK_INFO_KEY) }.distinct() }
    eventually(3) { links().size }
    // Each click opens one tab, added after the tab already open.
    links().forEach { it.navigate(manager.apiModel.project) }
    val tabs = FileEditorManager.getInstance(manager.apiModel.project).tabs
    assertEquals(listOf("cluster logs", "server logs", "main logs", "Cluster events"), (0 until tabs.tabCount).map(tabs::getTitleAt))
    // The tab for the main container reads only that container's lines.
    eventually(listOf(all[1], all[3])) { lines((tabs.getComponentAt(2) as KubernetesContextLogsTabPanel).logsManager) }
  }

  @Test
  fun `past the byte limit the oldest lines stay and the warning shows until hidden`() {
    val manager = streamed()
    val container = manager.currentContainers.value.first()
    // Each added line carries about a thousand bytes of text, so the 1,048,576-byte cap is reached
    // after roughly a thousand lines.
    val line = "x".repeat(1000)
    var added = 0
    runBlocking {
      try {
        // The loop ends only when adding throws CancellationException, which this test takes as
        // the cap being reached. added counts only the lines that were accepted.
        while (true) manager.addLogToEditorSafelyAndUpdateUI(KubernetesContextLog(time(10L + added), "$added $line", container)).also { added++ }
      } catch (_: CancellationException) {
      }
    }
    val warning = manager.logsTabPanel.tree().filterIsInstance<EditorNotificationPanel>().single()
    assertTrue(warning.isVisible)
    // All five streamed lines and every accepted line are kept, and the oldest line is still
    // first.
    eventually(5 + added to all[0]) { lines(manager).let { it.size to it.firstOrNull() } }
    warning.click("Hide")
    // After the warning is hidden, a line older than all the others still goes in at the top, and
    // the newest added line drops off the end.
    runBlocking { manager.addLogToEditorSafelyAndUpdateUI(KubernetesContextLog(time(-1), "older $line", container)) }
    eventually("older $line" to "${added - 2} $line") { lines(manager).let { it.firstOrNull()?.substringAfterLast('\t') to it.lastOrNull()?.substringAfterLast('\t') } }
    // The warning stays hidden after this insert.
    assertFalse(warning.isVisible)
  }

  @Test
  fun `chevron shows and hides the period line, and Soft-Wrap acts on the editor`() {
    val panel = openClusterLogs(cluster).logsTabPanel
    // The chevron starts pointing down.
    val chevron = panel.tree().filterIsInstance<AbstractButton>().first { it.icon === AllIcons.General.ChevronDown }
    chevron.doClick(0)
    assertEquals(AllIcons.General.ChevronUp to "Hide Time Period and Sources", chevron.icon to chevron.toolTipText)
    chevron.doClick(0)
    assertEquals(AllIcons.General.ChevronDown to "Show Time Period and Sources", chevron.icon to chevron.toolTipText)
    panel.click("Soft-Wrap")
    // The soft-wrap toggle changes the editor's own settings.
    assertTrue((panel.editor as EditorImpl).settings.isUseSoftWraps)
  }
}
