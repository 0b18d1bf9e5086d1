/*
 * Holds one eagerly created Retrofit client for the firmware server, together with the
 * authentication token shared by AuthenticateRequest and FirmwareRequest. The token stays null
 * until AuthenticateRequest stores it.
 */
package com.valtanix.behringer.networking;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FirmwareUpdateClient {
	/**
	 * Overridable through the firmware.server.url system property; the value must end in '/',
	 * because "v1/" is appended directly, so ".../api/" becomes ".../api/v1/" while ".../api"
	 * would become ".../apiv1/".
	 */
	public static final String BASE_URL = System.getProperty("firmware.server.url", "https://api.vendor-service.example/api/");
	public static final int API_VERSION = 1;

	/**
	 * Built when the class loads, so every getInstance caller shares one client and one token.
	 */
	private static FirmwareUpdateClient networkingService = new FirmwareUpdateClient();

	private String authenticationToken;
	private FirmwareUpdateCalls firmwareUpdateCalls = null;

	private FirmwareUpdateClient() {
		HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
		// Bodies and headers carry the authentication token, so only request/response lines are logged
		httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(httpLoggingInterceptor)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(BASE_URL + "v" + API_VERSION + "/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();

		// Retrofit generates the FirmwareUpdateCalls implementation once here, and it is reused
		// for every request.
		firmwareUpdateCalls = retrofit.create(FirmwareUpdateCalls.class);
	}

	public static FirmwareUpdateClient getInstance() {
		return networkingService;
	}

	public FirmwareUpdateCalls getFirmwareUpdateCalls() {
		return firmwareUpdateCalls;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	/**
	 * Replaces any earlier token, and later requests read the new value.
	 */
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
}
