// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.finishing.failure.presentation.bottomSheet

import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportBottomSheet(
    supportPhone: String,
    sheetState: SheetState,
    onEmailClick: () -> Unit,
    onCallClick: () -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text("Служба поддержки: $supportPhone")
        Button(onClick = onEmailClick) { Text("Написать в поддержку") }
        Button(onClick = onCallClick) { Text("Позвонить") }
        Button(onClick = onDismiss) { Text("Закрыть") }
    }
}
