// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth.api.model

import java.io.Serializable

interface Failure : Serializable

data class FeatureFailure(val error: Serializable) : Failure

data object ErrorContactTechnicalSupport : Serializable
