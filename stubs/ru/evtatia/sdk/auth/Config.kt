// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth

import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider

data class Config(
    val processType: ProcessType,
    val accessToken: String? = null,
    val availableSocialAccounts: List<OauthServiceProvider> = emptyList(),
    val remoteConfig: RemoteConfig? = null
) {
    enum class ProcessType { PHONE, EMAIL }
}
