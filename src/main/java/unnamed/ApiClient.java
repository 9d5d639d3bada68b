/*
 * Builds Retrofit service proxies whose requests go through an OkHttp client with fixed timeouts,
 * a per-request id header and, when it can be set up, a socket factory limited to TLSv1.2.
 * createService makes a new client on each call and returns a proxy that converts bodies with Gson
 * and can return RxJava 2 Observables. ReportService and ApiResponse describe the report upload
 * endpoint and the one response field read from it.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;

import io.reactivex.Observable;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiClient {

    @SuppressWarnings("unchecked")
    public static <S> S createService(String baseUrl, Class<S> serviceClass) {
        // Runs for each outgoing request, so every request carries its own random UUID in
        // x-request-id.
        Interceptor headerInterceptor = chain -> {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder();
            builder.addHeader("x-request-id", UUID.randomUUID().toString());
            return chain.proceed(builder.build());
        };
        final Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        OkHttpClient.Builder okHttpClientBuilder = createHttpClientBuilder().addInterceptor(headerInterceptor);
        Retrofit retrofit = builder
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();

        return retrofit.create(serviceClass);
    }

    @NonNull
    private static OkHttpClient.Builder createHttpClientBuilder() {
        // Timeouts are 15 s to connect and to write and 20 s to read; the logging interceptor is
        // set to NONE, so it logs nothing.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)).readTimeout(20, TimeUnit.SECONDS);
        // Any exception or error in this block, including one from the TlsSocketFactory
        // constructor, is swallowed, and the builder is returned without the custom socket
        // factory.
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            okHttpClientBuilder.sslSocketFactory(new TlsSocketFactory(), trustManager);
        } catch (Throwable ignore) {
        }
        return okHttpClientBuilder;
    }

    interface ReportService {
        /**
         * The leading slash makes Retrofit resolve the path against the host root, dropping any
         * path part of the base URL.
         */
        @Headers("Content-Type: application/json")
        @POST("/api/report/add")
        Observable<ApiResponse> callReport(@Body JsonArray reportJson);
    }

    public class ApiResponse {
        public int code;
    }
}
