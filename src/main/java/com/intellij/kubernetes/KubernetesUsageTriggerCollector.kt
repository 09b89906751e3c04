/*
 * Registers the "kubernetes" statistics event group with one event, which records the triggered
 * logs API action; the action field accepts only "logs-highlight-navigation-action".
 */
package com.intellij.kubernetes

import com.intellij.internal.statistic.eventLog.EventFields
import com.intellij.internal.statistic.eventLog.EventLogGroup

object KubernetesUsageTriggerCollector {
  private val GROUP = EventLogGroup("kubernetes", 1)
  val LOGS_API_ACTION_TRIGGERED = GROUP.registerEvent("logs.api.action.triggered",
    EventFields.String("action", listOf("logs-highlight-navigation-action")))
}
