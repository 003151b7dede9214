/*
 * Declares the tracking call: track posts the given map as a JSON body to "i", resolved against
 * the shared Retrofit instance's base URL.
 */
package com.belnera.helpers.managers;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ChurnZeroService {
    Retrofit retrofit = new Retrofit.Builder().baseUrl("https://analytics.churnzero.net/")
            .addConverterFactory(GsonConverterFactory.create()).build();

    @POST("i")
    public Call<Void> track(@Body Map<String, String> data);
}
