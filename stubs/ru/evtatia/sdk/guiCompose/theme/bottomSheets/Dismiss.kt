// Plain stand-in for the missing sign-in SDK part.
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.evtatia.sdk.guiCompose.theme.bottomSheets

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hides the sheet, then runs [onDismissed]. */
fun dismiss(sheetState: SheetState, scope: CoroutineScope, onDismissed: () -> Unit) {
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismissed() }
}

@JvmName("dismissSheet")
fun SheetState.dismiss(scope: CoroutineScope, onDismissed: () -> Unit) = dismiss(this, scope, onDismissed)
