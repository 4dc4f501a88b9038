// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.router.auth

import ru.evtatia.sdk.auth.router.AuthRoute

interface DefaultNavigationActions {
    fun cancelProcess()
    fun reset()
    /** Opens the next step [process] from the screen at [route]. */
    fun navigate(process: AuthRoute, route: AuthRoute)
}
