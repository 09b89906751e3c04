// Stand-in for the IDE platform's usage statistics: an event is written to the log with its field's value.
package com.intellij.internal.statistic.eventLog

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String, field: String) = EventId1<String>("$id.$eventId", field)
}

object EventFields {
  fun String(name: String, allowedValues: List<String>) = name
}

class EventId1<T>(private val eventId: String, private val field: String) {
  fun log(project: Project?, value: T) = Logger.getInstance("#statistics").info("$eventId {$field: $value}")
}
