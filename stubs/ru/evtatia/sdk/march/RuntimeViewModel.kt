// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.march

import kotlinx.coroutines.flow.Flow

interface RuntimeViewModel<State, Action, Effect> {
    val states: Flow<State>
    val effects: Flow<Effect>
    val exceptions: Flow<Throwable>

    fun handleAction(action: Action)
}
