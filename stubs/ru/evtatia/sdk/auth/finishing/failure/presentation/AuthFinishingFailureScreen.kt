// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.finishing.failure.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.Channel
import ru.evtatia.sdk.auth.finishing.failure.AuthFinishingFailure
import ru.evtatia.sdk.guiCompose.views.notice.Notice

sealed interface AuthFinishingFailureUiState {
    data object Init : AuthFinishingFailureUiState
    data class Content(val failure: String) : AuthFinishingFailureUiState
}

fun mapToUiState(state: AuthFinishingFailure.State, failure: String): AuthFinishingFailureUiState =
    if (state.isLoading) AuthFinishingFailureUiState.Init else AuthFinishingFailureUiState.Content(failure)

@Composable
fun AuthFinishingFailureScreen(
    uiState: AuthFinishingFailureUiState,
    noticeChannel: Channel<Notice>,
    onOpenContacts: () -> Unit,
    onConfirm: () -> Unit,
    onFinish: () -> Unit
) {
    var notice by remember { mutableStateOf<Notice?>(null) }
    LaunchedEffect(noticeChannel) { for (received in noticeChannel) notice = received }
    Column {
        when (uiState) {
            AuthFinishingFailureUiState.Init -> Text("Загрузка")
            is AuthFinishingFailureUiState.Content -> {
                Text(uiState.failure)
                Button(onClick = onConfirm) { Text("Повторить") }
                Button(onClick = onOpenContacts) { Text("Связаться с поддержкой") }
                Button(onClick = onFinish) { Text("Закрыть") }
            }
        }
        notice?.let { Text(it.text) }
    }
}
