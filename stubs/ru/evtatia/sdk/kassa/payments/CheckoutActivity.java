/*
 * A plain stand-in for the missing payment SDK's checkout screen: it takes no payment, answers
 * RESULT_CANCELED (unpaid) and finishes.
 */
package ru.evtatia.sdk.kassa.payments;

import android.app.Activity;
import android.os.Bundle;

public final class CheckoutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
