// Stand-in for the IDE platform's actions.
package com.intellij.openapi.actionSystem

/**
 * The platform's actionPerformed takes an AnActionEvent; here it is a lambda with no event.
 */
open class AnAction(val text: String, val actionPerformed: () -> Unit = {})

class Separator : AnAction("---")
