// Stand-in for the IDE platform's disposal tree, user-data keys and the NlsSafe marker.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = HashSet<Disposable>()

  /**
   * A parent that is already disposed is accepted here, while the platform throws for it.
   */
  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  fun dispose(disposable: Disposable) {
    val own = synchronized(this) { if (disposed.add(disposable)) children.remove(disposable).orEmpty() else return }
    own.asReversed().forEach(::dispose)
    disposable.dispose()
  }

  @Synchronized
  fun isDisposed(disposable: Disposable) = disposable in disposed
}

class Key<T>(val name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

@Target(AnnotationTarget.TYPE)
annotation class NlsSafe
