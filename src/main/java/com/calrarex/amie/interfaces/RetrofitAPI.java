/*
 * Declares Retrofit calls to the hub: two POSTs restart or shut it down and return the raw body,
 * and one GET reads its id as text.
 */
package com.calrarex.amie.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface RetrofitAPI {

    @POST("/generalSettings/restartHub")
    Call<ResponseBody> callRestartHub();

    @POST("/generalSettings/shutdownHub")
    Call<ResponseBody> callShutdownHub();

    @GET("/hubdata/gethubid")
    Call<String> getLocalHubId();

}
