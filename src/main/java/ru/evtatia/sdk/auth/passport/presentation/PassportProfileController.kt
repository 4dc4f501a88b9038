/*
 * Connects the passport-profile view model to its screen and to the other activities it needs.
 * States are mapped into a PassportProfileUiState for PassportProfileScreen, user clicks go back
 * as actions, and each one-off effect becomes a notice, a dialog flag, bottom-sheet data,
 * navigation or an activity launch. Binding a social account runs from the
 * OpenSocialAccountService effect, through the provider's activity launcher, to a result callback
 * that dispatches a Handle…Response action or CancelBinding. Both the back press and the Finish
 * effect go through onBack, which either finishes with the account or dispatches FinishWithCancel,
 * whose effect then finishes with RESULT_CANCELED.
 */
package ru.evtatia.sdk.auth.passport.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.channels.Channel

import ru.evtatia.sdk.auth.Config
import ru.evtatia.sdk.auth.R
import ru.evtatia.sdk.auth.RemoteConfig
import ru.evtatia.sdk.auth.ResultData
import ru.evtatia.sdk.auth.api.account.model.ConnectSocialAccountEnterOAuthCode
import ru.evtatia.sdk.auth.api.account.socialAccount.model.EsiaOauthCodeParameters
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider
import ru.evtatia.sdk.auth.api.account.socialAccount.model.SberOauthCodeParameters
import ru.evtatia.sdk.auth.api.account.socialAccount.model.VkOauthCodeParameters
import ru.evtatia.sdk.auth.api.model.ErrorContactTechnicalSupport
import ru.evtatia.sdk.auth.api.model.Failure
import ru.evtatia.sdk.auth.api.model.FeatureFailure
import ru.evtatia.sdk.auth.passport.PassportProfile.Action
import ru.evtatia.sdk.auth.passport.PassportProfile.Effect
import ru.evtatia.sdk.auth.passport.PassportProfile.State
import ru.evtatia.sdk.auth.passport.presentation.alertDialogs.ChangeEmailConfirmDialog
import ru.evtatia.sdk.auth.passport.presentation.alertDialogs.ChangePasswordConfirmDialog
import ru.evtatia.sdk.auth.passport.presentation.alertDialogs.ChangePhoneConfirmDialog
import ru.evtatia.sdk.auth.passport.presentation.alertDialogs.OpenSocialAccountDialog
import ru.evtatia.sdk.auth.passport.presentation.alertDialogs.UnbindSocialAccountDialog
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.ChangeEmailSuccessBottomSheet
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.ChangeEmailSuccessBottomSheetData
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.ChangePhoneSuccessBottomSheet
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.ChangePhoneSuccessBottomSheetData
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.EmailTechnicalSupportBottomSheet
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.EmailTechnicalSupportBottomSheetData
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.SocialAccountBindingBottomSheet
import ru.evtatia.sdk.auth.passport.presentation.bottomSheets.SocialAccountBindingBottomSheetData
import ru.evtatia.sdk.auth.router.AuthRoute
import ru.evtatia.sdk.auth.router.auth.DefaultNavigationActions
import ru.evtatia.sdk.auth.socialAccounts.esia.EsiaActivity
import ru.evtatia.sdk.auth.socialAccounts.sberId.SberIdActivity
import ru.evtatia.sdk.auth.socialAccounts.vkId.VkIdActivity
import ru.evtatia.sdk.auth.utils.ResourceMapper
import ru.evtatia.sdk.auth.utils.getSberIdReturnUrl
import ru.evtatia.sdk.auth.utils.noticeError
import ru.evtatia.sdk.guiCompose.theme.bottomSheets.dismiss
import ru.evtatia.sdk.guiCompose.views.notice.Notice
import ru.evtatia.sdk.march.RuntimeViewModel
import ru.evtatia.sdk.marchcompose.extensions.observe
import ru.evtatia.sdk.marchcompose.extensions.observeFlowAsUiState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PassportProfileController(
    viewModel: RuntimeViewModel<State, Action, Effect>,
    route: AuthRoute.PassportProfile,
    config: Config,
    remoteConfig: RemoteConfig,
    resultData: ResultData,
    resourceMapper: ResourceMapper,
    navigationActions: DefaultNavigationActions,
    onChangeName: (String) -> Unit
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Remembered so the effect handlers, the exception handler, the screen and the support sheet
    // all share one channel across recompositions; a default Channel() is a rendezvous channel, so
    // each send suspends its handler until a collector takes the notice.
    val noticesChannel = remember { Channel<Notice>() }
    // Only decides which init action retry dispatches when the user taps try again.
    val isEmailProcess = config.processType == Config.ProcessType.EMAIL
    val onSberIdResult = { result: ActivityResult ->
        result.onSberIdResult(viewModel, context)
    }
    // Launchers must be registered during composition, not inside an effect handler, so all three
    // are created up front and handed to openSocialAccountService when a binding starts.
    val sberIdLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult(), onResult = onSberIdResult)
    val onVkIdResult = { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Both extras may be null; they are passed to HandleBindVkIdResponse unchecked,
            // together with the redirect URL read from resources.
            val silentToken = result.data?.getStringExtra("ru.evtatia.sdk.auth.VkIdSilentToken")
            val uuid = result.data?.getStringExtra("ru.evtatia.sdk.auth.VkIdUuid")
            val redirectUrl = context.getString(R.string.vk_external_oauth_redirect_url)
            viewModel.handleAction(Action.HandleBindVkIdResponse(silentToken, uuid, redirectUrl))
        } else {
            viewModel.handleAction(Action.CancelBinding)
        }
    }
    val vkIdLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult(), onResult = onVkIdResult)
    // Binding continues only when the result is RESULT_OK and carries a data URI; any other
    // outcome, such as a back press in the ESIA activity, becomes CancelBinding.
    val onEsiaResult = { activityResult: ActivityResult ->
        val uri: Uri? = activityResult.data?.data
        if (activityResult.resultCode == Activity.RESULT_OK && uri != null) {
            viewModel.handleAction(Action.HandleBindEsiaResponse(uri))
        } else {
            viewModel.handleAction(Action.CancelBinding)
        }
    }
    val esiaLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult(), onResult = onEsiaResult)
    // A non-null value shows the matching sheet; it is set back to null only after the sheet's
    // dismiss animation, in the dismiss callback. These use remember, so they are lost on a
    // configuration change.
    var bindingSheetData by remember { mutableStateOf<SocialAccountBindingBottomSheetData?>(null) }
    var changeEmailSheetData by remember { mutableStateOf<ChangeEmailSuccessBottomSheetData?>(null) }
    var changePhoneSheetData by remember { mutableStateOf<ChangePhoneSuccessBottomSheetData?>(null) }
    var emailSupportSheetData by remember { mutableStateOf<EmailTechnicalSupportBottomSheetData?>(null) }
    val bindingSheetState = rememberModalBottomSheetState()
    val changeEmailSheetState = rememberModalBottomSheetState()
    val changePhoneSheetState = rememberModalBottomSheetState()
    val emailSupportSheetState = rememberModalBottomSheetState()
    // Unlike the sheet data, the confirm-dialog flags use rememberSaveable and so survive
    // recreation of the activity.
    var isChangeEmailDialogShown by rememberSaveable { mutableStateOf(false) }
    var isChangePasswordDialogShown by rememberSaveable { mutableStateOf(false) }
    var isChangePhoneDialogShown by rememberSaveable { mutableStateOf(false) }
    // A non-null provider shows the unbind or open dialog for that provider; onDismissRequest
    // clears it.
    var unbindingProvider by remember { mutableStateOf<OauthServiceProvider?>(null) }
    var openingProvider by remember { mutableStateOf<OauthServiceProvider?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Each effect from the view model is handled here once; suspending sends to noticesChannel
    // hold up the handling of later effects until the notice is taken.
    viewModel.effects.observe { effect ->
        when (effect) {
            is Effect.ShowSuccessMessage -> noticesChannel.send(Notice.success(effect.message))
            is Effect.ShowFailure -> {
                // A feature failure whose error is ErrorContactTechnicalSupport opens the support
                // sheet with the mapped text; every other failure, such as a plain Failure,
                // becomes an alert notice.
                if (effect.failure is FeatureFailure && effect.failure.error is ErrorContactTechnicalSupport) {
                    emailSupportSheetData = EmailTechnicalSupportBottomSheetData(resourceMapper.map(effect.failure))
                } else {
                    noticesChannel.send(Notice.alert(resourceMapper.map(effect.failure)))
                }
            }
            Effect.Finish -> {
                // Same path as the back button, so the result sent back depends on
                // resultData.userAccountWasUpdated.
                activity.onBack(resultData, route, viewModel)
            }
            is Effect.OpenSocialAccountService -> {
                // Starts the provider's activity with the matching launcher, or posts the default
                // error notice when the parameters do not fit.
                noticesChannel.openSocialAccountService(context, config, remoteConfig,
                    sberIdLauncher, vkIdLauncher, esiaLauncher, effect.process)
            }

            Effect.ShowChangeEmailConfirmDialog -> {
                isChangeEmailDialogShown = true
            }

            Effect.ShowChangePasswordConfirmDialog -> {
                isChangePasswordDialogShown = true
            }

            Effect.ShowChangePhoneConfirmDialog -> {
                isChangePhoneDialogShown = true
            }

            is Effect.ShowNextStep -> {
                // Moves to the next step of the given process; route is passed along to navigate
                // with it.
                navigationActions.navigate(effect.process, route)
            }
            is Effect.ShowUnbindSocialAccountDialog -> {
                unbindingProvider = effect.serviceProvider
            }

            is Effect.ShowSocialAccountDialog -> {
                openingProvider = effect.serviceProvider
            }

            is Effect.ChangeName -> onChangeName(effect.name)
            is Effect.FinishWithCancel -> activity.finishWithCancel(effect.failure)
            is Effect.ShowBindErrorDialog -> {
                // The bind error and bind success effects share one sheet slot; a later effect
                // replaces the data of an open sheet.
                bindingSheetData = SocialAccountBindingBottomSheetData(
                    message = resourceMapper.map(effect.failure),
                    actionTitle = context.getString(R.string.auth_social_account_binding_error_dialog_action)
                )
            }

            is Effect.ShowBindSuccessDialog -> {
                // Only Sber has a remotely configured text; when set it is used as the whole
                // message, and the provider name is not formatted in.
                bindingSheetData = SocialAccountBindingBottomSheetData(
                    message = config.remoteConfig?.sberIdBoundSuccessText
                        ?.takeIf { effect.provider == OauthServiceProvider.SBER }
                        ?: context.getString(
                            R.string.auth_social_account_binding_success_dialog_title,
                            resourceMapper.mapServiceProviderToStringName(effect.provider)
                        ),
                    actionTitle = context.getString(R.string.auth_social_account_binding_success_dialog_action)
                )
            }

            is Effect.ShowChangeEmailSuccessDialog -> {
                // userHadEmail is passed through so the sheet can word the first-time case
                // differently from a change.
                changeEmailSheetData = ChangeEmailSuccessBottomSheetData(
                    email = effect.email,
                    userHadEmail = effect.userHadEmail
                )
            }

            is Effect.ShowChangePhoneSuccessDialog -> {
                changePhoneSheetData = ChangePhoneSuccessBottomSheetData(
                    phone = effect.phone
                )
            }
        }
    }
    // Any exception from the view model shows only the generic error text; the exception itself is
    // dropped here.
    viewModel.exceptions.observe { _ ->
        noticesChannel.send(
            Notice.alert(context.getString(R.string.auth_default_error))
        )
    }
    // The screen shows Progress until the first state has been mapped.
    val uiState by viewModel.states
        .observeFlowAsUiState(PassportProfileUiState.Progress) { it.mapToUiState(resourceMapper, resultData) }
    PassportProfileScreen(
        uiState = uiState,
        notices = noticesChannel,
        availableSocialAccounts = config.availableSocialAccounts,
        onClickEmail = { viewModel.handleAction(Action.ChangeEmail) },
        onClickPhone = { viewModel.handleAction(Action.ChangePhone) },
        onClickName = { viewModel.handleAction(Action.ChangeName) },
        onClickPassword = { viewModel.handleAction(Action.ChangePassword) },
        onBack = { activity.onBack(resultData, route, viewModel) },
        onAccountClick = { service, linked -> onAccountClick(viewModel, linked, service) },
        tryAgain = { retry(viewModel, isEmailProcess, requireNotNull(config.accessToken)) },
    )

    // dismiss runs the sheet's hide in coroutineScope and clears the data only afterwards, so the
    // sheet leaves composition once its animation is over.
    bindingSheetData?.let { data ->
        SocialAccountBindingBottomSheet(data = data, sheetState = bindingSheetState, onDismiss = {
            bindingSheetState.dismiss(coroutineScope) { bindingSheetData = null }
        })
    }

    changeEmailSheetData?.let { data ->
        ChangeEmailSuccessBottomSheet(data = data, sheetState = changeEmailSheetState, onDismiss = {
            changeEmailSheetState.dismiss(coroutineScope) { changeEmailSheetData = null }
        })
    }

    changePhoneSheetData?.let { data ->
        ChangePhoneSuccessBottomSheet(data = data, sheetState = changePhoneSheetState, onDismiss = {
            changePhoneSheetState.dismiss(coroutineScope) { changePhoneSheetData = null }
        })
    }

    // Gets the notices channel so the sheet can post its own notices.
    emailSupportSheetData?.let { data ->
        EmailTechnicalSupportBottomSheet(
            data = data,
            sheetState = emailSupportSheetState,
            notices = noticesChannel,
            onDismiss = {
                emailSupportSheetState.dismiss(coroutineScope) { emailSupportSheetData = null }
            }
        )
    }

    // In the code here the flag is reset only through onDismissRequest; onAction just dispatches
    // the confirm action.
    if (isChangeEmailDialogShown) {
        ChangeEmailConfirmDialog(onAction = { viewModel.handleAction(Action.ConfirmChangeEmail) }, onDismissRequest = {
            isChangeEmailDialogShown = false
        })
    }
    if (isChangePasswordDialogShown) {
        ChangePasswordConfirmDialog(onAction = { viewModel.handleAction(Action.ConfirmChangePassword) }, onDismissRequest = {
            isChangePasswordDialogShown = false
        })
    }
    if (isChangePhoneDialogShown) {
        ChangePhoneConfirmDialog(onAction = { viewModel.handleAction(Action.ConfirmChangePhone) }, onDismissRequest = {
            isChangePhoneDialogShown = false
        })
    }
    unbindingProvider?.let { item ->
        // Only Sber has a remotely configured dialog text
        val title =
            if (item == OauthServiceProvider.SBER && remoteConfig.sberIdUnboundDialogText != null)
                remoteConfig.sberIdUnboundDialogText
            else stringResource(R.string.auth_unbind_social_account_dialog_title, resourceMapper.mapServiceProviderToStringName(item))

        UnbindSocialAccountDialog(
            dialogText = title,
            onAction = { viewModel.handleAction(Action.UnbindSocialAccount(item)) },
            onDismissRequest = { unbindingProvider = null }
        )
    }
    openingProvider?.let { item ->
        OpenSocialAccountDialog(
            provider = item,
            onAction = { viewModel.handleAction(Action.StartBindingSocialAccount(item)) },
            onDismissRequest = { openingProvider = null }
        )
    }

    // Routes the system back press through the same onBack as the top bar, so both finish the same
    // way.
    BackHandler { activity.onBack(resultData, route, viewModel) }
}

