// Plain stand-in for the missing sign-in SDK part.
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.evtatia.sdk.auth.passport.presentation.bottomSheets

import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.Channel
import ru.evtatia.sdk.guiCompose.views.notice.Notice

data class SocialAccountBindingBottomSheetData(val message: String, val actionTitle: String)

data class ChangeEmailSuccessBottomSheetData(val email: String, val userHadEmail: Boolean)

data class ChangePhoneSuccessBottomSheetData(val phone: String)

data class EmailTechnicalSupportBottomSheetData(val message: String)

@Composable
fun SocialAccountBindingBottomSheet(data: SocialAccountBindingBottomSheetData, sheetState: SheetState, onDismiss: () -> Unit) =
    MessageSheet(data.message, data.actionTitle, sheetState, onDismiss)

@Composable
fun ChangeEmailSuccessBottomSheet(data: ChangeEmailSuccessBottomSheetData, sheetState: SheetState, onDismiss: () -> Unit) =
    MessageSheet(
        if (data.userHadEmail) "Почта изменена на ${data.email}" else "Почта ${data.email} добавлена",
        "Готово", sheetState, onDismiss
    )

@Composable
fun ChangePhoneSuccessBottomSheet(data: ChangePhoneSuccessBottomSheetData, sheetState: SheetState, onDismiss: () -> Unit) =
    MessageSheet("Телефон изменён на ${data.phone}", "Готово", sheetState, onDismiss)

/** Also shows the notices it receives from [notices] while it covers the screen. */
@Composable
fun EmailTechnicalSupportBottomSheet(
    data: EmailTechnicalSupportBottomSheetData,
    sheetState: SheetState,
    notices: Channel<Notice>,
    onDismiss: () -> Unit
) {
    var notice by remember { mutableStateOf<Notice?>(null) }
    LaunchedEffect(notices) { for (received in notices) notice = received }
    MessageSheet("Обратитесь в службу поддержки. ${data.message}", "Закрыть", sheetState, onDismiss, extra = {
        notice?.let { Text(it.text) }
    })
}

@Composable
private fun MessageSheet(
    message: String,
    actionTitle: String,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {}
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(message)
        Button(onClick = onDismiss) { Text(actionTitle) }
        extra()
    }
}
