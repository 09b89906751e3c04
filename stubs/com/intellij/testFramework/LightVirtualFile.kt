// Stand-in for the IDE platform's light virtual file: a named file that lives only in memory.
package com.intellij.testFramework

open class LightVirtualFile(val name: String)
