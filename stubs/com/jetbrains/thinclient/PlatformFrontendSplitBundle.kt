// Stand-in for the thin client's message bundle.
package com.jetbrains.thinclient

import com.intellij.DynamicBundle

object PlatformFrontendSplitBundle : DynamicBundle("messages.PlatformFrontendSplitBundle")
