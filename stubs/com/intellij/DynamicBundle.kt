// Stand-in for the IDE platform's message bundle base.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(path: String) {
  private val bundle = ResourceBundle.getBundle(path)

  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else "!$key!"
}
