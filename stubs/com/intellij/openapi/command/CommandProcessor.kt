// Stand-in for the IDE platform's command processor: runs the command at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

enum class UndoConfirmationPolicy { DO_NOT_REQUEST_CONFIRMATION }

class CommandProcessor {
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

  companion object {
    fun getInstance() = CommandProcessor()
  }
}
