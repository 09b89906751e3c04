// Stand-in for the IDE platform's editor tabs: a file opens with the providers that META-INF/plugin.xml
// registers, each editor in a tab.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.actionSystem.pluginClass
import com.intellij.openapi.actionSystem.pluginXml
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JTabbedPane

interface FileEditor {
  val component: JComponent
}

interface FileEditorProvider {
  fun accept(project: Project, file: LightVirtualFile): Boolean
  fun createEditor(project: Project, file: LightVirtualFile): FileEditor
}

class FileEditorManager(private val project: Project) {
  val tabs = JTabbedPane()

  fun openFile(file: LightVirtualFile, focusEditor: Boolean) {
    // A file that is already open gets more tabs here, where the platform reuses its open editor.
    providers.filter { it.accept(project, file) }.forEach { tabs.addTab(file.name, it.createEditor(project, file).component) }
    if (focusEditor) tabs.selectedIndex = tabs.tabCount - 1
  }

  companion object {
    private val providers by lazy { pluginXml("fileEditorProvider").map { pluginClass<FileEditorProvider>(it, "implementation") } }
    private val instances = ConcurrentHashMap<Project, FileEditorManager>()
    fun getInstance(project: Project) = instances.getOrPut(project) { FileEditorManager(project) }
  }
}
