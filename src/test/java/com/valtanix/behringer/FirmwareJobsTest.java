/*
 * Runs firmware checks and updates end to end. Each test places .dfu files under the model's
 * folder on the test firmware server and starts the app against a test speaker. It then polls
 * visible text or screens, because the server answers asynchronously. The tests cover the
 * outdated-version label, a toast when the server is unreachable, and a swipe-confirmed update
 * whose uploaded bytes and server report are checked. A last test recovers a speaker that starts
 * in its update state.
 */
package com.valtanix.behringer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.behringer.UIComponents.SwipeButton;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.stubs.StandInSpeaker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The firmware jobs, with the stand-in speaker and the stand-in firmware server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest extends AppTestBase {

    /**
     * Folder on the test server; each version's file name is appended to it.
     */
    private static final String IP300_FIRMWARE = "valtanix/inspire/ip300/";

    @Test
    public void newerFirmwareOnTheServerMarksTheVersionOutdated() throws Exception {
        // Both 1.2.0 and 1.1.0 are newer than the speaker's 1.0.0, so either one marks it
        // outdated.
        serveFirmware(IP300_FIRMWARE + "1.2.0.dfu", dfuFile("iP300", 1, 2, 0, 100));
        serveFirmware(IP300_FIRMWARE + "1.1.0.dfu", dfuFile("iP300", 1, 1, 0, 100));
        speaker("iP300", "1.0.0", false);
        MainActivity activity = startConnected();
        TextView version = activity.findViewById(R.id.currentFirmwareVersionTextView);

        // The label changes only after the server answers, so the test polls until the suffix
        // appears.
        waitUntil("checked", () -> version.getText().toString().endsWith("(Outdated)"));
        assertEquals("Firmware version 1.0.0 (Outdated)", version.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateFirmwareButton).getVisibility());
    }

    @Test
    public void unreachableServerSaysSo() throws Exception {
        // Switched off after startHost made it reachable, before the app starts its check.
        firmwareServer.setReachable(false);
        speaker("iP300", "1.0.0", false);
        MainActivity activity = startConnected();

        waitUntil("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Unknown issue occurred retrieving details from the firmware server.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.updateFirmwareButton).getVisibility());
    }

    @Test
    public void swipeDownloadsAndUploadsTheFirmwareAndReportsIt() throws Exception {
        // The file has a header ahead of its 1200 data bytes, which is why only the last 1200
        // bytes are compared later.
        byte[] file = serveFirmware(IP300_FIRMWARE + "1.2.0.dfu", dfuFile("iP300", 1, 2, 0, 1200));
        StandInSpeaker speaker = speaker("iP300", "1.0.0", false);
        MainActivity activity = startConnected();
        TextView version = activity.findViewById(R.id.currentFirmwareVersionTextView);
        waitUntil("checked", () -> version.getText().toString().endsWith("(Outdated)"));
        // Counted before the swipe so that only the report from this update is expected to be
        // added.
        int reports = firmwareServer.notifyReports.size();

        // placed a quarter of the way in, the button confirms a swipe past 80% of its own width
        SwipeButton button = activity.findViewById(R.id.updateFirmwareButton);
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin = button.getWidth() / 4;
        // The new margin only takes effect after a layout pass, hence requestLayout and the short
        // idle.
        button.requestLayout();
        idle(50);
        // Starts 5 px into the button and lifts at 85% of its width.
        drag(button, 5, button.getHeight() / 2f, button.getWidth() * 0.85f, button.getHeight() / 2f);
        // The label loses its Outdated suffix once the speaker reports the new version.
        waitUntil("updated", () -> version.getText().toString().equals("Firmware version 1.2.0"));

        // The speaker must have received exactly the data section, byte for byte.
        assertArrayEquals(Arrays.copyOfRange(file, file.length - 1200, file.length), speaker.firmwareReceived.toByteArray());
        assertTrue(speaker.received.contains(CommandPacketType.EnterDFUMode));
        // One update adds exactly one report.
        assertEquals(reports + 1, firmwareServer.notifyReports.size());
        JsonObject report = firmwareServer.notifyReports.get(reports);
        assertEquals("SUCCESS", report.get("result").getAsString());
        assertEquals("1.0.0", report.get("oldVersion").getAsString());
        assertEquals("1.2.0", report.get("newVersion").getAsString());
        assertEquals(ADDRESS, report.get("macAddress").getAsString());
        // The button hides once the speaker is up to date.
        assertEquals(View.GONE, activity.findViewById(R.id.updateFirmwareButton).getVisibility());
    }

    @Test
    public void speakerInDfuModeGetsTheDfuScreenAndItsSwipeRecoversIt() throws Exception {
        byte[] file = serveFirmware(IP300_FIRMWARE + "1.2.0.dfu", dfuFile("iP300", 1, 2, 0, 700));
        // Advertised with a DFU suffix and version 0.0.0; the app is expected to show the DFU
        // screen as soon as it connects.
        StandInSpeaker speaker = speaker("iP300 DFU", "0.0.0", false);
        MainActivity activity = startConnected();
        View dfuScreen = activity.findViewById(R.id.dfuStateScreen);
        assertEquals(View.VISIBLE, dfuScreen.getVisibility());
        // a state report while no upload runs
        speaker.pushControl(CommandPacketType.SpeakerState, 0);
        idle(50);

        // The swipe on the DFU screen's own button starts the recovery upload.
        swipe(activity.findViewById(R.id.dfuStateScreenUpdateSwipeButton));
        waitUntil("recovered", () -> dfuScreen.getVisibility() == View.GONE);

        assertArrayEquals(Arrays.copyOfRange(file, file.length - 700, file.length), speaker.firmwareReceived.toByteArray());
        // After recovery the speaker reports the uploaded file's version.
        assertEquals("1.2.0", speaker.firmwareVersion.toString());
        // The title shows the prefix and model without the DFU part, ending in a space.
        assertEquals(prefix + " iP300 ", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
    }

    /** A finger drawn across the button from its cap to the far end. */
    private static void swipe(SwipeButton button) {
        // Lifts 2 px short of the right edge, so the end point stays inside the view.
        drag(button, 5, button.getHeight() / 2f, button.getWidth() - 2, button.getHeight() / 2f);
    }
}
