/*
 * Stand-in for the SumUp merchant SDK's payment request (not served): holds what the app puts in
 * a card payment; SumUpAPI.checkout hands it to the SumUp app.
 */
package com.sumup.merchant.api;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class SumUpPayment {

    public enum Currency { EUR, USD, BGN, CHF, CLP, CZK, DKK, GBP, HUF, NOK, PLN, RON, SEK }

    String affiliateKey;
    BigDecimal total;
    Currency currency;
    String title;
    String foreignTransactionId;
    final Map<String, String> additionalInfo = new LinkedHashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final SumUpPayment payment = new SumUpPayment();

        public Builder affiliateKey(String key) {
            payment.affiliateKey = key;
            return this;
        }

        public Builder total(BigDecimal total) {
            payment.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            payment.currency = currency;
            return this;
        }

        public Builder title(String title) {
            payment.title = title;
            return this;
        }

        public Builder addAdditionalInfo(String key, String value) {
            payment.additionalInfo.put(key, value);
            return this;
        }

        public Builder foreignTransactionId(String id) {
            payment.foreignTransactionId = id;
            return this;
        }

        public SumUpPayment build() {
            return payment;
        }
    }
}
