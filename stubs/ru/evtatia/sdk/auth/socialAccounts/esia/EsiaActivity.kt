// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.socialAccounts.esia

import android.content.Context
import android.content.Intent
import ru.evtatia.sdk.auth.Config
import ru.evtatia.sdk.auth.socialAccounts.CancelledActivity
import ru.evtatia.sdk.auth.api.account.socialAccount.model.EsiaOauthCodeParameters

class EsiaActivity : CancelledActivity() {
    companion object {
        fun createIntent(
            context: Context,
            config: Config,
            parameters: EsiaOauthCodeParameters
        ): Intent = Intent(context, EsiaActivity::class.java)
    }
}
