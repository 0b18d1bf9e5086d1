package com.valtanix.behringer.stubs;

import android.Manifest;
import android.os.Looper;

import com.valtanix.behringer.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (Robolectric stands in for the phone): one stand-in firmware server for the
 * run, the app pointed at it, the user's grant of location, and time passing on the main looper.
 */
public class StandInHost {

    private static StandInFirmwareServer firmwareServer;

    /**
     * Started once a run: the app reads the server's address once, when its client is made.
     */
    public static synchronized StandInFirmwareServer firmwareServer(File folder) throws IOException {
        if (firmwareServer == null) {
            String clientSecret = RuntimeEnvironment.getApplication().getString(R.string.firmware_update_client_secret);
            firmwareServer = new StandInFirmwareServer(folder, clientSecret);
            System.setProperty("firmware.server.url", firmwareServer.baseUrl());
            // On a phone Retrofit hands its answers to the main thread; it does so when the VM is
            // the phone's, and Robolectric runs on another.
            System.setProperty("java.vm.name", "Dalvik");
        }
        return firmwareServer;
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Lets the app's time pass, in 25 ms steps, until the condition holds or 20 s of it passed. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets the app finish its calls to the server: until no request came for 15 steps of 20 ms. */
    public static void settle() throws InterruptedException {
        int quietSteps = 0;
        for (int count = -1; quietSteps < 15; quietSteps = (count == firmwareServer.requestCount) ? quietSteps + 1 : 0) {
            count = firmwareServer.requestCount;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(20);
        }
    }

    public static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}
