// Stand-in for the IDE platform's places where soft wraps apply.
package com.intellij.openapi.editor.impl.softwrap

enum class SoftWrapAppliancePlaces { MAIN_EDITOR }
