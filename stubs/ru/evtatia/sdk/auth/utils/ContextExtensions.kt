// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.channels.Channel
import ru.evtatia.sdk.auth.R
import ru.evtatia.sdk.guiCompose.views.notice.Notice

/** Opens the dialer; with no app for it an error notice goes to [noticeChannel]. */
suspend fun Context.callPhone(phone: String, noticeChannel: Channel<Notice>) =
    startOrNotice(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")), noticeChannel)

/** Opens a mail app; with no app for it an error notice goes to [noticeChannel]. */
suspend fun Context.sendEmail(email: String, noticeChannel: Channel<Notice>) =
    startOrNotice(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")), noticeChannel)

fun Context.getSberIdReturnUrl(): String? = "$packageName://sberid"

private suspend fun Context.startOrNotice(intent: Intent, noticeChannel: Channel<Notice>) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        noticeChannel.noticeError(getString(R.string.auth_default_error))
    }
}
