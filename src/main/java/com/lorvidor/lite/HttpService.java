/*
 * Supplies cached OkHttp clients and builds the API request URLs from encoded credentials and the
 * stored device ID. Both clients send browser-like headers; only getHttpClient also decrypts
 * successful response bodies through EncryptionInterceptor. setDeviceID has to run before any
 * request is built, or the device parameter is an empty string. FailSafeInterceptor retries a
 * failed call to the main URL on a failover URL, using two static strings that callers set
 * beforehand. isFailSafe tells callers whether a request went to a host other than the main API
 * host.
 */
package com.lorvidor.lite;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpService {
    /**
     * The placeholders are filled in order with username, password, device ID and an integer
     * version by getAuthenticateRequest.
     */
    public static final String API_URL = "https://android.main-host.example/api/android?username=%s&password=%s&device=%s&version=%d";
    public static final String API_URL_BACKUP = "https://android.backup-host.example/api/android?username=%s&password=%s&device=%s&version=%d";
    public static final String contact_url = "https://main-host.example/app/contacts.php";
    /**
     * Appends one extra query parameter after the version, so the same four format arguments still
     * fill it.
     */
    public static final String Cache_URL = API_URL + "&InvalidateCache=true";
    private static String android_id = "";
    private static OkHttpClient mHttpClient;
    private static OkHttpClient mHttpClientClearText;

    /**
     * Built on the first call and reused afterwards; it has the same TLS setup as getHttpClient
     * but no EncryptionInterceptor, so response bodies come back exactly as sent.
     */
    public static  OkHttpClient getHttpClientClearText() {

        if (mHttpClientClearText == null) {

            // Starts from OkHttp's MODERN_TLS suites and adds two ECDHE_ECDSA CBC suites, so
            // servers that offer only those can still complete a handshake.
            List<CipherSuite> specs = new ArrayList<>();
            specs.addAll(ConnectionSpec.MODERN_TLS.cipherSuites());
            specs.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA);
            specs.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA);

            ConnectionSpec tlsSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .cipherSuites(specs.toArray(new CipherSuite[0]))
                    .build();

            // As a network interceptor, the header rewrite applies to every actual network
            // request, redirects included; the CLEARTEXT spec also allows plain http URLs.
            mHttpClientClearText = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36"))
                    .connectionSpecs(Arrays.asList(tlsSpec, ConnectionSpec.CLEARTEXT))

                    .build();
        }
        return mHttpClientClearText;
    }

    public static OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            List<CipherSuite> specs = new ArrayList<>();
            specs.addAll(ConnectionSpec.MODERN_TLS.cipherSuites());
            specs.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA);
            specs.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA);

            ConnectionSpec tlsSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .cipherSuites(specs.toArray(new CipherSuite[0]))
                    .build();
            // EncryptionInterceptor is an application interceptor, so it runs once per call and
            // sees the final response after any redirects.
            mHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new EncryptionInterceptor())
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36"))
                    .connectionSpecs(Arrays.asList(tlsSpec, ConnectionSpec.CLEARTEXT))

                    .build();
        }
        return mHttpClient;
    }


    public static void setDeviceID(Context context) {
        android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceID() {
        return android_id;
    }

    public static Request getAuthenticateRequest(String Url, String username, String password) {
        String device = getDeviceID();
        // Only username and password are percent-encoded, so "a b" becomes "a%20b"; the device ID
        // goes in unchanged, and the version is always 1102.
        String fullReqUrl = String.format(Locale.ROOT, Url, Uri.encode(username), Uri.encode(password), device, 1102);
        return new Request.Builder().url(fullReqUrl).build();
    }


    /**
     * Builds the URL the same way as getAuthenticateRequest; callers get a different request only
     * by passing a different template, such as Cache_URL.
     */
    public static Request getInvalidateCacheRequest(String Url, String username, String password) {
        String device = getDeviceID();
        String fullReqUrl = String.format(Locale.ROOT, Url, Uri.encode(username), Uri.encode(password), device, 1102);
        return new Request.Builder().url(fullReqUrl).build();
    }

    /**
     * Compares hosts only, so any request to a host other than the API_URL host counts as
     * failsafe; a parse failure returns false.
     */
    public static boolean isFailSafe(Request request) {
        try {
            HttpUrl url = HttpUrl.parse(HttpService.API_URL);
            return !request.url().host().equals(url.host());
        } catch (Exception e) {
            return false;
        }
    }

    public static String getContactUrl() {
        return contact_url;
    }




    /**
     * The two URL strings are static and volatile, so every instance shares them and sees updates
     * made from other threads.
     */
    public static class FailSafeInterceptor implements Interceptor {
        private static volatile String mainRequest, failOverRequest;

        public static void setFailOverRequest(String request) {
            failOverRequest = request;
        }

        public static void setMainRequest(String request) {
            mainRequest = request;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl mainUrl = HttpUrl.parse(mainRequest);
            HttpUrl failOverUrl = HttpUrl.parse(failOverRequest);
            Response response = null;
            try {
                // Passes the request through unchanged until both URLs have been set.
                if (mainRequest == null || failOverRequest == null)
                    return chain.proceed(request);
                response = chain.proceed(request);
                // A 200 response is returned as is; a non-200 from a request whose full URL equals
                // the main URL is retried once on the failover URL; for any other URL, the
                // response is returned unchanged.
                if (response.code() == 200) {
                    return response;
                } else if (request.url().equals(mainUrl)) {
                    request = request.newBuilder().url(failOverUrl).build();
                    return chain.proceed(request);
                }
            } catch (Exception e) {
                // If proceed throws for the main URL, the call is retried once on the failover
                // URL; for any other URL, the exception is swallowed and response is returned as
                // it stands.
                if (request.url().equals(mainUrl)) {
                    request = request.newBuilder().url(failOverUrl).build();
                    return chain.proceed(request);
                }
            }
            return response;
        }
    }

    /**
     * For a 200 response, Base64-decodes the body, whose layout is 16 bytes of IV, then the
     * ciphertext, then 16 bytes of key; for example, 64 decoded bytes give IV 0–15, data 16–47 and
     * key 48–63.
     */
    public static class EncryptionInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            if (response.code() == 200) {
                try {
                    byte[] encodedBytes = Base64.decode(response.body().bytes(), Base64.DEFAULT);
                    byte[] message = getDataBlock(encodedBytes);
                    byte[] ivSpec = getIvBlock(encodedBytes);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE,
                            new SecretKeySpec(getEncryptionBlock(encodedBytes), "AES"),
                            new IvParameterSpec(ivSpec, 0, cipher.getBlockSize()));
                    // The plaintext bytes are turned into a String using the platform default
                    // charset.
                    String decodedMessage = new String(cipher.doFinal(message));

                    // The new body keeps the original Content-Type, so callers can read it the
                    // same way as an unencrypted one.
                    ResponseBody responseBody = ResponseBody.create(response.body().contentType(), decodedMessage);

                    return response.newBuilder().body(responseBody).build();

                } catch (Exception e) {
                    // On any failure, such as bad Base64, a body shorter than 32 bytes or bad
                    // padding, the exception is logged and the original response is returned.
                    e.printStackTrace();
                }
            }
            return response;
        }

        private byte[] getEncryptionBlock(byte[] decodedMsg) {
            return Arrays.copyOfRange(decodedMsg, decodedMsg.length - 16, decodedMsg.length);
        }

        private byte[] getIvBlock(byte[] decodedMsg) {
            return Arrays.copyOfRange(decodedMsg, 0, 16);
        }

        private byte[] getDataBlock(byte[] decodedMsg) {
            return Arrays.copyOfRange(decodedMsg, 16, decodedMsg.length - 16);
        }
    }

    /**
     * header() replaces any existing value, so these headers override whatever the caller set;
     * Accept-Encoding identity asks the server for an uncompressed body.
     */
    public static class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Connection", "keep-alive")
                    .header("DNT", "1")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")
                    .header("Accept-Encoding", "identity")
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .header("Cache-Control", "no-cache")
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }


}
