/*
 * Opens a logs manager's tab panel as an editor tab. KubernetesLogsFile carries the manager inside
 * a light virtual file. The provider accepts only such files and returns the manager's panel as
 * the editor component. openLogsInEditor opens such a file and then starts the manager's
 * streaming.
 */
package com.intellij.kubernetes.view.ui.actions.logs

import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.view.KubernetesContainerObject
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import javax.swing.JComponent

class LogContainerNodeLeafDescriptor(val container: KubernetesContainerObject) {
  /**
   * The checkbox tree labels each leaf with this text, which is the container's name.
   */
  override fun toString() = container.name
}

class KubernetesLogsFile(title: String, val manager: KubernetesContextLogsManager) : LightVirtualFile(title)

class KubernetesLogsFileEditorProvider : FileEditorProvider {
  /**
   * Only files that carry a manager are accepted, so createEditor can cast without checking.
   */
  override fun accept(project: Project, file: LightVirtualFile) = file is KubernetesLogsFile

  override fun createEditor(project: Project, file: LightVirtualFile) = object : FileEditor {
    override val component: JComponent = (file as KubernetesLogsFile).manager.logsTabPanel
  }
}

/** Opens the manager's panel in an editor tab, and starts its reading. */
@Suppress("UNUSED_PARAMETER")
fun openLogsInEditor(
  project: Project,
  apiModel: KubernetesApiModel,
  apiProvider: KubernetesApiProvider,
  manager: KubernetesContextLogsManager,
  requestor: Any,
  title: String,
) {
  FileEditorManager.getInstance(project).openFile(KubernetesLogsFile(title, manager), true)
  // apiModel, apiProvider and requestor are unused; only the manager and the title take part.
  manager.startStreamingLogs()
}
