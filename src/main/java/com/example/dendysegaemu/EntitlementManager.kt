/*
 * Keeps this install's device id, the pending payment order and the licence in private shared
 * preferences. Full access means a saved licence bound to this install's device id.
 */
package com.example.dendysegaemu

import android.content.Context
import java.util.UUID

object EntitlementManager {
    private const val PREFS = "entitlement"

    /** A random id made on first use and kept for this install. */
    @JvmStatic
    fun deviceId(context: Context): String {
        prefs(context).getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs(context).edit().putString("device_id", id).commit()
        return id
    }

    @JvmStatic
    fun savePendingOrder(context: Context, orderId: String) {
        prefs(context).edit().putString("pending_order", orderId).commit()
    }

    @JvmStatic
    fun clearPendingOrder(context: Context) {
        prefs(context).edit().remove("pending_order").commit()
    }

    /** Called only after the licence server confirmed the code for this device. */
    @JvmStatic
    fun saveLicense(context: Context, code: String, deviceId: String) {
        prefs(context).edit().putString("license_code", code).putString("license_device", deviceId).commit()
    }

    fun hasFullAccess(context: Context): Boolean {
        val prefs = prefs(context)
        return !prefs.getString("license_code", null).isNullOrEmpty() &&
            prefs.getString("license_device", null) == deviceId(context)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
