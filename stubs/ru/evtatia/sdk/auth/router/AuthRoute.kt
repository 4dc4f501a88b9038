// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.router

import java.io.Serializable

sealed interface AuthRoute : Serializable {
    data class PassportProfile(val account: String) : AuthRoute
}
