/*
 * Wraps a Kubernetes client so that disposing it closes the client, and lists the cluster's
 * containers. KubernetesApiModel registers the provider as its own disposable child, so disposing
 * the model also closes the client. Each getContainers call lists the pods again and yields one
 * sorted entry per container.
 */
package com.intellij.kubernetes.api

import com.intellij.kubernetes.view.KubernetesContainerObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import io.fabric8.kubernetes.client.KubernetesClient

class KubernetesApiProvider(val client: KubernetesClient) : Disposable {
  override fun dispose() = client.close()
}

class KubernetesApiModel(val project: Project, val apiProvider: KubernetesApiProvider) : Disposable {
  init {
    Disposer.register(this, apiProvider)
  }

  fun getContainers(): List<KubernetesContainerObject> =
    apiProvider.client.pods().list().items.flatMap { pod -> pod.spec.containers.map { KubernetesContainerObject(it.name, pod) } }.sorted()

  override fun dispose() {}
}
