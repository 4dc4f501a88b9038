// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.socialAccounts.sberId

import android.content.Context
import android.content.Intent
import ru.evtatia.sdk.auth.Config
import ru.evtatia.sdk.auth.socialAccounts.CancelledActivity
import ru.evtatia.sdk.auth.api.account.socialAccount.model.SberOauthCodeParameters

class SberIdActivity : CancelledActivity() {
    companion object {
        fun createIntent(
            context: Context,
            config: Config,
            parameters: SberOauthCodeParameters,
            returnUrl: String,
            dialogText: String?
        ): Intent = Intent(context, SberIdActivity::class.java)
    }
}
