/*
 * A plain stand-in for the missing payment SDK: the payment methods offered at checkout.
 */
package ru.evtatia.sdk.kassa.payments.checkoutParameters;

public enum PaymentMethodType {
    BANK_CARD, SBERBANK, SBP
}
