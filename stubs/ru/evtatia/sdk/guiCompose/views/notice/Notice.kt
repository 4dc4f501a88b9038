// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.guiCompose.views.notice

data class Notice(val text: String, val isAlert: Boolean) {
    companion object {
        fun alert(text: String) = Notice(text, isAlert = true)
        fun success(text: String) = Notice(text, isAlert = false)
    }
}
