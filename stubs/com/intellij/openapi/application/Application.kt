// Stand-in for the IDE platform's application: its event thread (Swing's) and write actions on it.
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class Application {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()
  fun getApplication() = application
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
