package com.intellij.kubernetes.logs

import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.KubernetesContainerObject
import io.fabric8.kubernetes.api.model.Pod
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Timestamps as shown, in UTC; Select Date/Time reads the same form. */
val LOG_TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]").withZone(ZoneOffset.UTC)

/** The source of every cluster event line. */
val CLUSTER_EVENTS_SOURCE = KubernetesContainerObject(KubernetesBundle.message("k8s.logs.cluster.events"), Pod())

class KubernetesContextLog(val timestamp: Instant, val message: String, val sourceContainerObject: KubernetesContainerObject) :
  Comparable<KubernetesContextLog> {
  val source: String = sourceContainerObject.parentPod.metadata?.name?.let { "$it/${sourceContainerObject.name}" } ?: sourceContainerObject.name

  fun getPrettyTimestamp(): String = LOG_TIMESTAMP_FORMAT.format(timestamp)

  /** The UTF-8 bytes of the whole line, so the editor never holds more characters. */
  val size: Long = "[${getPrettyTimestamp()}]\t($source)\t$message".toByteArray().size.toLong()

  override fun compareTo(other: KubernetesContextLog) = compareValuesBy(this, other, { it.timestamp }, { it.source }, { it.message })
}
