/*
 * Holds a Retrofit MobileApi bound to a server URL and a token. configure() must run before api(),
 * which throws until a URL has been set. The single OkHttpClient is reused by every Retrofit
 * rebuild. Its auth interceptor reads the current token on each request, so changing only the
 * token needs no new Retrofit instance.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient {
    @Volatile private var baseUrl: String = ""
    @Volatile private var token: String = ""
    @Volatile private var api: MobileApi? = null

    private val authInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder().apply {
            // A blank token sends the request without any Authorization header.
            if (token.isNotBlank()) header("Authorization", "Token $token")
        }.build()
        chain.proceed(req)
    }

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private val http = buildOkHttp()

    private fun buildOkHttp(): OkHttpClient {
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(log)
            .build()
    }

    /** Ponovo postavi base url + token; ponovno napravi Retrofit samo pri promjeni urla. */
    fun configure(baseUrl: String, token: String = this.token) {
        val normalized = baseUrl.trim().trimEnd('/') + "/"
        if (normalized != this.baseUrl || api == null) {
            this.baseUrl = normalized
            api = Retrofit.Builder()
                .baseUrl(normalized)
                .client(http)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(MobileApi::class.java)
        }
        // The token is assigned on every call, even when the URL is unchanged, and the next
        // request picks it up.
        this.token = token
    }

    fun api(): MobileApi {
        val current = api
        if (current == null || baseUrl.isBlank()) {
            throw IllegalArgumentException("API nije konfiguriran — unesi URL servera.")
        }
        return current
    }
}