/**
 * Does nothing when there is no activity. With a failure the cancel result carries it under
 * "failure"; without one the result intent is null.
 */
private fun Activity?.finishWithCancel(failure: Failure?) {
    this?.apply {
        val intent = if (failure != null) Intent().putExtra("failure", failure) else null
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }
}

/**
 * When the account was updated, finishes at once with RESULT_OK and route.account under
 * "userAccount". Otherwise it does not finish here: FinishWithCancel goes to the view model, whose
 * FinishWithCancel effect later calls finishWithCancel. With a null activity nothing happens in
 * either case.
 */
private fun Activity?.onBack(
    resultData: ResultData,
    route: AuthRoute.PassportProfile,
    viewModel: RuntimeViewModel<State, Action, Effect>
) {
    this?.apply {
        if (resultData.userAccountWasUpdated) {
            val intent = Intent()
                .putExtra("userAccount", route.account)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            viewModel.handleAction(Action.FinishWithCancel)
        }
    }
}

/**
 * Chooses the launcher by provider. The parameters are cast with as?, so parameters of the wrong
 * type become null and end in the default error notice; providers other than VK, SBER and ESIA are
 * ignored.
 */
private suspend fun Channel<Notice>.openSocialAccountService(
    context: Context,
    config: Config,
    remoteConfig: RemoteConfig,
    sberLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vkLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    esiaLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    codeParams: ConnectSocialAccountEnterOAuthCode
) {
    when (codeParams.oauthService) {
        OauthServiceProvider.VK -> {
            openVk(context, config, vkLauncher, codeParams.oauthCodeParameters as? VkOauthCodeParameters)
        }

        OauthServiceProvider.SBER ->
            openSbol(context, config, remoteConfig, sberLauncher, codeParams.oauthCodeParameters as? SberOauthCodeParameters)

        OauthServiceProvider.ESIA ->
            openEsia(context, config, esiaLauncher, codeParams.oauthCodeParameters as? EsiaOauthCodeParameters)
        else -> Unit
    }
}

