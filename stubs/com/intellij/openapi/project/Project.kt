// Stand-in for the IDE platform's project: the host creates one per opened project.
package com.intellij.openapi.project

class Project(val name: String)
