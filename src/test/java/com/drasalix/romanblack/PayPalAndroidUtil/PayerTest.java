/*
 * Exercises Payer's PayPal flow under Robolectric: starting PayPalService, launching
 * PaymentActivity, sorting results, posting each confirmation to the endpoint an Item names, and
 * handing any confirmation that isn't delivered to ConfirmationSender. For each test, setUp builds
 * a fresh Activity, Payer and record file and starts ConfirmationEndpoint on a free loopback port.
 * The pay helper supplies the confirmation that PaymentActivity would return. Delivery is checked
 * by polling the record file the endpoint appends to, and hand-off by polling the Activity's
 * started services. refuse and accept switch the endpoint between answering 500 and 200.
 */
package com.drasalix.romanblack.PayPalAndroidUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.TestConfirmations;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.ConfirmationEndpoint;

/** Payer and ConfirmationSender as an app's Activity uses them, with the endpoint stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PayerTest {
    /**
     * The request code Payer is expected to launch PaymentActivity with; a result carrying any
     * other code comes back as NOT_EXACTLY_REQUEST.
     */
    private static final int REQUEST_CODE = 11111;
    /**
     * Upper bound for a poll; await returns as soon as its answer appears, so this only lengthens
     * runs that fail.
     */
    private static final long ANSWER_MILLIS = 10000;
    /**
     * Leaves 15 s beyond that interval so that one retry round can finish before the poll gives
     * up.
     */
    private static final long RETRY_MILLIS = 75000; // ConfirmationSender tries again every 60 s.

    private Activity activity;
    private Payer payer;
    /**
     * ConfirmationEndpoint appends one tab-separated line per accepted POST; whether this path is
     * a file or a directory decides between 200 and 500.
     */
    private File record;
    private String host;
    /**
     * host:port/confirmations, with no scheme; item() copies the current value, so items built
     * after endpointSocket repoints it go to that socket.
     */
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        payer = new Payer();
        // Not created here: the endpoint's appending FileWriter creates it on the first successful
        // POST.
        record = new File(Files.createTempDirectory("endpoint").toFile(), "record.txt");
        host = InetAddress.getLoopbackAddress().getHostAddress();
        int port;
        // Port 0 lets the system pick a free port, which is read and then released for the
        // endpoint to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // main returns after server.start(), and the HttpServer keeps answering on its own thread,
        // so each test has its own endpoint on its own port.
        ConfirmationEndpoint.main(new String[]{String.valueOf(port), record.getPath()});
        endpoint = host + ":" + port + "/confirmations";
    }

    @Test
    public void startPayPalServiceStartsItWithALiveConfiguration() {
        payer.startPayPalService(activity, "client-42");

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PayPalService.class.getName(), started.getComponent().getClassName());
        String config = started.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION).toString();
        assertTrue(config, config.contains("client-42"));
        assertTrue(config, config.contains(PayPalConfiguration.ENVIRONMENT_PRODUCTION));
    }

    @Test
    public void anEmptyClientIdStartsNothingAndEveryOtherCallDoesNothing() {
        // With an empty client id, Payer stays unstarted: the payment launches nothing, and even
        // the right request code gives NOT_EXACTLY_REQUEST.
        payer.startPayPalService(activity, "");
        payer.singlePayment(item(1));

        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.getNextStartedService());
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(Payer.ResultStates.NOT_EXACTLY_REQUEST,
                payer.handleResult(REQUEST_CODE, Activity.RESULT_OK, new Intent()));
        payer.stopPayPalService();
        assertNull(shadow.getNextStoppedService());
    }

    @Test
    public void singlePaymentStartsPaymentActivityForTheItem() throws Exception {
        payer.startPayPalService(activity, "client-42");
        payer.singlePayment(item(1));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST_CODE, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertNotNull(started.intent.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));
        JSONObject payment = ((PayPalPayment) started.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT))
                .toJSONObject();
        // A delta of 0 demands exactly the 9.99 that item() sets.
        assertEquals(9.99, payment.getDouble("amount"), 0);
        assertEquals("EUR", payment.getString("currency_code"));
        assertEquals("Pro upgrade", payment.getString("short_description"));
        assertEquals(PayPalPayment.PAYMENT_INTENT_SALE, payment.getString("intent"));
    }

    @Test
    public void handleResultAnswersEachKindOfResult() throws Exception {
        assertEquals(Payer.ResultStates.SUCCESS, pay(item(1), "PAY-1"));
        // RESULT_OK with no confirmation extra still counts as SUCCESS; only the cancelled and
        // invalid-extras codes below give NOT_SUCCESS.
        assertEquals(Payer.ResultStates.SUCCESS, payer.handleResult(REQUEST_CODE, Activity.RESULT_OK, new Intent()));
        assertEquals(Payer.ResultStates.NOT_SUCCESS,
                payer.handleResult(REQUEST_CODE, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(Payer.ResultStates.NOT_SUCCESS,
                payer.handleResult(REQUEST_CODE, PaymentActivity.RESULT_EXTRAS_INVALID, new Intent()));
        assertEquals(Payer.ResultStates.NOT_EXACTLY_REQUEST,
                payer.handleResult(REQUEST_CODE + 1, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void aConfirmationIsPostedToTheItemsEndpoint() throws Exception {
        pay(item(7), "PAY-7");

        // Lines are matched by item_id, so lines left by other payments in the same record don't
        // count.
        Map<String, String> posted = awaitRecord(7, ANSWER_MILLIS);
        assertNotNull(posted);
        assertEquals("app-5", posted.get(Payer.PARAM_APP_ID));
        // Form fields arrive as text, so widget id 3 is recorded as "3".
        assertEquals("3", posted.get(Payer.PARAM_WIDGET_ID));
        JSONObject confirmation = new JSONObject(posted.get(Payer.PARAM_PAYPAL_PAYMENT_CONFIRMATION));
        assertEquals("PAY-7", confirmation.getJSONObject("response").getString("id"));
    }

    @Test
    public void anUndeliveredConfirmationIsHandedToConfirmationSender() throws Exception {
        pay(item(1), "PAY-1");
        // The start of PayPalService is cleared inside pay, so a null here shows that a delivered
        // confirmation starts no ConfirmationSender.
        assertNotNull(awaitRecord(1, ANSWER_MILLIS));
        assertNull(shadowOf(activity).getNextStartedService());

        refuse();
        pay(item(2), "PAY-2");
        Intent started = awaitConfirmationSender(ANSWER_MILLIS);
        Payer.ConfirmationData data = started.getParcelableExtra(ConfirmationSender.KEY_CONFIRMATION_DATA);
        assertTrue(data.getData().contains("PAY-2"));
        assertEquals(2, data.getItem().getItemId());

        // After the 500 from refuse, two more failures follow: a 404 from a bare socket, then a
        // refused connection once that socket is closed.
        try (ServerSocket server = endpointSocket()) {
            // Makes accept throw instead of hanging if Payer never connects.
            server.setSoTimeout((int) ANSWER_MILLIS);
            pay(item(4), "PAY-4");
            try (Socket socket = server.accept()) {
                // Answers without reading the request; Payer only sees the 404 status.
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                awaitConfirmationSender(ANSWER_MILLIS);
            }
        }
        pay(item(5), "PAY-5"); // Nothing listens there now: the connection is refused.
        awaitConfirmationSender(ANSWER_MILLIS);
    }

    @Test
    public void aConfirmationThatTimesOutIsHandedToConfirmationSender() throws Exception {
        // The socket takes the connection into its backlog but never answers, so Payer waits out
        // TIMEOUT_SOCKET; the poll outlasts that by ANSWER_MILLIS.
        try (ServerSocket silent = endpointSocket()) {
            pay(item(3), "PAY-3");
            awaitConfirmationSender(Payer.TIMEOUT_SOCKET + ANSWER_MILLIS);
        }
    }

    @Test
    public void confirmationSenderRetriesUntilDeliveredAndStopsWhenNoneIsLeft() throws Exception {
        refuse();
        pay(item(11), "PAY-11");
        Intent first = awaitConfirmationSender(ANSWER_MILLIS);
        accept();
        ConfirmationSender sender = Robolectric.buildService(ConfirmationSender.class).create().get();
        // Called directly on the test thread with the intent Payer built, so delivery happens
        // before the call returns.
        sender.onHandleIntent(first);
        // With 0 ms, await asks once, which proves the record line was already written during
        // onHandleIntent.
        assertNotNull(awaitRecord(11, 0));
        assertNotNull("stops itself once the store is empty",
                await(() -> shadowOf(sender).isStoppedBySelf() ? sender : null, RETRY_MILLIS));

        refuse();
        pay(item(12), "PAY-12");
        Intent second = awaitConfirmationSender(ANSWER_MILLIS);
        // The directory under the app's files folder that this test expects pending confirmations
        // to be kept in; it is created if the sender hasn't made it yet.
        File store = new File(activity.getFilesDir(), "AppBuilder/.AH82ZPT89QKG9");
        assertTrue(store.isDirectory() || store.mkdirs());
        Files.write(new File(store, "unreadable").toPath(), new byte[]{1, 2, 3});
        Robolectric.buildService(ConfirmationSender.class).create().get().onHandleIntent(second);
        // Two entries: the three-byte file written above, and the PAY-12 confirmation that was
        // kept because the endpoint still answered 500.
        assertEquals("kept in the app's private folder", 2, store.list().length);
        accept();
        assertNotNull("a confirmation refused after the stop is retried", awaitRecord(12, RETRY_MILLIS));
    }

    @Test
    public void confirmationDataKeepsEveryFieldThroughAParcel() {
        Payer.ConfirmationData data = new Payer.ConfirmationData.Builder().setData("{\"response\":{}}")
                .setItem(item(9)).build();
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first field written.
        parcel.setDataPosition(0);

        Payer.ConfirmationData read = (Payer.ConfirmationData) Payer.ConfirmationData.CREATOR.createFromParcel(parcel);
        assertEquals(data.getData(), read.getData());
        Payer.Item item = read.getItem();
        assertEquals(9.99, item.getPrice(), 0);
        assertEquals("Pro upgrade", item.getName());
        assertEquals(Payer.CurrencyCodes.EUR, item.getCurrencyCode());
        // item(9) copied the endpoint field as it stood, so the parcel must carry back the same
        // string.
        assertEquals(endpoint, item.getEndpoint());
        assertEquals("app-5", item.getAppId());
        assertEquals(3, item.getWidgetId());
        assertEquals(9, item.getItemId());
    }

    @Test
    public void stopPayPalServiceStopsItAndAConfirmationStillOnItsWayIsKept() throws Exception {
        try (ServerSocket silent = endpointSocket()) {
            // Payer's POST hangs on the silent socket while the service is stopped and a second
            // payment is attempted.
            pay(item(6), "PAY-6");
            payer.stopPayPalService();
            payer.singlePayment(item(7));
        }

        assertEquals(PayPalService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Once the socket closes, the pending POST fails, and its confirmation still reaches
        // ConfirmationSender after the stop.
        awaitConfirmationSender(ANSWER_MILLIS);
    }

    /**
     * Every field is fixed except itemId, which the endpoint records as item_id and awaitRecord
     * matches on.
     */
    private Payer.Item item(int itemId) {
        return new Payer.Item.Builder().setPrice(9.99).setName("Pro upgrade").setCurrencyCode(Payer.CurrencyCodes.EUR)
                .setEndpoint(endpoint).setAppId("app-5").setWidgetId(3).setItemId(itemId).build();
    }

    /** Pays for the item and hands handleResult the confirmation that PaymentActivity returns. */
    private Payer.ResultStates pay(Payer.Item item, String paymentId) {
        payer.startPayPalService(activity, "client-42");
        payer.singlePayment(item);
        // Drops the PayPalService start, so the next started service can only come from
        // handleResult.
        shadowOf(activity).clearStartedServices();
        // Takes the payment Payer built, so the confirmation refers to that exact payment.
        PayPalPayment payment = shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        Intent data = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                TestConfirmations.confirmation(payment, paymentId));
        return payer.handleResult(REQUEST_CODE, Activity.RESULT_OK, data);
    }

    /** Points the endpoint at a loopback socket that takes connections and answers nothing by itself. */
    private ServerSocket endpointSocket() throws IOException {
        // Backlog 1 on loopback: Payer's connect completes without accept() ever being called, and
        // the request then waits for an answer.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        endpoint = host + ":" + socket.getLocalPort() + "/confirmations";
        return socket;
    }

    /** A record file that can't be opened for writing: the endpoint answers 500. */
    private void refuse() {
        // The record may already be a file from earlier POSTs; turning the path into a directory
        // makes the endpoint's FileWriter fail.
        record.delete();
        assertTrue(record.mkdir());
    }

    private void accept() {
        // The delete only succeeds on the empty directory refuse made, so accept must follow
        // refuse.
        assertTrue(record.delete());
    }

    private Map<String, String> awaitRecord(int itemId, long millis) throws Exception {
        return await(() -> {
            // The file doesn't exist until the endpoint has answered 200 once.
            if (record.isFile()) {
                for (String line : Files.readAllLines(record.toPath())) {
                    Map<String, String> fields = new HashMap<>();
                    for (String field : line.split("\t")) {
                        // The limit of 2 keeps any '=' inside a value, such as the JSON
                        // confirmation, as part of that value.
                        String[] nameValue = field.split("=", 2);
                        fields.put(nameValue[0], nameValue[1]);
                    }
                    if (String.valueOf(itemId).equals(fields.get(Payer.PARAM_ITEM_ID))) {
                        return fields;
                    }
                }
            }
            return null;
        }, millis);
    }

    private Intent awaitConfirmationSender(long millis) throws Exception {
        // getNextStartedService consumes each intent, so every call waits for a service that
        // hasn't been seen yet.
        Intent started = await(() -> shadowOf(activity).getNextStartedService(), millis);
        assertNotNull("nothing was started", started);
        assertEquals(ConfirmationSender.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Asks until the answer is not null or the time is up; asks at least once. */
    private static <T> T await(Callable<T> answer, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        T value;
        // The answer is checked before the deadline, so with millis 0 it is still asked once;
        // between tries the loop sleeps 100 ms.
        while (null == (value = answer.call()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return value;
    }
}
