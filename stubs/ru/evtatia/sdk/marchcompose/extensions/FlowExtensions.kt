// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.marchcompose.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.flow.Flow

/** Collects the flow while in composition; the latest block handles each value. */
@Composable
fun <T> Flow<T>.observe(block: suspend (T) -> Unit) {
    val current by rememberUpdatedState(block)
    LaunchedEffect(this) { collect { current(it) } }
}

/** Holds [initial] until the flow emits, then each emitted value mapped by the latest [map]. */
@Composable
fun <T, R> Flow<T>.observeFlowAsUiState(initial: R, map: (T) -> R): State<R> {
    val current by rememberUpdatedState(map)
    return produceState(initial, this) { collect { value = current(it) } }
}
