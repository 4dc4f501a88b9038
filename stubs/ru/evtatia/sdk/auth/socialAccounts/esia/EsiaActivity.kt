// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.socialAccounts.esia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import ru.evtatia.sdk.auth.Config
import ru.evtatia.sdk.auth.api.account.socialAccount.model.EsiaOauthCodeParameters

/** Answers RESULT_CANCELED at once: no sign-in service is reached. */
class EsiaActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        fun createIntent(
            context: Context,
            config: Config,
            parameters: EsiaOauthCodeParameters
        ): Intent = Intent(context, EsiaActivity::class.java)
    }
}
