// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.socialAccounts.vkId

import android.content.Context
import android.content.Intent
import ru.evtatia.sdk.auth.Config
import ru.evtatia.sdk.auth.socialAccounts.CancelledActivity

class VkIdActivity : CancelledActivity() {
    companion object {
        fun createIntent(context: Context, config: Config): Intent = Intent(context, VkIdActivity::class.java)
    }
}
