/*
 * Runs a paid unlock: it opens the payment SDK's tokenization screen for a fixed 99.00 RUB amount,
 * sends the token and device id to the license server to create a payment, optionally shows the
 * SDK confirmation screen, then polls the server for payment status. The order id, remaining
 * checks and confirmation flag go into the saved instance state, so a recreated activity resumes
 * the same order instead of starting a new checkout. When the server reports the order paid with a
 * license code, the license is stored through EntitlementManager and the activity finishes with
 * RESULT_OK. The error paths in the callbacks go through fail, which shows one message and closes.
 */
package com.example.dendysegaemu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.EnumSet;

import org.json.JSONObject;

import ru.evtatia.sdk.kassa.payments.Checkout;
import ru.evtatia.sdk.kassa.payments.TokenizationResult;
import ru.evtatia.sdk.kassa.payments.checkoutParameters.Amount;
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentMethodType;
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentParameters;
import ru.evtatia.sdk.kassa.payments.checkoutParameters.SavePaymentMethod;

public final class YooKassaPaymentActivity extends Activity {
    private static final int REQUEST_TOKENIZE = 4101;
    private static final int REQUEST_CONFIRM = 4102;
    /**
     * Polling budget: 40 checks spaced 3 s apart gives about 40 × 3 = 120 s before the user is
     * told to check later.
     */
    private static final long STATUS_CHECK_DELAY_MS = 3_000L;
    private static final int STATUS_CHECK_LIMIT = 40;
    /**
     * Bound to the main looper so delayed status checks run on the UI thread; its queue is cleared
     * in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String orderId;
    /**
     * Decremented once per status response that is not a successful paid result.
     */
    private int checksLeft = STATUS_CHECK_LIMIT;
    /**
     * True while the confirmation screen is open; a restored activity then skips polling and waits
     * for the REQUEST_CONFIRM result to resume it.
     */
    private boolean waitingConfirmation;
    /**
     * Set by fail or by success so that late network callbacks and queued checks become no-ops and
     * the failure toast appears only once.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!YooKassaLicenseFlow.configured()) {
            fail("Оплата ещё не настроена");
            return;
        }
        // A restored activity continues the saved order rather than opening tokenization again.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("order_id");
            checksLeft = savedInstanceState.getInt("checks_left", STATUS_CHECK_LIMIT);
            waitingConfirmation = savedInstanceState.getBoolean("waiting_confirmation", false);
            if (orderId != null && !waitingConfirmation) checkStatus();
            return;
        }
        PaymentParameters parameters = new PaymentParameters(
                new Amount(new BigDecimal("99.00"), Currency.getInstance("RUB")),
                "Game Boy Color ITPTI",
                "Полная версия без ограничения по времени",
                "YOUR_CLIENT_APPLICATION_KEY",
                "YOUR_SHOP_ID",
                SavePaymentMethod.OFF,
                EnumSet.of(PaymentMethodType.BANK_CARD, PaymentMethodType.SBERBANK, PaymentMethodType.SBP));
        startActivityForResult(Checkout.createTokenizeIntent(this, parameters), REQUEST_TOKENIZE);
    }

    @Override
    @Deprecated
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TOKENIZE) {
            // Cancelled or empty tokenization simply closes the screen, with no error toast.
            if (resultCode != RESULT_OK || data == null) {
                finish();
                return;
            }
            createPayment(Checkout.createTokenizationResult(data));
        } else if (requestCode == REQUEST_CONFIRM) {
            // Every result except RESULT_CANCELED, including RESULT_OK, falls through to server
            // polling, since the server decides whether the order is paid.
            waitingConfirmation = false;
            if (resultCode == RESULT_CANCELED) finish();
            else checkStatus();
        }
    }

    private void createPayment(TokenizationResult result) {
        JSONObject data = new JSONObject();
        try {
            data.put("paymentToken", result.getPaymentToken());
            data.put("deviceId", EntitlementManager.deviceId(this));
        } catch (Exception error) {
            fail("Не удалось подготовить оплату");
            return;
        }
        LicenseApi.call("create-mobile-sdk-payment", data, (response, error) -> {
            // The network reply can arrive after the activity has closed, so it is dropped then.
            if (isFinishing() || isDestroyed()) return;
            // An empty or missing orderId is treated the same as a transport error.
            if (error != null || response == null || response.optString("orderId").isEmpty()) {
                fail("Не удалось создать платёж");
                return;
            }
            orderId = response.optString("orderId");
            EntitlementManager.savePendingOrder(this, orderId);
            String confirmationUrl = response.optString("confirmationUrl");
            // An empty confirmationUrl means there is no confirmation step, so polling starts
            // straight away.
            if (confirmationUrl.isEmpty()) {
                checkStatus();
                return;
            }
            Intent intent = Checkout.createConfirmationIntent(this, confirmationUrl,
                    result.getPaymentMethodType(), "YOUR_CLIENT_APPLICATION_KEY", "YOUR_SHOP_ID");
            // Set before launching so onSaveInstanceState records it if the activity is recreated
            // during confirmation.
            waitingConfirmation = true;
            startActivityForResult(intent, REQUEST_CONFIRM);
        });
    }

    private void checkStatus() {
        // Returns early once finished or before any order exists, which also neutralises handler
        // posts still queued.
        if (finished || orderId == null) return;
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", orderId);
            data.put("deviceId", EntitlementManager.deviceId(this));
        } catch (Exception error) {
            fail("Не удалось проверить оплату");
            return;
        }
        LicenseApi.call("payment-status", data, (response, error) -> {
            if (finished || isFinishing() || isDestroyed()) return;
            // Anything except paid=true, including an error or a null response, costs one check;
            // e.g. with checksLeft at 1 an unpaid reply drops it to 0 and fail is called.
            if (error == null && response != null && response.optBoolean("paid", false)) {
                String code = response.optString("licenseCode");
                if (code.isEmpty()) {
                    fail("Не удалось выдать лицензию");
                    return;
                }
                EntitlementManager.saveLicense(this, code, EntitlementManager.deviceId(this));
                EntitlementManager.clearPendingOrder(this);
                // Marked finished before finish() so any delayed check already queued returns
                // without a request.
                finished = true;
                setResult(RESULT_OK);
                Toast.makeText(this, "Полная версия активирована", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            checksLeft--;
            if (checksLeft > 0) handler.postDelayed(this::checkStatus, STATUS_CHECK_DELAY_MS);
            else fail("Платёж пока не подтверждён. Проверьте его позже.");
        });
    }

    private void fail(String message) {
        // The toast is shown only on the first call; later calls just finish again.
        if (!finished) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finished = true;
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("order_id", orderId);
        outState.putInt("checks_left", checksLeft);
        outState.putBoolean("waiting_confirmation", waitingConfirmation);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Drops pending status checks so none run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
