/*
 * Wraps the PayPal Android SDK so an Activity can start PayPalService, launch a single sale
 * payment for an Item and read the outcome in handleResult. Calls must come in order:
 * startPayPalService with a non-empty client id sets serviceStarted, which stopPayPalService,
 * singlePayment and handleResult all check. singlePayment remembers the Item, and handleResult,
 * called from the Activity's result callback, combines the confirmation JSON with that Item into a
 * ConfirmationData and posts it on a background thread. If the post fails or does not return 200,
 * the data goes to ConfirmationSender in an Intent for storage and retries. ConfirmationData is
 * Parcelable for that Intent and Serializable for the retry files.
 */
package com.drasalix.romanblack.PayPalAndroidUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Starts PayPal payments and reports payment confirmations to the item's endpoint.
 */
public class Payer {
    private static final String TAG = "PayPalTag";
    /**
     * Tags the payment Activity launch; a result carrying any other request code is reported as
     * NOT_EXACTLY_REQUEST.
     */
    private static final int REQUEST_CODE = 11111;

    /**
     * Package-visible so ConfirmationSender uses the same timeouts, status code and form field
     * names as the first send attempt.
     */
    static final int TIMEOUT_CONNECTION = 5000;
    static final int TIMEOUT_SOCKET = 7000;
    static final int STATUS_CODE_200 = 200;
    static final int STATUS_CODE_500 = 500;
    static final String PARAM_PAYPAL_PAYMENT_CONFIRMATION = "paypal_payment_confirmation";
    static final String PARAM_APP_ID = "app_id";
    static final String PARAM_WIDGET_ID = "widget_id";
    static final String PARAM_ITEM_ID = "item_id";

    private PayPalConfiguration config;
    /**
     * Gate for every public call except startPayPalService; false means that call does nothing or
     * returns NOT_EXACTLY_REQUEST.
     */
    private boolean serviceStarted;
    private Item item;
    private Activity context;

