package com.intellij.kubernetes.logs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

data class TimeSlice(val from: Instant? = null, val to: Instant? = null) {
  operator fun contains(time: Instant) = (from == null || time >= from) && (to == null || time <= to)
}

/** The text (a case-insensitive substring) and the time slice that a line must match. */
data class KubernetesLogFilter(val text: String = "", val timeSlice: TimeSlice = TimeSlice()) {
  fun apply(message: String, timestamp: Instant) = message.contains(text, ignoreCase = true) && timestamp in timeSlice
}

/** A message whose words holding a digit are wildcards; a message fits it word for word. */
data class LogPattern(val text: String) : Comparable<LogPattern> {
  private val words = text.split(' ')

  fun fitsCluster(message: String): Boolean {
    val messageWords = message.split(' ')
    return messageWords.size == words.size && words.zip(messageWords).all { (word, messageWord) -> word == WILDCARD || word == messageWord }
  }

  override fun compareTo(other: LogPattern) = text.compareTo(other.text)

  companion object {
    private const val WILDCARD = "*"
    fun of(message: String) = LogPattern(message.split(' ').joinToString(" ") { if (it.any(Char::isDigit)) WILDCARD else it })
  }
}

class KubernetesLogFilterModel(private val manager: KubernetesContextLogsManager) {
  @Volatile
  var value = KubernetesLogFilter()
  val selectedPatterns = MutableStateFlow(emptyList<LogPattern>())
  val excludedPatterns = MutableStateFlow(emptyList<LogPattern>())
  /** The patterns of the lines read since the last restart. */
  val readPatterns: MutableSet<LogPattern> = ConcurrentHashMap.newKeySet()

  fun update(
    text: String = value.text,
    timeSlice: TimeSlice = value.timeSlice,
    selected: List<LogPattern> = selectedPatterns.value,
    excluded: List<LogPattern> = excludedPatterns.value,
  ) {
    value = KubernetesLogFilter(text, timeSlice)
    selectedPatterns.value = selected
    excludedPatterns.value = excluded
    manager.restartStreamingLogs()
  }
}
