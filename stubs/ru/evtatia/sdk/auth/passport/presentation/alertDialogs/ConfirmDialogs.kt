// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.passport.presentation.alertDialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider
import ru.evtatia.sdk.auth.utils.ResourceMapper

@Composable
fun ChangeEmailConfirmDialog(onAction: () -> Unit, onDismissRequest: () -> Unit) =
    ConfirmDialog("Изменить почту?", onAction, onDismissRequest)

@Composable
fun ChangePasswordConfirmDialog(onAction: () -> Unit, onDismissRequest: () -> Unit) =
    ConfirmDialog("Изменить пароль?", onAction, onDismissRequest)

@Composable
fun ChangePhoneConfirmDialog(onAction: () -> Unit, onDismissRequest: () -> Unit) =
    ConfirmDialog("Изменить телефон?", onAction, onDismissRequest)

@Composable
fun UnbindSocialAccountDialog(dialogText: String, onAction: () -> Unit, onDismissRequest: () -> Unit) =
    ConfirmDialog(dialogText, onAction, onDismissRequest)

@Composable
fun OpenSocialAccountDialog(provider: OauthServiceProvider, onAction: () -> Unit, onDismissRequest: () -> Unit) {
    val name = ResourceMapper(LocalContext.current).mapServiceProviderToStringName(provider)
    ConfirmDialog("Привязать аккаунт $name?", onAction, onDismissRequest)
}

/** Confirming calls only [onAction]; the dialog closes when the caller drops it on [onDismissRequest]. */
@Composable
private fun ConfirmDialog(text: String, onAction: () -> Unit, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { Button(onClick = onAction) { Text("Подтвердить") } },
        dismissButton = { Button(onClick = onDismissRequest) { Text("Отмена") } },
        text = { Text(text) }
    )
}
