// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.passport

import android.net.Uri
import ru.evtatia.sdk.auth.api.account.model.ConnectSocialAccountEnterOAuthCode
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider
import ru.evtatia.sdk.auth.api.model.Failure
import ru.evtatia.sdk.auth.router.AuthRoute

object PassportProfile {
    /** A set [failure] means loading the profile failed. */
    data class State(
        val name: String = "",
        val email: String? = null,
        val phone: String? = null,
        val linkedAccounts: Set<OauthServiceProvider> = emptySet(),
        val failure: Failure? = null
    )

    sealed interface Action {
        data class Init(val accessToken: String) : Action
        data class InitEmailProcess(val accessToken: String) : Action
        data object ChangeEmail : Action
        data object ChangePhone : Action
        data object ChangeName : Action
        data object ChangePassword : Action
        data object ConfirmChangeEmail : Action
        data object ConfirmChangePassword : Action
        data object ConfirmChangePhone : Action
        data class OpenSocialAccountDialog(val provider: OauthServiceProvider) : Action
        data class StartBindingSocialAccount(val provider: OauthServiceProvider) : Action
        data class StartUnbindSocialAccount(val provider: OauthServiceProvider) : Action
        data class UnbindSocialAccount(val provider: OauthServiceProvider) : Action
        data class HandleBindVkIdResponse(val silentToken: String?, val uuid: String?, val redirectUrl: String) : Action
        data class HandleBindSberIdResponse(val url: Uri, val returnUrl: String?) : Action
        data class HandleBindEsiaResponse(val uri: Uri) : Action
        data object CancelBinding : Action
        data object FinishWithCancel : Action
    }

    sealed interface Effect {
        data class ShowSuccessMessage(val message: String) : Effect
        data class ShowFailure(val failure: Failure) : Effect
        data object Finish : Effect
        data class FinishWithCancel(val failure: Failure?) : Effect
        data class OpenSocialAccountService(val process: ConnectSocialAccountEnterOAuthCode) : Effect
        data object ShowChangeEmailConfirmDialog : Effect
        data object ShowChangePasswordConfirmDialog : Effect
        data object ShowChangePhoneConfirmDialog : Effect
        data class ShowNextStep(val process: AuthRoute) : Effect
        data class ShowUnbindSocialAccountDialog(val serviceProvider: OauthServiceProvider) : Effect
        data class ShowSocialAccountDialog(val serviceProvider: OauthServiceProvider) : Effect
        data class ChangeName(val name: String) : Effect
        data class ShowBindErrorDialog(val failure: Failure) : Effect
        data class ShowBindSuccessDialog(val provider: OauthServiceProvider) : Effect
        data class ShowChangeEmailSuccessDialog(val email: String, val userHadEmail: Boolean) : Effect
        data class ShowChangePhoneSuccessDialog(val phone: String) : Effect
    }
}
