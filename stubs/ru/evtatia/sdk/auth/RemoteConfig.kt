// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth

/** Texts set remotely; null means the built-in text is used. */
data class RemoteConfig(
    val sberIdUnboundDialogText: String? = null,
    val openSberIdDialogText: String? = null,
    val sberIdBoundSuccessText: String? = null
)