/**
 * Posts the default error text through noticeError, suspending like the other sends on this
 * channel.
 */
private suspend fun Channel<Notice>.showErrorMessage(context: Context) {
    noticeError(context.getString(R.string.auth_default_error))
}

/**
 * A linked account starts unbinding, which later shows the unbind dialog through
 * ShowUnbindSocialAccountDialog; an unlinked one asks for the open dialog before binding starts.
 */
private fun onAccountClick(
    viewModel: RuntimeViewModel<State, Action, Effect>,
    linked: Boolean,
    oauthService: OauthServiceProvider
) {
    if (linked) {
        viewModel.handleAction(Action.StartUnbindSocialAccount(oauthService))
    } else {
        viewModel.handleAction(Action.OpenSocialAccountDialog(oauthService))
    }
}

/**
 * The ESIA parameters are passed into the intent; null parameters show the error notice instead of
 * launching.
 */
private suspend fun Channel<Notice>.openEsia(
    context: Context, config: Config, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    codeParams: EsiaOauthCodeParameters?
) {
    codeParams?.let {
        launcher.launch(EsiaActivity.createIntent(context, config, it))
    } ?: showErrorMessage(context)
}

/**
 * The VK parameters are only checked for null; the intent is built from context and config alone.
 */
private suspend fun Channel<Notice>.openVk(
    context: Context,
    config: Config,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    codeParams: VkOauthCodeParameters?
) {
    codeParams?.let {
        launcher.launch(VkIdActivity.createIntent(context, config))
    } ?: showErrorMessage(context)
}

