// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.utils

import android.content.Context
import ru.evtatia.sdk.auth.R
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider
import ru.evtatia.sdk.auth.api.model.Failure

class ResourceMapper(private val context: Context) {
    fun map(failure: Failure): String = context.getString(R.string.auth_default_error)

    fun mapServiceProviderToStringName(provider: OauthServiceProvider): String = when (provider) {
        OauthServiceProvider.VK -> "VK ID"
        OauthServiceProvider.SBER -> "Сбер ID"
        OauthServiceProvider.ESIA -> "Госуслуги"
        OauthServiceProvider.YANDEX -> "Яндекс ID"
    }
}
