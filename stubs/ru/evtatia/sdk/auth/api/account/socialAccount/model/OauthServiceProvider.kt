// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.api.account.socialAccount.model

enum class OauthServiceProvider { VK, SBER, ESIA, YANDEX }
