// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.socialAccounts

import android.os.Bundle
import androidx.activity.ComponentActivity

/** A provider's sign-in screen: answers RESULT_CANCELED at once, as no sign-in service is reached. */
open class CancelledActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
