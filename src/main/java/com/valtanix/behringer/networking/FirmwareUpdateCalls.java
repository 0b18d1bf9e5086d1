/*
 * Declares the firmware server's HTTP endpoints for Retrofit, which builds the implementation in
 * FirmwareUpdateClient. Relative paths resolve against the versioned base URL, and callers pass
 * the token in full, including "Bearer ", as the Authorization header value.
 */
package com.valtanix.behringer.networking;

import com.valtanix.behringer.networking.models.AuthenticationChallengeRequestBody;
import com.valtanix.behringer.networking.models.AuthenticationChallengeResponseBody;
import com.valtanix.behringer.networking.models.BeginAuthenticationRequestBody;
import com.valtanix.behringer.networking.models.BeginAuthenticationResponseBody;
import com.valtanix.behringer.networking.models.FirmwareVersionResponseBody;
import com.valtanix.behringer.networking.models.NotifyRequestBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface FirmwareUpdateCalls {
	@POST("auth/tokens")
	Call<BeginAuthenticationResponseBody> beginAuthentication(@Body BeginAuthenticationRequestBody body);

	@POST
	Call<AuthenticationChallengeResponseBody> respondToAuthenticationChallenge(@Url String url, @Body AuthenticationChallengeRequestBody body);

	@GET("firmware/{brand}/{family}/{model}/latest")
	Call<FirmwareVersionResponseBody> getLatestFirmwareVersion(@Path("brand") String brandName, @Path("family") String familyName, @Path("model") String modelName, @Header("Authorization") String authorizationString);

	/**
	 * A raw ResponseBody skips the Gson converter, so the binary arrives as bytes.
	 */
	@GET("firmware/{brand}/{family}/{model}/{version}/binary")
	Call<ResponseBody> getFirmwareBinary(@Path("brand") String brandName, @Path("family") String familyName, @Path("model") String modelName, @Path("version") String version, @Header("Authorization") String authorizationString);

	/**
	 * The leading slash resolves from the host root and ignores the base path, so this reaches the
	 * same address as a relative path only while the base path stays /api/v1/.
	 */
	@POST("/api/v1/firmware/notify")
	Call<ResponseBody> postNotify(@Body NotifyRequestBody body, @Header("Authorization") String authorizationString);
}
