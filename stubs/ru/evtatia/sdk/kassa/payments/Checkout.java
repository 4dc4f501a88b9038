/*
 * A plain stand-in for the missing payment SDK. Both intents open CheckoutActivity, which takes
 * no payment and answers RESULT_CANCELED (unpaid).
 */
package ru.evtatia.sdk.kassa.payments;

import android.content.Context;
import android.content.Intent;

import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentMethodType;
import ru.evtatia.sdk.kassa.payments.checkoutParameters.PaymentParameters;

public final class Checkout {
    /** Extras of a RESULT_OK tokenization intent; only test code builds one. */
    public static final String EXTRA_PAYMENT_TOKEN = "ru.evtatia.sdk.kassa.payments.PAYMENT_TOKEN";
    public static final String EXTRA_PAYMENT_METHOD_TYPE = "ru.evtatia.sdk.kassa.payments.PAYMENT_METHOD_TYPE";

    private Checkout() {
    }

    public static Intent createTokenizeIntent(Context context, PaymentParameters parameters) {
        return new Intent(context, CheckoutActivity.class);
    }

    /** A missing method type reads as BANK_CARD. */
    public static TokenizationResult createTokenizationResult(Intent data) {
        String type = data.getStringExtra(EXTRA_PAYMENT_METHOD_TYPE);
        return new TokenizationResult(data.getStringExtra(EXTRA_PAYMENT_TOKEN),
                type == null ? PaymentMethodType.BANK_CARD : PaymentMethodType.valueOf(type));
    }

    public static Intent createConfirmationIntent(Context context, String confirmationUrl,
            PaymentMethodType paymentMethodType, String clientApplicationKey, String shopId) {
        return new Intent(context, CheckoutActivity.class);
    }
}
