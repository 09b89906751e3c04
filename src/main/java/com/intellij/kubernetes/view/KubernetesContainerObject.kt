/*
 * Identifies a container by its pod's name and its own name. Ordering, equality and hashing all
 * use that pair, so the same container from two separate pod listings counts as equal.
 */
package com.intellij.kubernetes.view

import io.fabric8.kubernetes.api.model.Pod
import java.util.Objects

class KubernetesContainerObject(val name: String, val parentPod: Pod) : Comparable<KubernetesContainerObject> {
  private val podName: String? get() = parentPod.metadata?.name

  override fun compareTo(other: KubernetesContainerObject) = compareValuesBy(this, other, { it.podName }, { it.name })
  override fun equals(other: Any?) = other is KubernetesContainerObject && compareTo(other) == 0
  override fun hashCode() = Objects.hash(podName, name)
  override fun toString() = name
}
