/*
 * A plain stand-in for the missing payment SDK: what the checkout screen would show and charge.
 */
package ru.evtatia.sdk.kassa.payments.checkoutParameters;

import java.util.Set;

/**
 * Keeps the seven checkout arguments in private fields without getters or checks, so no code shown
 * here reads them back.
 */
public final class PaymentParameters {
    private final Amount amount;
    private final String title;
    private final String subtitle;
    private final String clientApplicationKey;
    private final String shopId;
    private final SavePaymentMethod savePaymentMethod;
    private final Set<PaymentMethodType> paymentMethodTypes;

    public PaymentParameters(Amount amount, String title, String subtitle, String clientApplicationKey,
            String shopId, SavePaymentMethod savePaymentMethod, Set<PaymentMethodType> paymentMethodTypes) {
        this.amount = amount;
        this.title = title;
        this.subtitle = subtitle;
        this.clientApplicationKey = clientApplicationKey;
        this.shopId = shopId;
        this.savePaymentMethod = savePaymentMethod;
        this.paymentMethodTypes = paymentMethodTypes;
    }
}
