/*
 * Provides a shared logger under the "#com.intellij.kubernetes" category.
 */
package com.intellij.kubernetes.view.ui.actions.contexts

import com.intellij.openapi.diagnostic.Logger

val LOG = Logger.getInstance("#com.intellij.kubernetes")
