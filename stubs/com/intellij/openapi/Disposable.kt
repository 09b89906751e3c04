// Stand-in for the IDE platform's Disposable: something that frees what it holds.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
