// Stand-in for the IDE platform's save dialog, over a Swing file chooser. A test may put its own factory in
// place, as platform tests replace a service.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import java.io.File
import javax.swing.JFileChooser

class FileSaverDescriptor(val title: String, val description: String)

class VirtualFileWrapper(val file: File)

fun interface FileSaverDialog {
  fun save(fileName: String): VirtualFileWrapper?
}

open class FileChooserFactory {
  open fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = FileSaverDialog { fileName ->
    val chooser = JFileChooser().apply {
      dialogTitle = descriptor.title
      selectedFile = File(fileName)
    }
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) VirtualFileWrapper(chooser.selectedFile) else null
  }

  companion object {
    var service = FileChooserFactory()
    fun getInstance() = service
  }
}
