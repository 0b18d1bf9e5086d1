/*
 * Fetches firmware metadata and binaries from the firmware server and reports update results, all
 * with the bearer token that AuthenticateRequest leaves in FirmwareUpdateClient. Each public call
 * first checks for that token and, if it is absent, fails at once with "Not Authenticated Yet"
 * (or, for postNotifyComplete, only logs) without sending a request. Downloaded binaries are
 * written to the app's private files under a name built from brand, family, model and version, and
 * that same name is what callers later pass around. postNotifyComplete only logs its outcome, so
 * its caller never learns whether the report arrived.
 */
package com.valtanix.behringer.networking;

import android.content.Context;
import android.util.Log;

import com.valtanix.behringer.R;
import com.valtanix.behringer.networking.models.FirmwareVersionResponseBody;
import com.valtanix.behringer.networking.models.NotifyRequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareRequest {
    private String BRAND_NAME;
    private Context context;

    public FirmwareRequest(Context context) {
        // The brand name comes from a string resource and is the same for every request this
        // object makes.
        BRAND_NAME = context.getResources().getString(R.string.brand_name);
        this.context = context;
    }

    public void getLatestFirmwareVersion(final String familyName, final String model, final Callback<FirmwareVersionResponseBody> callback) {
        if (FirmwareUpdateClient.getInstance().getAuthenticationToken() != null) {
            // The token is read from the singleton on every call, so a later re-authentication
            // takes effect without a new FirmwareRequest.
            Call<FirmwareVersionResponseBody> call = FirmwareUpdateClient.getInstance().getFirmwareUpdateCalls().getLatestFirmwareVersion(BRAND_NAME, familyName, model, "Bearer " + FirmwareUpdateClient.getInstance().getAuthenticationToken());
            call.enqueue(new retrofit2.Callback<FirmwareVersionResponseBody>() {
                @Override
                public void onResponse(Call<FirmwareVersionResponseBody> call, Response<FirmwareVersionResponseBody> response) {
                    if (response.isSuccessful()) {
                        callback.onResponse(call, response);
                    } else {
                        callback.onFailure(call, new Throwable("Unexpected Server Status Code: " + response.code()));
                    }
                }

                @Override
                public void onFailure(Call<FirmwareVersionResponseBody> call, Throwable t) {
                    callback.onFailure(call, t);
                }
            });
        } else {
            // The Call argument is null here because no request was created, so callbacks must not
            // dereference it.
            callback.onFailure(null, new Throwable("Not Authenticated Yet"));
        }
    }

    public void getFirmwareBinary(final String familyName, final String model, final String version, final FirmwareBinaryCallback firmwareBinaryCallback) {
        if (FirmwareUpdateClient.getInstance().getAuthenticationToken() != null) {
            Call<ResponseBody> call = FirmwareUpdateClient.getInstance().getFirmwareUpdateCalls().getFirmwareBinary(BRAND_NAME, familyName, model, version, "Bearer " + FirmwareUpdateClient.getInstance().getAuthenticationToken());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.d("response", response.body().toString());

                        try {
                            // The file is written fully before onSuccess runs, and an IOException
                            // while reading or writing goes to onFailure instead.
                            saveResponseBodyToFile(context, response.body(), getFirmwareBinaryPath(BRAND_NAME, familyName, model, version));
                            // onSuccess receives the bare file name, not an absolute path;
                            // Context.getFileStreamPath turns it back into the file.
                            firmwareBinaryCallback.onSuccess(getFirmwareBinaryPath(BRAND_NAME, familyName, model, version));
                        } catch (IOException e) {
                            // Only the exception message is kept; the original cause and stack
                            // trace are dropped.
                            firmwareBinaryCallback.onFailure(new Throwable(e.getMessage()));
                        }
                    } else {
                        firmwareBinaryCallback.onFailure(new Throwable("Unexpected Server Status Code: " + response.code()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    firmwareBinaryCallback.onFailure(t);
                }
            });
        } else {
            firmwareBinaryCallback.onFailure(new Throwable("Not Authenticated Yet"));
        }
    }

    /**
     * Result and timing values go into the request body unchanged; neither success nor failure
     * reaches the caller.
     */
    public void postNotifyComplete(final String familyName, final String model, final String oldVersion, final String newVersion, final String speakerMacAddress, final String result, Date startTime, Date endTime) {
        if (FirmwareUpdateClient.getInstance().getAuthenticationToken() != null) {
            NotifyRequestBody notifyRequestBody = new NotifyRequestBody(BRAND_NAME, speakerMacAddress, oldVersion, familyName, model, result, startTime, endTime, newVersion);
            Call<ResponseBody> call = FirmwareUpdateClient.getInstance().getFirmwareUpdateCalls().postNotify(notifyRequestBody, "Bearer " + FirmwareUpdateClient.getInstance().getAuthenticationToken());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.e("postNotifyComplete", "successful");
                    } else {
                        Log.e("postNotifyComplete", "unsuccessful");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e("postNotifyComplete", "unsuccessful");
                }
            });
        } else {
            Log.e("postNotifyComplete", "unsuccessful");
        }
    }

    /**
     * Returns the same file name the download step writes, so callers can find a binary fetched
     * earlier.
     */
    public String getFirmwareBinaryPath(String familyName, String model, String version) {
        return getFirmwareBinaryPath(BRAND_NAME, familyName, model, version);
    }

    private static String getFirmwareBinaryPath(String brandName, String family, String model, String version) {
        // With brand "B", family "F", model "M" and version "1.0" this returns
        // "brandName_B_family_F_model_M_version_1.0".
        return "brandName_" + brandName + "_" + "family_" + family + "_" + "model_" + model + "_" + "version_" + version;
    }

    /**
     * getFileStreamPath takes a bare file name in the app's internal files directory, so the name
     * must not contain a path separator; the whole body is read into memory, and an existing file
     * of that name is overwritten.
     */
    private static void saveResponseBodyToFile(Context context, ResponseBody responseBody, String path) throws IOException {
        File firmwareBinaryFile = context.getFileStreamPath(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(firmwareBinaryFile)) {
            fileOutputStream.write(responseBody.bytes());
        }
    }

    /**
     * Lets the download report a stored file name instead of a Retrofit Response.
     */
    public interface FirmwareBinaryCallback {
        void onSuccess(String path);

        void onFailure(Throwable t);
    }
}
