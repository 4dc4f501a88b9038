// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth

class ResultData(var userAccountWasUpdated: Boolean = false)
