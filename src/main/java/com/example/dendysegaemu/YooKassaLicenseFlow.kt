/*
 * Entry points for buying and activating the full version: startSdk opens the payment screen,
 * activate asks for a licence key and has the licence server confirm it for this device. The
 * server base URL is read from R.string.license_api_base_url whenever a flow gets a context.
 */
package com.example.dendysegaemu

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import org.json.JSONObject

object YooKassaLicenseFlow {
    private const val REQUEST_MOBILE_SDK = 4100

    interface Callback {
        fun success()
        fun failure(message: String)
    }

    /** Empty until a flow has read the resource; blank means the server is not configured. */
    @Volatile
    var baseUrl = ""
        private set

    @JvmStatic
    fun configured(): Boolean = baseUrl.isNotBlank()

    fun startSdk(activity: Activity) {
        remember(activity)
        activity.startActivityForResult(Intent(activity, YooKassaPaymentActivity::class.java), REQUEST_MOBILE_SDK)
    }

    fun isMobileSdkRequest(requestCode: Int): Boolean = requestCode == REQUEST_MOBILE_SDK

    fun activate(activity: Activity, callback: Callback) {
        remember(activity)
        val input = EditText(activity).apply {
            hint = "Ключ"
            isSingleLine = true
        }
        AlertDialog.Builder(activity)
            .setTitle("Активировать ключ")
            .setView(input)
            .setPositiveButton("Активировать") { _, _ -> send(activity, input.text.toString().trim(), callback) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Only the server's {"activated": true} saves the licence; anything else is a failure. */
    private fun send(activity: Activity, key: String, callback: Callback) {
        if (key.isEmpty()) {
            callback.failure("Введите ключ")
            return
        }
        if (!configured()) {
            callback.failure("Активация ещё не настроена")
            return
        }
        val deviceId = EntitlementManager.deviceId(activity)
        val data = JSONObject().put("licenseKey", key).put("deviceId", deviceId)
        LicenseApi.call("activate-license", data) { response, error ->
            val activated = error == null && response?.optBoolean("activated", false) == true
            if (activated) EntitlementManager.saveLicense(activity, key, deviceId)
            // A reply for a closed screen still saves the licence but shows nothing.
            if (activity.isFinishing || activity.isDestroyed) return@call
            if (activated) {
                callback.success()
            } else {
                val text = error?.message ?: LicenseApi.errorText(response)
                callback.failure(text.ifEmpty { null } ?: "Не удалось активировать ключ")
            }
        }
    }

    private fun remember(context: Context) {
        baseUrl = context.applicationContext.getString(R.string.license_api_base_url).trim()
    }
}
