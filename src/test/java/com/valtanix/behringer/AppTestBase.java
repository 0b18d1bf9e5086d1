package com.valtanix.behringer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.stubs.StandInFirmwareServer;
import com.valtanix.behringer.stubs.StandInHost;
import com.valtanix.behringer.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertTrue;

/**
 * Runs MainActivity with the stand-in speaker and firmware server as the start joins them, and
 * acts as the user: drags, taps and swipes go through the views' own touch handling.
 */
public abstract class AppTestBase {

    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected StandInFirmwareServer firmwareServer;
    protected String prefix;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws IOException {
        prefix = RuntimeEnvironment.getApplication().getString(R.string.speaker_prefix);
        firmwareServer = StandInHost.firmwareServer(new File("target/test-firmware"));
        firmwareServer.setReachable(true);
    }

    /** A firmware check still on its way would answer into the next test. */
    @After
    public void settle() throws InterruptedException {
        StandInHost.settle();
    }

    protected StandInSpeaker speaker(String model, String firmware, boolean linked) {
        String[] v = firmware.split("\\.");
        return new StandInSpeaker(prefix + " " + model, ADDRESS, -50,
                new FirmwareVersionPayload(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])), linked);
    }

    /** Starts the app as a user who granted location, and waits until the speaker's page shows. */
    protected MainActivity startConnected() throws InterruptedException {
        StandInHost.grantLocation();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil("connected", () -> activity.findViewById(R.id.searchingScreen).getVisibility() == View.GONE);
        idle(200);
        return activity;
    }

    protected static void idle(long milliseconds) {
        StandInHost.idleFor(milliseconds);
    }

    protected static void waitUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, StandInHost.waitFor(condition));
    }

    /** A finger pressed at one point, moved to another in steps and lifted. */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        drag(view, fromX, fromY, toX, toY, 5, MotionEvent.ACTION_UP);
    }

    /** The same in a number of moves, ended by a lift or, where a parent takes the gesture, a cancel. */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY, int moves, int lastAction) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= moves; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / moves, fromY + (toY - fromY) * step / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, lastAction, toX, toY, 0));
        idle(150);
    }

    /** Drags a rotary's wheel upwards (a positive distance) or downwards. */
    protected static void turn(View rotary, float distance) {
        float x = rotary.getWidth() / 2f, y = rotary.getHeight() / 2f;
        drag(rotary, x, y, x, y - distance);
    }

    /** Taps a slider at a fraction of its width. */
    protected static void slide(SeekBar seekBar, float fraction) {
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        drag(seekBar, x, seekBar.getHeight() / 2f, x, seekBar.getHeight() / 2f);
    }

    protected static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    /** A firmware file in the layout DFUFile reads; its data starts with the version. */
    protected static byte[] dfuFile(String modelName, int major, int minor, int patch, int dataLength) {
        byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) (i * 7);
        }
        data[0] = (byte) major;
        data[1] = (byte) minor;
        data[2] = (byte) patch;
        long checksum = 0;
        for (byte b : data) {
            checksum += b & 0xFF;
        }
        ByteBuffer file = ByteBuffer.allocate(1 + modelName.length() + 1 + 2 + 3 + 4 + 4 + dataLength);
        file.put((byte) modelName.length()).put(modelName.getBytes());
        file.put((byte) 2).put(new byte[]{0x12, 0x34});
        file.put(new byte[]{(byte) major, (byte) minor, (byte) patch});
        file.putInt(dataLength).putInt((int) checksum).put(data);
        return file.array();
    }

    protected static byte[] serveFirmware(String path, byte[] file) throws IOException {
        File target = new File("target/test-firmware/" + path);
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(file);
        }
        return file;
    }
}
