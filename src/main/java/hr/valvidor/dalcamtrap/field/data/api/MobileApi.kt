/*
 * Declares the backend's mobile endpoints as Retrofit suspend functions: login and logout, project
 * and station listing, an app-update check, sync push and pull, and two multipart uploads. Request
 * and response objects are converted by the converter configured on the Retrofit instance. The
 * paths have no leading slash, so they resolve against the base URL's path. A non-2xx reply makes
 * a call throw instead of returning its response type.
 */
package hr.valvidor.dalcamtrap.field.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MobileApi {
    @POST("api/mobile/login/")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * This call sends no request fields, and the backend receives nothing but the POST itself.
     */
    @POST("api/mobile/logout/")
    suspend fun logout(): OkResponse

    @GET("api/mobile/projects/")
    suspend fun projects(): ProjectsResponse

    @GET("api/mobile/stations/")
    suspend fun stations(@Query("project_id") projectId: Int): StationListResponse

    @GET("api/mobile/app-update/")
    suspend fun appUpdate(@Query("version_code") versionCode: Int): AppUpdateResponse

    @POST("api/mobile/sync/push/")
    suspend fun syncPush(@Body body: SyncPushRequest): SyncPushResponse

    @POST("api/mobile/sync/pull/")
    suspend fun syncPull(@Body body: SyncPullRequest): SyncPullResponse

    /** Multipart photo upload. Station-id stays in the URL; every other field
     *  goes in the multipart form. */
    @Multipart
    @POST("api/mobile/stations/{stationId}/photos/")
    suspend fun uploadPhoto(
        @Path("stationId") stationId: Int,
        @Part("project_id") projectId: RequestBody,
        @Part("caption") caption: RequestBody,
        @Part photo: MultipartBody.Part,
    ): PhotoUploadResponse

    /** Multipart track upload. Station-id stays in the URL; every other field
     *  goes in the multipart form. */
    @Multipart
    @POST("api/mobile/stations/{stationId}/tracks/")
    suspend fun uploadTrack(
        @Path("stationId") stationId: Int,
        @Part("project_id") projectId: RequestBody,
        @Part("name") name: RequestBody,
        @Part("is_primary") isPrimary: RequestBody,
        @Part track: MultipartBody.Part,
    ): TrackUploadResponse
}
