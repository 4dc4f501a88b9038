// Plain stand-in for the missing sign-in SDK part.
package ru.evtatia.sdk.auth

import androidx.activity.ComponentActivity

class AuthEntryActivity : ComponentActivity()
