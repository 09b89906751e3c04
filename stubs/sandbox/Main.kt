// The start: does the IDE's part and no more. Starts the cluster stand-in on a folder (the sample, or the
// first argument) and opens a window with the logs tab of all its containers.
package sandbox

import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.logs.KubernetesContextLogsManager
import com.intellij.kubernetes.view.ui.actions.logs.openLogsInEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.io.File
import javax.swing.JFrame
import javax.swing.SwingUtilities

fun openClusterLogs(folder: File): KubernetesContextLogsManager {
  val apiModel = KubernetesApiModel(Project(folder.name), KubernetesApiProvider(startMockCluster(folder).createClient()))
  val manager = KubernetesContextLogsManager(apiModel)
  manager.currentContainers.value = apiModel.getContainers()
  openLogsInEditor(apiModel.project, apiModel, apiModel.apiProvider, manager, apiModel, "${folder.name} logs")
  return manager
}

fun main(args: Array<String>) = SwingUtilities.invokeLater {
  val manager = openClusterLogs(File(args.firstOrNull() ?: "stubs/sample-cluster"))
  JFrame("Kubernetes logs: ${manager.apiModel.project.name}").apply {
    contentPane = FileEditorManager.getInstance(manager.apiModel.project).tabs
    defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    setSize(1200, 700)
    isVisible = true
  }
}
