// Stand-in for the IDE platform's hyperlink: what a click on a link in text does.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
  fun navigate(project: Project)
}
