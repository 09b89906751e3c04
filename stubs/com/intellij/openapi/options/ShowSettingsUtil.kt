// Stand-in for the IDE platform's settings dialog: a window titled Settings, at the named page.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project?, name: String) = JOptionPane.showMessageDialog(null, name, "Settings", JOptionPane.PLAIN_MESSAGE)

  companion object {
    fun getInstance() = ShowSettingsUtil()
  }
}
