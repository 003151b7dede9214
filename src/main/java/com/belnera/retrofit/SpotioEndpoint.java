/*
 * Declares the backend REST calls as a Retrofit service interface; Retrofit generates the
 * implementation, and each method returns a Call that the caller runs with execute or enqueue.
 * Each annotation fixes the HTTP method and path, @Path and @Query arguments fill in the URL, and
 * @Body objects are serialized by the configured converter. The @Multipart calls upload files.
 * Paths without a leading slash resolve against the base URL's path, while paths starting with a
 * slash resolve from the host root.
 */
package com.belnera.retrofit;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface SpotioEndpoint {

    /**
     * Uses the same path as me(); the only difference is the static forceAuth request header this
     * call adds.
     */
    @Headers("forceAuth: dupa")
    @GET("api/me")
    Call<Me> login();

    @GET("api/me")
    Call<Me> me();

    /**
     * hosts and host sit outside the api/ prefix; a null email or environment is left out of the
     * query rather than sent.
     */
    @GET("hosts/mobile")
    Call<List<Host>> hosts(@Query("email") String email, @Query("environment") String environment);

    @GET("host/mobile")
    Call<Host> host(@Query("email") String email, @Query("companyName") String companyName, @Query("environment") String environment);

    @GET("api/statuses")
    Call<List<Status>> statuses();

    @GET("api/userranks")
    Call<List<Rank>> userRanks(@Query("startDate") String startDate, @Query("endDate") String endDate, @Query("metric") int metric);

    @GET("api/fielddefinitions")
    Call<List<Field>> fields();

    /**
     * Each map entry becomes one query parameter; Retrofit rejects null keys or values in a
     * QueryMap, so callers must drop unset options before passing the map.
     */
    @GET("api/v2/pins/clusters")
    Call<ClustersResult> clusters(@QueryMap Map<String, Object> options);

    @GET("api/v3/pins/clusters")
    Call<ClustersV3Result> clustersV3(@QueryMap Map<String, Object> options);

    @GET("api/v2/pins/paged")
    Call<PagedResult> paged(@QueryMap Map<String, Object> options);

    @GET("api/users")
    Call<List<UserDetails>> users();

    @GET("api/teammemberhierarchies")
    Call<HierarchyUser> userHierarchy();

    @GET("api/managedusers/{id}")
    Call<UserDetails> userDetails(@Path("id") Integer userId);

    @GET("api/v2/pins/{id}")
    Call<Pin> pinDetails(@Path("id") String id);

    @GET("api/v2/pins/{id}/history")
    Call<List<HistoryItem>> pinHistory(@Path("id") String id);

    @GET("api/v2/pins/{id}/images")
    Call<List<Doc>> pinImages(@Path("id") String id);

    @GET("api/account/docs")
    Call<List<Doc>> companyDocs();

    @POST("api/managedusers")
    Call<UserDetails> addUser(@Body UserDetails user);

    @PUT("api/managedusers/{id}")
    Call<UserDetails> editUser(@Path("id") Integer userId, @Body UserDetails user);

    @PUT("api/managedusers/{id}/resendinvitation")
    Call<Void> resendInvitation(@Path("id") int userId);

    @PUT("api/managedusers/{id}/cancelinvitation")
    Call<Void> cancelInvitation(@Path("id") int userId);

    /**
     * Creation posts to the v3 pins path, while reading, editing and deleting use v2.
     */
    @POST("api/v3/pins/")
    Call<Pin> addPin(@Body Pin pinDetails);

    /**
     * The boolean is sent as the text true or false in the SaveTheSameStatus header.
     */
    @PUT("api/v2/pins/{id}")
    Call<Pin> editPin(@Path("id") String pinId, @Body Pin pinDetails, @Header("SaveTheSameStatus") boolean saveTheSameStatus);

    @DELETE("api/v2/pins/{id}")
    Call<Void> deletePin(@Path("id") String id);

    /**
     * The leading slash makes this resolve from the host root, dropping any path segment of the
     * base URL, unlike the relative api/ calls.
     */
    @POST("/api/leads/search/address")
    Call<LeadResults> getLeadByAddress(@Body LeadResults.LeadQuery query);

    @GET("api/appointments")
    Call<List<Appointment>> appointments(@Query("dateFrom") String dateFrom, @Query("dateTo") String dateTo, @Query("userEmails") String userEmails);

    /**
     * Passing a null interval omits that query parameter instead of failing.
     */
    @GET("api/appointments/timeslots")
    Call<List<TimeSlot>> timeslots(@Query("day") String day, @Query("interval") Integer interval, @Query("userEmails") String userEmails);

    @POST("api/appointments")
    Call<Appointment> addAppointment(@Body Appointment appointment);

    @PUT("api/appointments/{id}")
    Call<Appointment> editAppointment(@Path("id") Integer id, @Body Appointment appointment);

    @DELETE("api/appointments/{id}")
    Call<Void> deleteAppointment(@Path("id") Integer id);

    @GET("api/settings")
    Call<Map<String, Map<String, String>>> settings();

    // Bulk
    @PUT("api/groupactions/pin/delete")
    Call<JSONObject> bulkDelete(@Body BulkInput input);

    /**
     * Every bulk call sends the same BulkInput selection; reassign and changestatus also pass the
     * target user or status as a query parameter.
     */
    @PUT("api/groupactions/pin/reassign")
    Call<JSONObject> bulkReassign(@Query("username") String userEmail, @Body BulkInput input);

    @PUT("api/groupactions/pin/changestatus")
    Call<JSONObject> bulkStatus(@Query("status") String status, @Body BulkInput input);

    /**
     * Takes the same BulkInput as bulkDelete and returns the count as a plain Integer.
     */
    @POST("api/groupactions/pin/delete/count")
    Call<Integer> bulkCount(@Body BulkInput input);

    /**
     * The part carries no name in the annotation, so the MultipartBody.Part itself must supply its
     * name and filename headers.
     */
    @Multipart
    @POST("api/account/docs")
    Call<Doc> uploadCompanyDoc(@Part MultipartBody.Part file);

    @DELETE("api/account/docs/{id}")
    Call<String> deleteCompanyDoc(@Path("id") int id);

    @DELETE("api/v2/pins/images/{id}")
    Call<String> deletePinDoc(@Path("id") int id);

    @Multipart
    @POST("api/v2/pins/{id}/images")
    Call<Doc> uploadPinDoc(@Path("id") String pinId, @Part MultipartBody.Part file);

    @GET("api/pinaccesslevels")
    Call<List<PinAccessLevel>> pinAccessLevels();

    @GET("configuration/mobile")
    Call<ConfigurationResult> configuration();

    @GET("api/teams")
    Call<List<Team>> teams();

    @GET("api/company/activecompanies")
    Call<List<String>> activeCompanies(@Query("login") String email);

    @POST("api/company/register")
    Call<RegistrationResult> register(@Body RegistrationInfo registrationInfo);

    /**
     * count and leadsImport take the same LeadImportInput, so a caller can get the count for a
     * query before importing it.
     */
    @POST("api/leads/count")
    Call<Integer> count(@Body LeadImportInput leadImportInput);

    @POST("api/leads/")
    Call<JSONObject> leadsImport(@Body LeadImportInput leadImportInput);

    @GET("api/leads/metadata")
    Call<List<CriterionInfo>> criteria();

    @GET("api/leads/history")
    Call<List<LeadImport>> leadsImports();

    @GET("api/territories")
    Call<List<Territory>> territories();

    @DELETE("api/territories/{id}")
    Call<Void> deleteTerritory(@Path("id") int id);

    @POST("api/territories")
    Call<Territory> addTerritory(@Body Territory territory);

    @PUT("api/territories/{id}")
    Call<Territory> editTerritory(@Path("id") Integer id, @Body Territory territory);

    @PUT("/api/notifications/permissions")
    Call<Void> putNotificationPermission(@Body NotificationPermissionType notificationPermission);

    @GET("/api/notifications/permissions")
    Call<NotificationPermissionType> notificationPermissionType();

    /**
     * presets returns preset names, and each name is then the {name} path segment for preset and
     * savePreset.
     */
    @GET("api/leads/metadata/criteria")
    Call<List<String>> presets();

    @GET("api/leads/metadata/criteria/{name}")
    Call<List<LeadSearchParam>> preset(@Path("name") String name);

    @POST("api/leads/metadata/criteria/{name}")
    Call<Void> savePreset(@Path("name") String name, @Body List<LeadSearchParam> params);

    @GET("api/calendars")
    Call<List<SpotioCalendar>> calendars();

    /**
     * Like the other slash-prefixed paths, this resolves from the host root rather than under the
     * base URL's path.
     */
    @GET("/api/users/dependencies/{userId}")
    Call<UserDependencies> getUserDependencies(@Path("userId") Integer userId);

    @GET("/api/usertracking/configuration")
    Call<TrackingPeriod> trackingConfiguration();

    @GET("/api/usertracking/configuration/{userName}")
    Call<UserTrackingConfiguration> userTrackingConfiguration(@Path("userName") String userName);

    @POST("/api/usertracking/configuration/{userName}")
    Call<Void> saveUserTrackingConfiguration(@Path("userName") String userName, @Body UserTrackingConfiguration userTrackingConfiguration);

    @POST("/api/users/deactivate")
    Call<Void> deactivate(@Body Deactivation deactivation);

    /**
     * The flag is sent as the query text true or false.
     */
    @GET("/api/usertracking/activeusers")
    Call<List<TrackingLocation>> activeUsers(@Query("sendRealTimeEvents") boolean sendRealTimeEvents);

    /**
     * The body uses TrackingLocationUppercase, so the JSON keys go out capitalized as Lat, Lon,
     * UserName and Date.
     */
    @POST("/api/usertracking")
    Call<Void> sendUserLocation(@Body TrackingLocationUppercase trackingLocation);
}
