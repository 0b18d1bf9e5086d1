/*
 * Builds a speaker and a firmware server from system properties, grants location, starts
 * MainActivity, and lets the main looper run until the searching screen is gone and server
 * requests stop. It then prints every shown non-empty TextView depth-first and renders the decor
 * view into a PNG.
 */
package com.valtanix.behringer.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.behringer.MainActivity;
import com.valtanix.behringer.R;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * THE START, the host's part only: a stand-in speaker (-Dspeaker.name, an iP300 by default;
 * -Dspeaker.firmware, -Dspeaker.linked) and the stand-in firmware server (-Dfirmware.dir), then
 * MainActivity under Robolectric as a user who granted location. It prints the screen's texts
 * and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        String prefix = RuntimeEnvironment.getApplication().getString(R.string.speaker_prefix);
        String[] version = System.getProperty("speaker.firmware", "1.0.0").split("\\.");
        StandInHost.firmwareServer(new File(System.getProperty("firmware.dir", "firmware")));
        new StandInSpeaker(System.getProperty("speaker.name", prefix + " iP300"), "00:11:22:33:44:55", -50,
                new FirmwareVersionPayload(Integer.parseInt(version[0]), Integer.parseInt(version[1]), Integer.parseInt(version[2])),
                Boolean.getBoolean("speaker.linked"));
        StandInHost.grantLocation();

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInHost.waitFor(() -> activity.findViewById(R.id.searchingScreen).getVisibility() == View.GONE);
        StandInHost.settle(); // the firmware check

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
