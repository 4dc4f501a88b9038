// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.passport.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.channels.Channel
import ru.evtatia.sdk.auth.ResultData
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider
import ru.evtatia.sdk.auth.passport.PassportProfile
import ru.evtatia.sdk.auth.utils.ResourceMapper
import ru.evtatia.sdk.guiCompose.views.notice.Notice

sealed interface PassportProfileUiState {
    data object Progress : PassportProfileUiState
    data class Failed(val message: String) : PassportProfileUiState
    data class Content(
        val name: String,
        val email: String?,
        val phone: String?,
        val linkedAccounts: Set<OauthServiceProvider>
    ) : PassportProfileUiState
}

fun PassportProfile.State.mapToUiState(resourceMapper: ResourceMapper, resultData: ResultData): PassportProfileUiState =
    failure?.let { PassportProfileUiState.Failed(resourceMapper.map(it)) }
        ?: PassportProfileUiState.Content(name, email, phone, linkedAccounts)

@Composable
fun PassportProfileScreen(
    uiState: PassportProfileUiState,
    notices: Channel<Notice>,
    availableSocialAccounts: List<OauthServiceProvider>,
    onClickEmail: () -> Unit,
    onClickPhone: () -> Unit,
    onClickName: () -> Unit,
    onClickPassword: () -> Unit,
    onBack: () -> Unit,
    onAccountClick: (OauthServiceProvider, Boolean) -> Unit,
    tryAgain: () -> Unit
) {
    var notice by remember { mutableStateOf<Notice?>(null) }
    LaunchedEffect(notices) { for (received in notices) notice = received }
    val names = ResourceMapper(LocalContext.current)
    Column {
        Button(onClick = onBack) { Text("Назад") }
        when (uiState) {
            PassportProfileUiState.Progress -> Text("Загрузка")
            is PassportProfileUiState.Failed -> {
                Text(uiState.message)
                Button(onClick = tryAgain) { Text("Повторить") }
            }
            is PassportProfileUiState.Content -> {
                Button(onClick = onClickName) { Text("Имя: ${uiState.name}") }
                Button(onClick = onClickEmail) { Text("Почта: ${uiState.email.orEmpty()}") }
                Button(onClick = onClickPhone) { Text("Телефон: ${uiState.phone.orEmpty()}") }
                Button(onClick = onClickPassword) { Text("Сменить пароль") }
                availableSocialAccounts.forEach { provider ->
                    val linked = provider in uiState.linkedAccounts
                    Button(onClick = { onAccountClick(provider, linked) }) {
                        Text(names.mapServiceProviderToStringName(provider) + if (linked) ": привязан" else ": не привязан")
                    }
                }
            }
        }
        notice?.let { Text(it.text) }
    }
}