    /**
     * A null or empty clientId leaves serviceStarted false and starts nothing. Each call
     * recomputes the flag, and the service is configured for the production environment.
     */
    public void startPayPalService(Activity context, String clientId) {
        serviceStarted = !TextUtils.isEmpty(clientId);
        if (serviceStarted) {
            this.context = context;

            config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .clientId(clientId);

            Intent intent = new Intent(this.context, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            this.context.startService(intent);
        }
    }

    public void stopPayPalService() {
        if (serviceStarted) {
            context.stopService(new Intent(context, PayPalService.class));
            // Released so the Activity is not held after stopping; later calls do nothing until
            // the service is started again.
            context = null;
            serviceStarted = false;
        }
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a price of 0.1 becomes a long
     * decimal near 0.1. The item is kept after launch, and handleResult pairs the result with the
     * most recently started item.
     */
    public void singlePayment(Item item) {
        if (serviceStarted) {
            PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(item.price),
                    item.currencyCode.toString(), item.name,
                    PayPalPayment.PAYMENT_INTENT_SALE);
            Intent intent = new Intent(context, PaymentActivity.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
            context.startActivityForResult(intent, REQUEST_CODE);

            this.item = item;
        }
    }

    /**
     * Starts as NOT_EXACTLY_REQUEST, which is also returned when the service is not started or
     * when a matching request ends with a result code not handled below. RESULT_OK gives SUCCESS
     * even when the confirmation is missing or its send later fails, because the send runs
     * asynchronously.
     */
    public ResultStates handleResult(int requestCode, int resultCode, Intent data) {
        ResultStates requestResult = ResultStates.NOT_EXACTLY_REQUEST;
        boolean canGetResult = serviceStarted;
        if (canGetResult) {
            boolean exactlyRequest = REQUEST_CODE == requestCode;
            if (exactlyRequest) {
                if (Activity.RESULT_OK == resultCode) { // Payment succeeded.
                    PaymentConfirmation paymentConfirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    if (null != paymentConfirmation) { // Payment confirmed.
                        try {
                            // Captured in a local so the error handler still has the Activity if
                            // stopPayPalService nulls the field before the background send
                            // finishes.
                            final Activity context = this.context;
                            final ConfirmationData confirmationData = new ConfirmationData.Builder().
                                    setData(paymentConfirmation.toJSONObject().toString(4)).setItem(item).build();
                            ErrorHandler errorHandler = new ErrorHandler() {
                                @Override
                                public void handle() {
                                    // The cast selects the Parcelable overload of putExtra, since
                                    // ConfirmationData is also Serializable and the call would
                                    // otherwise be ambiguous.
                                    context.startService(new Intent(context, ConfirmationSender.class).
                                            putExtra(ConfirmationSender.KEY_CONFIRMATION_DATA, (Parcelable) confirmationData));
                                }
                            };
                            sendConfirmation(confirmationData, errorHandler);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    requestResult = ResultStates.SUCCESS;
                }
                else if (Activity.RESULT_CANCELED == resultCode) { // Payment cancelled by user.
                    requestResult = ResultStates.NOT_SUCCESS;
                }
                else if (PaymentActivity.RESULT_EXTRAS_INVALID == resultCode) { // Configuration invalid.
                    requestResult = ResultStates.NOT_SUCCESS;
                }
            }
        }
        return requestResult;
    }

    /**
     * Runs the post on a new thread to keep network work off the calling thread, and errorHandler
     * runs on that thread. Only IOException and its subtypes trigger the handler; the two timeout
     * types are caught first and are not logged.
     */
    private void sendConfirmation(final ConfirmationData confirmationData, final ErrorHandler errorHandler) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
                    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost post = new HttpPost("http://" + confirmationData.getItem().getEndpoint());
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                        add(new BasicNameValuePair(PARAM_PAYPAL_PAYMENT_CONFIRMATION, confirmationData.getData()));
                        add(new BasicNameValuePair(PARAM_APP_ID, confirmationData.getItem().getAppId()));
                        add(new BasicNameValuePair(PARAM_WIDGET_ID, String.valueOf(confirmationData.getItem().getWidgetId())));
                        add(new BasicNameValuePair(PARAM_ITEM_ID, String.valueOf(confirmationData.getItem().getItemId())));
                    }};
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(post);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (STATUS_CODE_200 != statusCode) {
                        errorHandler.handle();
                    }
                } catch (ConnectTimeoutException e) {
                    errorHandler.handle();
                } catch (SocketTimeoutException e) {
                    errorHandler.handle();
                } catch (IOException e) {
                    Log.e(TAG, "The confirmation could not be sent: ", e);
                    errorHandler.handle();
                }
            }
        })).start();
    }

    /**
     * Callback run after a failed send; handleResult uses it to pass the data to
     * ConfirmationSender.
     */
    private interface ErrorHandler {
        void handle();
    }

    /**
     * toString gives the code passed to PayPalPayment and written to the Parcel. The Parcel
     * constructor reads it back with valueOf, which works because each constant's code equals its
     * name.
     */
    public static enum CurrencyCodes {
        AUD("AUD"),
        BRL("BRL"),
        CAD("CAD"),
        CZK("CZK"),
        DKK("DKK"),
        EUR("EUR"),
        HKD("HKD"),
        HUF("HUF"),
        ILS("ILS"),
        JPY("JPY"),
        MYR("MYR"),
        MXN("MXN"),
        NOK("NOK"),
        NZD("NZD"),
        PHP("PHP"),
        PLN("PLN"),
        GBP("GBP"),
        RUB("RUB"),
        SGD("SGD"),
        SEK("SEK"),
        CHF("CHF"),
        TWD("TWD"),
        THB("THB"),
        TRY("TRY"),
        USD("USD");

        private final String currencyCode;
        private CurrencyCodes(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        public String toString() {
            return currencyCode;
        }
    }

    /**
     * What handleResult reports to the Activity: SUCCESS for an approved payment, NOT_SUCCESS for
     * cancel or invalid extras, NOT_EXACTLY_REQUEST for anything else.
     */
    public static enum ResultStates {
        SUCCESS,
        NOT_SUCCESS,
        NOT_EXACTLY_REQUEST
    }

    /**
     * Serializable because it is stored inside ConfirmationData retry files; changing
     * serialVersionUID stops get in ConfirmationSender from reading files stored under the old
     * value.
     */
    public static class Item implements Serializable {
        private static final long serialVersionUID = 2l;
        private final double price;
        private final String name;
        private final CurrencyCodes currencyCode;

        // Used for confirmation sending.
        private final String endpoint;
        private final String appId;
        private final int widgetId;
        private final int itemId;

        /**
         * Only reachable through Builder, so an Item never changes after build.
         */
        private Item(Builder builder) {
            this.price = builder.price;
            this.name = builder.name;
            this.currencyCode = builder.currencyCode;
            this.endpoint = builder.endpoint;
            this.appId = builder.appId;
            this.widgetId = builder.widgetId;
            this.itemId = builder.itemId;
        }

        public double getPrice() {
            return price;
        }

        public String getName() {
            return name;
        }

        public CurrencyCodes getCurrencyCode() {
            return currencyCode;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getAppId() {
            return appId;
        }

        public int getWidgetId() {
            return widgetId;
        }

        public int getItemId() {
            return itemId;
        }

        /**
         * Fields left unset stay 0 or null and build does no checks. A null currency code makes
         * singlePayment and writeToParcel throw.
         */
        public static class Builder {
            private double price;
            private String name;
            private CurrencyCodes currencyCode;
            private String endpoint;
            private String appId;
            private int widgetId;
            private int itemId;

            public Builder setPrice(double price) {
                this.price = price;
                return this;
            }

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder setCurrencyCode(CurrencyCodes currencyCode) {
                this.currencyCode = currencyCode;
                return this;
            }

            public Builder setEndpoint(String endpoint) {
                this.endpoint = endpoint;
                return this;
            }

            public Builder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public Builder setWidgetId(int widgetId) {
                this.widgetId = widgetId;
                return this;
            }

            public Builder setItemId(int itemId) {
                this.itemId = itemId;
                return this;
            }

            public Item build() {
                return new Item(this);
            }
        }
    }

    /**
     * Pairs the confirmation JSON with its Item; the two fields are final and set either from the
     * Builder or from a Parcel.
     */
    public static class ConfirmationData implements Parcelable, Serializable {
        private static final long serialVersionUID = 1l;
        private final String data;
        private final Item item;

        private ConfirmationData(Builder builder) {
            this.data = builder.data;
            this.item = builder.item;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; any change to one side must
         * be mirrored in the other.
         */
        private ConfirmationData(Parcel source) {
            data = source.readString();
            item = new Item.Builder().setPrice(source.readDouble())
                    .setName(source.readString())
                    .setCurrencyCode(CurrencyCodes.valueOf(source.readString()))
                    .setEndpoint(source.readString())
                    .setAppId(source.readString())
                    .setWidgetId(source.readInt())
                    .setItemId(source.readInt())
                    .build();
        }

        public String getData() {
            return data;
        }

        public Item getItem() {
            return item;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Flattens the Item field by field rather than writing it as one object, so the reader
         * rebuilds it through Item.Builder.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(data);
            dest.writeDouble(item.getPrice());
            dest.writeString(item.getName());
            dest.writeString(item.getCurrencyCode().toString());
            dest.writeString(item.getEndpoint());
            dest.writeString(item.getAppId());
            dest.writeInt(item.getWidgetId());
            dest.writeInt(item.getItemId());
        }

        /**
         * Used by Android to rebuild the extra in ConfirmationSender when it calls
         * getParcelableExtra.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public ConfirmationData createFromParcel(Parcel source) {
                return new ConfirmationData(source);
            }

            @Override
            public ConfirmationData[] newArray(int size) {
                return new ConfirmationData[size];
            }
        };

        /**
         * Like Item.Builder, it does no checks; ConfirmationSender's getId needs data to be JSON
         * holding response.id.
         */
        public static class Builder {
            private String data;
            private Item item;

            public Builder setData(String data) {
                this.data = data;
                return this;
            }

            public Builder setItem(Item item) {
                this.item = item;
                return this;
            }

            public ConfirmationData build() {
                return new ConfirmationData(this);
            }
        }
    }
}