/**
 * Both the Sber return URL from context and the parameters must be present; the remotely
 * configured dialog text may be null and is passed as is.
 */
private suspend fun Channel<Notice>.openSbol(
    context: Context, config: Config, remoteConfig: RemoteConfig,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    codeParams: SberOauthCodeParameters?
) {
    val returnUrl = context.getSberIdReturnUrl()
    if (returnUrl != null && codeParams != null) {
        launcher.launch(
            SberIdActivity.createIntent(
            context,
            config,
            codeParams,
            returnUrl,
            remoteConfig.openSberIdDialogText
        ))
    } else showErrorMessage(context)
}

/**
 * The return URL is read again when the result arrives and passed along even if it is null; only
 * RESULT_OK with a data URI continues the binding.
 */
private fun ActivityResult.onSberIdResult(viewModel: RuntimeViewModel<State, Action, Effect>, context: Context) {
    val uri: Uri? = this.data?.data
    if (resultCode == Activity.RESULT_OK && uri != null) {
        val returnUrl = context.getSberIdReturnUrl()
        viewModel.handleAction(Action.HandleBindSberIdResponse(url = uri, returnUrl = returnUrl))
    } else {
        viewModel.handleAction(Action.CancelBinding)
    }
}

/**
 * Example: with processType EMAIL and token "t" this dispatches InitEmailProcess("t"); any other
 * process type dispatches Init("t").
 */
private fun retry(viewModel: RuntimeViewModel<State, Action, Effect>, isEmailProcess: Boolean, accessToken: String
) {
    if (isEmailProcess) {
        viewModel.handleAction(Action.InitEmailProcess(accessToken))
    } else {
        viewModel.handleAction(Action.Init(accessToken))
    }
}
