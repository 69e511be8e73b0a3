package com.paypal.android.sdk.payments;

/**
 * Builds the PaymentConfirmation that PaymentActivity hands back after a payment, through the SDK's
 * package-private constructors: PayPal's own screens are not run in tests.
 */
public class TestConfirmations {
    public static PaymentConfirmation confirmation(PayPalPayment payment, String paymentId) {
        return new PaymentConfirmation(PayPalConfiguration.ENVIRONMENT_PRODUCTION, payment, new ProofOfPayment(
                "approved", paymentId, "2026-12-16T12:00:00Z", PayPalPayment.PAYMENT_INTENT_SALE, "TX-" + paymentId));
    }
}
