// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.finishing.failure

object AuthFinishingFailure {
    data class State(val isLoading: Boolean = false)

    sealed interface Action {
        data object OpenContacts : Action
        data object Confirm : Action
        data object OpenEmail : Action
        data object OpenPhone : Action
    }

    sealed interface Effect {
        data object ShowContactsDialog : Effect
        data object CallPhone : Effect
        data object SendEmail : Effect
        data object Finish : Effect
    }
}
