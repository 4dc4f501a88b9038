/*
 * A plain stand-in for the missing payment SDK: whether a payment method is kept for later.
 */
package ru.evtatia.sdk.kassa.payments.checkoutParameters;

public enum SavePaymentMethod {
    OFF
}
