/*
 * Holds three composable lambdas as object fields, so every access returns the same instance, each
 * calling one screen composable.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    internal val contentViewLambda: @Composable () -> Unit = { ContentView() }

    internal val connectionContainerLambda: @Composable () -> Unit = { ConnectionContainer() }

    internal val helpWindowLambda: @Composable () -> Unit = { HelpWindowView() }
}
