/*
 * Connects the failure view model to its Compose screen and a support bottom sheet. Screen and
 * sheet taps become actions for the view model. Its effects come back to open the sheet, start a
 * call or email to the support contacts, or end the flow. Exceptions become an alert. States are
 * mapped together with the failure text into the screen's UI state. One notice channel carries
 * messages from the call and email helpers and from the exception handler to the screen.
 */
package ru.evtatia.sdk.auth.finishing.failure.presentation

import androidx.activity.compose.LocalActivity
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.channels.Channel
import ru.evtatia.sdk.auth.AuthEntryActivity
import ru.evtatia.sdk.auth.R
import ru.evtatia.sdk.auth.finishing.failure.AuthFinishingFailure
import ru.evtatia.sdk.auth.finishing.failure.presentation.bottomSheet.SupportBottomSheet
import ru.evtatia.sdk.auth.router.auth.DefaultNavigationActions
import ru.evtatia.sdk.auth.utils.callPhone
import ru.evtatia.sdk.auth.utils.sendEmail
import ru.evtatia.sdk.guiCompose.theme.bottomSheets.dismiss
import ru.evtatia.sdk.guiCompose.views.notice.Notice
import ru.evtatia.sdk.march.RuntimeViewModel
import ru.evtatia.sdk.marchcompose.extensions.observe
import ru.evtatia.sdk.marchcompose.extensions.observeFlowAsUiState

@Composable
fun AuthFinishingFailureController(
    viewModel: RuntimeViewModel<AuthFinishingFailure.State, AuthFinishingFailure.Action, AuthFinishingFailure.Effect>,
    supportPhone: String,
    supportEmail: String,
    failure: String,
    navigationActions: DefaultNavigationActions
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Remembered so the screen and the helpers share one channel across recompositions.
    val noticeChannel = remember { Channel<Notice>() }
    // Only the ShowContactsDialog effect sets this flag. Only the callback passed to dismiss in
    // onCloseClick clears it.
    var showContactsDialog by remember { mutableStateOf(false) }
    // Passing false leaves partial expansion allowed, so the sheet may rest half-open.
    val bottomSheetState = rememberModalBottomSheetState(false)
    val coroutineScope = rememberCoroutineScope()

    // Inside the SDK's own entry activity the whole process is cancelled, otherwise navigation is reset
    fun finish() {
        if (activity is AuthEntryActivity) {
            navigationActions.cancelProcess()
        } else {
            navigationActions.reset()
        }
    }
    viewModel.effects.observe {
        when(it) {
            is AuthFinishingFailure.Effect.ShowContactsDialog -> showContactsDialog = true
            is AuthFinishingFailure.Effect.CallPhone -> context.callPhone(supportPhone, noticeChannel)
            is AuthFinishingFailure.Effect.SendEmail -> context.sendEmail(supportEmail, noticeChannel = noticeChannel)
            is AuthFinishingFailure.Effect.Finish -> finish()
        }
    }
    // Every exception shows the same generic string, never its own message.
    viewModel.exceptions.observe { noticeChannel.send(Notice.alert(context.getString(R.string.auth_default_error))) }
    // Init is shown until the first state arrives.
    val uiState = viewModel.states.observeFlowAsUiState(AuthFinishingFailureUiState.Init) {
        mapToUiState(it, failure)
    }
    // Keyed on the view model, so the screen gets the same lambda on each recomposition until the
    // view model changes.
    val onOpenContacts = remember(viewModel) { { viewModel.handleAction(AuthFinishingFailure.Action.OpenContacts) } }
    val onConfirm = remember(viewModel) { { viewModel.handleAction(AuthFinishingFailure.Action.Confirm) } }

    // onFinish calls finish directly and bypasses the view model. onConfirm goes through the view
    // model, which may answer with a Finish effect.
    AuthFinishingFailureScreen(
        uiState = uiState.value,
        noticeChannel = noticeChannel,
        onOpenContacts = onOpenContacts,
        onConfirm = onConfirm,
        onFinish = ::finish
    )

    if (showContactsDialog) {
        // These lambdas exist only while the sheet is composed.
        val onEmailClick = remember(viewModel) { { viewModel.handleAction(AuthFinishingFailure.Action.OpenEmail) } }
        val onCallClick = remember(viewModel) { { viewModel.handleAction(AuthFinishingFailure.Action.OpenPhone) } }
        val onCloseClick = remember(bottomSheetState, coroutineScope) {
            { dismiss(bottomSheetState, coroutineScope) { showContactsDialog = false } }
        }
        SupportBottomSheet(
            supportPhone,
            bottomSheetState,
            onEmailClick,
            onCallClick,
            onCloseClick
        )
    }
}
