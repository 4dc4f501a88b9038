// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.utils

import kotlinx.coroutines.channels.Channel
import ru.evtatia.sdk.guiCompose.views.notice.Notice

suspend fun Channel<Notice>.noticeError(text: String) = send(Notice.alert(text))
