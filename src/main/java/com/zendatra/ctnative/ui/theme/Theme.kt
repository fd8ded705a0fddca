/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package com.zendatra.ctnative.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun CtnativeTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
