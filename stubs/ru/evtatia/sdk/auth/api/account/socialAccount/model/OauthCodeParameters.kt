// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.api.account.socialAccount.model

sealed interface OauthCodeParameters

class VkOauthCodeParameters : OauthCodeParameters

class SberOauthCodeParameters : OauthCodeParameters

class EsiaOauthCodeParameters : OauthCodeParameters
