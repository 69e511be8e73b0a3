/*
 * An IntentService that saves each confirmation it receives in an Intent as a serialized file
 * under the store folder, then, outside its one-minute wait, reads every stored file and posts
 * each one to its item's endpoint as a URL-encoded form. A file is deleted only when its post
 * returns status 200. After each pass that found files, it sets the static sleeping flag and
 * starts a thread that waits PERIOD, clears the flag and calls onHandleIntent(null) on the static
 * reference. Passes therefore repeat until the folder is empty and the service stops itself, and
 * Intents arriving during the wait are only stored.
 */
package com.drasalix.romanblack.PayPalAndroidUtil;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Stores payment confirmations that could not be delivered and periodically
 * retries sending them while there are stored entries left.
 */
public class ConfirmationSender extends IntentService{
    private static final String UTF_8 = "UTF-8";
    private static final String JSON_ID = "id";
    private static final String JSON_RESPONSE = "response";
    /**
     * Joins the numbers that encrypt produces and splits them again in decrypt, so it must not be
     * a character that can appear inside a signed decimal int.
     */
    private static final String SEPARATOR = "_";
    // Kept under the app's private files folder, which other apps can't read or write.
    private static final String STORE_FOLDER = File.separator + "AppBuilder" + File.separator + ".AH82ZPT89QKG9" + File.separator;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    /**
     * CBC needs this to give a 16-byte IV and AES needs the key below to give 16, 24 or 32 bytes
     * in UTF-8; other lengths make cipher.init throw, which encrypt catches, returning an empty
     * string.
     */
    private static final String INITIALIZATION_VECTOR = "AES_IV_PLACEHOLD";
    private static final String ENCRYPTION_KEY = "AES_KEY_PLACEHLD";
    /**
     * 60 * 1000 ms, so one minute between the end of one retry pass and the start of the next.
     */
    private static final int PERIOD = 60 * 1000;
    // Should be encrypted.
    static final String KEY_CONFIRMATION_DATA = encrypt("CONFIRMATION_DATA");
    /**
     * Set by the constructor and used by the static helpers for the files folder, system services
     * and stopSelf; killService sets it back to null.
     */
    private static ConfirmationSender reference;
    /**
     * True from the end of a send pass until the timer thread wakes; while it is true,
     * onHandleIntent stores new data without sending.
     */
    private static boolean sleeping;
    /**
     * Runs on a plain thread, not the IntentService worker, and calls onHandleIntent directly; any
     * exception ends this thread without output.
     */
    private static Runnable sleepingTask = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(PERIOD);
                sleeping = false;
                reference.onHandleIntent(null);
            } catch (Exception ex) {}
        }
    };

    public ConfirmationSender() {
        super(ConfirmationSender.class.getName());
        // Only the latest instance is kept, and the timer thread calls back into it.
        reference = this;
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        try {
            Payer.ConfirmationData data = null;
            // A null Intent comes from the timer thread and means a retry pass with no new data.
            if (null != intent) {
                data = intent.getParcelableExtra(KEY_CONFIRMATION_DATA);
            }
            if (sleeping) {
                add(data);
            }
            else {
                send(data);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing for null data. The file name is encrypt of the payment id, so storing the same
     * id again overwrites the earlier file; a missing id makes getId throw, and onHandleIntent
     * prints the exception.
     */
    private static void add(Payer.ConfirmationData data) throws Exception {
        if (null != data) {
            File confirmationStore = new File(reference.getFilesDir() + STORE_FOLDER);
            if (!confirmationStore.exists()) {
                confirmationStore.mkdirs();
            }
            File path = new File(confirmationStore, encrypt(getId(data)));
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream
                    (new FileOutputStream(path))) {
                objectOutputStream.writeObject(data);
            }
        }
    }

    /**
     * Stores the new data first, so it is sent in the same pass by reading it back from disk with
     * all older files.
     */
    private static void send(Payer.ConfirmationData data) throws Exception {
        add(data);
        File confirmationStore = new File(reference.getFilesDir() + STORE_FOLDER);
        if (!confirmationStore.exists()) {
            confirmationStore.mkdirs();
        }
        File[] storedFiles = confirmationStore.listFiles();
        // An empty folder ends the retry cycle: the service stops and no timer thread is started.
        if (0 == storedFiles.length) {
            killService();
        }
        else {
            ConnectivityManager connectivityManager = (ConnectivityManager) reference.
                    getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no connection, nothing is read or sent, but the next pass is still scheduled
            // below.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                List<Payer.ConfirmationData> confirmationDatas = new ArrayList<Payer.ConfirmationData>();
                List<Payer.ConfirmationData> successConfirmationDatas = new ArrayList<Payer.ConfirmationData>();
                for (File file : storedFiles) {
                    try {
                        confirmationDatas.add(get(file.getAbsolutePath()));
                    } catch (Exception e) { // An unreadable file is left; the others are still sent.
                        e.printStackTrace();
                    }
                }
                // Each confirmation gets its own client; a non-200 status or any exception just
                // leaves its file for the next pass.
                for (final Payer.ConfirmationData confirmationData : confirmationDatas) {
                    try {
                        HttpParams httpParameters = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParameters, Payer.TIMEOUT_CONNECTION);
                        HttpConnectionParams.setSoTimeout(httpParameters, Payer.TIMEOUT_SOCKET);
                        HttpClient httpClient = new DefaultHttpClient(httpParameters);
                        // The stored endpoint holds no scheme, so it is prefixed here, the same
                        // way Payer does it.
                        HttpPost post = new HttpPost("http://" + confirmationData.getItem().getEndpoint());
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                            add(new BasicNameValuePair(Payer.PARAM_PAYPAL_PAYMENT_CONFIRMATION, confirmationData.getData()));
                            add(new BasicNameValuePair(Payer.PARAM_APP_ID, confirmationData.getItem().getAppId()));
                            add(new BasicNameValuePair(Payer.PARAM_WIDGET_ID, String.valueOf(confirmationData.getItem().getWidgetId())));
                            add(new BasicNameValuePair(Payer.PARAM_ITEM_ID, String.valueOf(confirmationData.getItem().getItemId())));
                        }};
                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));
                        HttpResponse response = httpClient.execute(post);
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (Payer.STATUS_CODE_200 == statusCode) {
                            successConfirmationDatas.add(confirmationData);
                        }
                    } catch (Exception e) {
                    }
                }
                // Deletion happens only after all posts, and the file name is rebuilt from the id.
                // For example, with 3 files of which 2 get 200, 2 are deleted and 1 is retried a
                // minute later.
                for (Payer.ConfirmationData successConfirmationData : successConfirmationDatas) {
                    new File(confirmationStore, encrypt(getId(successConfirmationData))).delete();
                }
            }
            // Set even when offline, so new Intents are only stored until the timer clears the
            // flag.
            sleeping = true;
            new Thread(sleepingTask).start();
        }
    }

    private static void killService() {
        reference.stopSelf();
        // Cleared so that a later instance created by a new Intent sets its own reference.
        reference = null;
    }

    /**
     * Reads one object per file; a file holding another type fails the cast and is skipped by the
     * caller.
     */
    private static Payer.ConfirmationData get(String path) throws Exception {
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            return (Payer.ConfirmationData) objectInputStream.readObject();
        }
    }

    /**
     * Expects data shaped like {"response":{"id":"..."}}; a missing key raises an exception that
     * propagates to the caller.
     */
    private static String getId(Payer.ConfirmationData confirmationData) throws Exception {
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(confirmationData.getData());
        return jsonElement.getAsJsonObject().get(JSON_RESPONSE).getAsJsonObject().get(JSON_ID).getAsString();
    }

    /**
     * Returns the ciphertext as signed big-endian ints joined by SEPARATOR. For example, the 17
     * bytes of "CONFIRMATION_DATA" are padded to 32 bytes, giving 8 ints, possibly negative. PKCS5
     * output is a multiple of 16 bytes, so no trailing bytes are lost in the int view.
     */
    private static String encrypt(String input) {
        byte[] dataBytes = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(ENCRYPTION_KEY.getBytes(UTF_8), ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(INITIALIZATION_VECTOR.getBytes(UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            dataBytes = cipher.doFinal(input.getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != dataBytes) {
            IntBuffer intBuf = ByteBuffer.wrap(dataBytes).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
            int[] intArray = new int[intBuf.remaining()];
            intBuf.get(intArray);
            for (int i = 0; i < intArray.length; i++) {
                stringBuilder.append(intArray[i]).append(i == intArray.length - 1 ? "" : SEPARATOR);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Reverses encrypt: ByteBuffer.allocate is big-endian by default, which matches the order
     * encrypt wrote. Non-numeric parts throw NumberFormatException before the try, and a cipher
     * failure returns null.
     */
    private static String decrypt(String encrypted) {
        String returnValue = null;
        String[] numbers = encrypted.split(SEPARATOR);
        int[] intArray = new int[numbers.length];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = Integer.valueOf(numbers[i]);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(intArray.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(intArray);
        byte[] dataBytes = byteBuffer.array();
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(ENCRYPTION_KEY.getBytes(UTF_8), ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(INITIALIZATION_VECTOR.getBytes(UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            returnValue = new String(cipher.doFinal(dataBytes), UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }
}
