/*
 * Runs a two-step challenge login against the firmware server and leaves the resulting token in
 * the FirmwareUpdateClient singleton. authenticate posts the client id and checks that the
 * server's proof matches a hash of the client secret plus the server's proof salt. Only after that
 * check does it hash the secret with a second salt and post that proof to the path the server
 * returned. A successful second reply stores the token before the caller's callback runs, while
 * any mismatch, non-2xx status or transport error goes to callback.onFailure instead.
 */
package com.valtanix.behringer.networking;

import android.content.Context;
import android.util.Log;

import com.valtanix.behringer.R;
import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.networking.crypto.CryptoHelpers;
import com.valtanix.behringer.networking.models.AuthenticationChallengeRequestBody;
import com.valtanix.behringer.networking.models.AuthenticationChallengeResponseBody;
import com.valtanix.behringer.networking.models.BeginAuthenticationRequestBody;
import com.valtanix.behringer.networking.models.BeginAuthenticationResponseBody;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthenticateRequest {

	private String CLIENT_ID;
	private String CLIENT_SECRET;
	private Context context;

	public AuthenticateRequest(Context context) {
		// Client id and secret come from string resources, so both are fixed per build.
		CLIENT_ID = context.getResources().getString(R.string.firmware_update_client_id);
		CLIENT_SECRET = context.getResources().getString(R.string.firmware_update_client_secret);

		this.context = context;
	}

	public void authenticate(final Callback callback) {
		final BeginAuthenticationRequestBody beginAuthenticationRequestBody = new BeginAuthenticationRequestBody(CLIENT_ID);

		Call<BeginAuthenticationResponseBody> call = FirmwareUpdateClient.getInstance().getFirmwareUpdateCalls().beginAuthentication(beginAuthenticationRequestBody);
		call.enqueue(new retrofit2.Callback<BeginAuthenticationResponseBody>() {
			@Override
			public void onResponse(Call<BeginAuthenticationResponseBody> call, Response<BeginAuthenticationResponseBody> response) {
				if (response.isSuccessful()) {
					BeginAuthenticationResponseBody beginAuthenticationResponseBody = response.body();
					Log.d("onResponse", beginAuthenticationResponseBody.toString());
					Log.d("onResponse", beginAuthenticationResponseBody.getResponsePath());

					// A null result means the server proof did not match, and the second request
					// is never sent.
					String clientProof = verifyAuthenticationResponse(beginAuthenticationResponseBody);

					if (clientProof != null) {
						respondToAuthenticationChallenge(clientProof, beginAuthenticationResponseBody.getResponsePath(), callback);
					} else {
						// The Call passed along is the begin-authentication call, not a challenge
						// call.
						callback.onFailure(call, new Throwable("Unable to Verify Server"));
					}
				} else {
					callback.onFailure(call, new Throwable("Unexpected Server Status Code: " + response.code()));
				}
			}

			@Override
			public void onFailure(Call<BeginAuthenticationResponseBody> call, Throwable t) {
				callback.onFailure(call, t);
			}
		});
	}

	private void respondToAuthenticationChallenge(String clientProof, String authenticationResponseUrl, final retrofit2.Callback callback) {
		AuthenticationChallengeRequestBody authenticationChallengeRequestBody= new AuthenticationChallengeRequestBody(clientProof);

		Call<AuthenticationChallengeResponseBody> call = FirmwareUpdateClient.getInstance().getFirmwareUpdateCalls().respondToAuthenticationChallenge(authenticationResponseUrl, authenticationChallengeRequestBody);
		call.enqueue(new retrofit2.Callback<AuthenticationChallengeResponseBody>() {
			@Override
			public void onResponse(Call<AuthenticationChallengeResponseBody> call, Response<AuthenticationChallengeResponseBody> response) {
				Log.d("onResponse", "hey" + response.body());

				AuthenticationChallengeResponseBody authenticationChallengeResponseBody = response.body();
				// A 2xx reply with no body is still treated as failure, and the message then
				// reports that success code.
				if (!response.isSuccessful() || authenticationChallengeResponseBody == null) {
					callback.onFailure(call, new Throwable("Unexpected Server Status Code: " + response.code()));
					return;
				}
				// Storing the token before calling back lets the callback issue FirmwareRequest
				// calls straight away.
				FirmwareUpdateClient.getInstance().setAuthenticationToken(authenticationChallengeResponseBody.getToken());
				callback.onResponse(call, response);
			}

			@Override
			public void onFailure(Call<AuthenticationChallengeResponseBody> call, Throwable t) {
				callback.onFailure(call, t);
			}
		});
	}

	/**
	 * Both proofs hash bytes decoded from the secret and a salt joined as text before hex
	 * decoding, so the secret and each salt together must form one valid hex string.
	 */
	private String verifyAuthenticationResponse(BeginAuthenticationResponseBody beginAuthenticationResponseBody) {
		byte [] serverProof = ByteHelpers.hexToBytes(beginAuthenticationResponseBody.getClient().getProof());
		byte [] serverProofInput = ByteHelpers.hexToBytes(CLIENT_SECRET + beginAuthenticationResponseBody.getClient().getProofSalt());
		byte [] calculatedServerProof = CryptoHelpers.hashOfBytes(serverProofInput);

		Log.d("serverProof", ByteHelpers.bytesToHex(serverProof));
		Log.d("serverProof", beginAuthenticationResponseBody.getClient().getProof());

		Log.d("calculatedServerProof", ByteHelpers.bytesToHex(calculatedServerProof));

		if (Arrays.equals(serverProof, calculatedServerProof)) {
			byte [] clientProofInput = ByteHelpers.hexToBytes(CLIENT_SECRET + beginAuthenticationResponseBody.getClient().getSalt());
			byte [] calculatedClientProof = CryptoHelpers.hashOfBytes(clientProofInput);
			// The client proof is sent as lowercase hex.
			String calculatedClientProofString = ByteHelpers.bytesToHex(calculatedClientProof).toLowerCase();

			return calculatedClientProofString;
		}

		return null;
	}
}
