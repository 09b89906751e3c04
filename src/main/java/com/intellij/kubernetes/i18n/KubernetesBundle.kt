/*
 * Formats localized text by reading a key's pattern from the KubernetesBundle resource bundle and
 * filling its placeholders with MessageFormat.
 */
package com.intellij.kubernetes.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object KubernetesBundle {
  private val bundle = ResourceBundle.getBundle("messages.KubernetesBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
