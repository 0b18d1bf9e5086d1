package com.valtanix.behringer.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.LinkLockStatusPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.iPAllSpeakerSettingsPayload;
import com.valtanix.behringer.models.packet_payloads.iXAllSpeakerSettingsPayload;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a Bluetooth LE speaker, which cannot be had here. It runs on Robolectric's
 * Bluetooth shadows: it advertises a name, accepts the app's GATT connection with the service and
 * the notify and write characteristics the app looks up, reads every packet the app writes, keeps
 * the speaker's state and answers as a device does, asynchronously on the main looper.
 *
 * Firmware convention of this stand-in: the first three bytes of the firmware data it receives
 * are the new version's major, minor and patch numbers; after an update it runs that version.
 */
public class StandInSpeaker {

    private static final int STATUS_PEER_DISCONNECTED = 19;

    public final String name;
    public final String address;
    public final Speaker.SpeakerModel model;

    // State, as the speaker's panel shows it
    public FirmwareVersionPayload firmwareVersion;
    public boolean linked;
    public boolean masterLocked;
    public boolean slaveLocked;
    public String passcode;
    public boolean dfuMode;
    public int masterVolumeMaster, masterVolumeSlave;
    public int inputAGainMaster, inputBGainMaster, inputAGainSlave, inputBGainSlave;
    public int bluetoothGain, subGain, mp3GainMaster, mp3GainSlave;
    public int bass, mid, treble;
    public int inputClip = 200;
    public byte settingsA = 0x00; // mode Music, the first position
    public byte settingsB = (byte) 0x80; // backlight on, every other option at its first value
    /** Per-input EQ and reverb: index 0 input A, 1 input B. */
    public final int[] inputBassMaster = new int[2], inputTrebleMaster = new int[2], inputReverbMaster = new int[2];
    public final int[] inputBassSlave = new int[2], inputTrebleSlave = new int[2], inputReverbSlave = new int[2];

    // What the app sent
    public final List<CommandPacket.CommandPacketType> received = new ArrayList<>();
    public final Map<CommandPacket.CommandPacketType, byte[]> lastPayload = new EnumMap<>(CommandPacket.CommandPacketType.class);
    public final ByteArrayOutputStream firmwareReceived = new ByteArrayOutputStream();
    public long firmwareLength;
    public int connectionRequests;

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean linkUp = true;
    private boolean connected;

    public StandInSpeaker(String name, String address, int rssi, FirmwareVersionPayload firmwareVersion, boolean linked) {
        this.name = name;
        this.address = address;
        this.firmwareVersion = firmwareVersion;
        this.linked = linked;
        this.dfuMode = name.contains("DFU");
        this.model = modelOf(name);

        service = new BluetoothGattService(Speaker.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(Speaker.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        writeCharacteristic = new BluetoothGattCharacteristic(Speaker.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(writeCharacteristic);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /** The model the app reads from the same name: the first whose name it holds. */
    private static Speaker.SpeakerModel modelOf(String name) {
        for (Speaker.SpeakerModel speakerModel : Speaker.SpeakerModel.values()) {
            if (name.contains(speakerModel.getName())) {
                return speakerModel;
            }
        }
        return Speaker.SpeakerModel.Unknown;
    }

    // THE PANEL: what a run or a test does as the speaker's own controls

    /** A control changed on the speaker itself: applied, then pushed to the app. */
    public void pushControl(CommandPacket.CommandPacketType type, int... values) {
        byte[] payload = toBytes(values);
        apply(type, payload);
        send(new CommandPacket(type, payload));
    }

    public void pushLinkLock(boolean linked, boolean masterLocked, boolean slaveLocked) {
        this.linked = linked;
        this.masterLocked = masterLocked;
        this.slaveLocked = slaveLocked;
        sendLinkLockStatus();
    }

    /** Raw meter readings in the model's stereo layout. */
    public void sendStereoMeters(int... readings) {
        send(new CommandPacket(CommandPacket.CommandPacketType.MetersStereo, toBytes(readings)));
    }

    /** Raw meter readings in the model's mono layout. */
    public void sendMonoMeters(int... readings) {
        send(new CommandPacket(CommandPacket.CommandPacketType.MetersMono, toBytes(readings)));
    }

    /** The radio link goes down: the app hears of it, and connection attempts go unanswered. */
    public void dropLink() {
        linkUp = false;
        disconnect(STATUS_PEER_DISCONNECTED);
    }

    /** The link is back: the app's pending connection goes through. */
    public void restoreLink() {
        linkUp = true;
        if (gatt != null && !connected) {
            final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    shadowGatt.notifyConnection(address);
                }
            });
        }
    }

    // THE RADIO

    private void acceptConnection(BluetoothGatt newGatt) {
        connectionRequests++;
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        final BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        gatt = newGatt;
        app = appCallback;
        connected = false;
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
                // The app's own disconnect closes the connection: a device says nothing after it.
                if (newState == BluetoothProfile.STATE_CONNECTED && linkUp && g == gatt) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connected = true;
                            appCallback.onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED);
                        }
                    });
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] written = characteristic.getValue().clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        read(written);
                    }
                });
                appCallback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        if (linkUp) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    shadowGatt.notifyConnection(address);
                }
            });
        }
    }

    private void disconnect(final int status) {
        if (gatt == null || !connected) {
            return;
        }
        connected = false;
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback appCallback = app;
        handler.post(new Runnable() {
            @Override
            public void run() {
                appCallback.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private void send(final CommandPacket packet) {
        if (!connected) {
            return;
        }
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback appCallback = app;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyCharacteristic.setValue(packet.getPacketBytes());
                appCallback.onCharacteristicChanged(g, notifyCharacteristic);
            }
        });
    }

    /**
     * One write may hold several packets. The short form is FF 55, length, type, data, checksum;
     * the long form (data of 255 bytes or more) is FF 55, length high, length low, type, data,
     * checksum. The checksum makes the sum of every byte after FF 55 zero modulo 256.
     */
    private void read(byte[] written) {
        int index = 0;
        while (written.length - index >= 5) {
            int shortLength = written[index + 2] & 0xFF;
            boolean isShort = index + shortLength + 4 <= written.length
                    && checksumOk(written, index + 2, index + shortLength + 3);
            int typeIndex = isShort ? index + 3 : index + 4;
            int end = isShort ? index + shortLength + 4 : index + ((written[index + 2] & 0xFF) << 8) + (written[index + 3] & 0xFF) + 5;
            if (!isShort && (end > written.length || !checksumOk(written, index + 2, end - 1))) {
                return; // a packet that does not add up is dropped, with the rest of the write
            }
            handle(CommandPacket.CommandPacketType.valueOf(written[typeIndex]), Arrays.copyOfRange(written, typeIndex + 1, end - 1));
            index = end;
        }
    }

    private static boolean checksumOk(byte[] bytes, int from, int checksumIndex) {
        return CommandPacket.calculateCheckSumWithDataBytes(Arrays.copyOfRange(bytes, from, checksumIndex)) == (bytes[checksumIndex] & 0xFF);
    }

    // THE SPEAKER

    private void handle(CommandPacket.CommandPacketType type, byte[] payload) {
        if (type == null) {
            return;
        }
        received.add(type);
        lastPayload.put(type, payload);
        switch (type) {
            case AllSpeakerSettingsRequest:
                sendAck(type, 0);
                if (!dfuMode) {
                    send(settingsDump());
                }
                break;
            case SetPassword:
                passcode = new String(payload, StandardCharsets.US_ASCII);
                masterLocked = true;
                slaveLocked = linked;
                sendLinkLockStatus();
                break;
            case ClearPassword:
                passcode = null;
                masterLocked = false;
                slaveLocked = false;
                sendLinkLockStatus();
                break;
            case LinkLockStatusRequest:
                sendLinkLockStatus();
                break;
            case EnterDFUMode:
                restart(true);
                break;
            case ModelName:
            case ModelCode:
                sendAck(type, 0);
                break;
            case FirmwareLength:
                firmwareLength = ByteHelpers.getUnsignedLong(payload);
                firmwareReceived.reset();
                sendAck(type, 0);
                break;
            case QuerySpeakerState:
                send(new CommandPacket(CommandPacket.CommandPacketType.SpeakerState, new byte[]{0}));
                break;
            case FirmwareDataLong:
                firmwareReceived.write(payload, 2, payload.length - 2);
                send(new CommandPacket(CommandPacket.CommandPacketType.Ack,
                        new byte[]{typeByte(CommandPacket.CommandPacketType.FirmwareData), 0, payload[0], payload[1]}));
                if (firmwareReceived.size() >= firmwareLength) {
                    byte[] firmware = firmwareReceived.toByteArray();
                    firmwareVersion = new FirmwareVersionPayload(firmware[0], firmware[1], firmware[2]);
                    send(new CommandPacket(CommandPacket.CommandPacketType.SpeakerState, new byte[]{0}));
                    restart(false);
                }
                break;
            default:
                apply(type, payload);
        }
    }

    /** Stores a control value the app or the panel set, so the next dump reports it. */
    private void apply(CommandPacket.CommandPacketType type, byte[] v) {
        switch (type) {
            case MasterVolume: masterVolumeMaster = v[0]; masterVolumeSlave = v[1]; break;
            case InputGainMaster: inputAGainMaster = v[0]; inputBGainMaster = v[1]; break;
            case InputGainSlave: inputAGainSlave = v[0]; inputBGainSlave = v[1]; break;
            case BluetoothGain: bluetoothGain = v[0]; break;
            case SubGain: subGain = v[0]; break;
            case MasterSpeakerMP3: mp3GainMaster = v[0]; break;
            case SlaveSpeakerMP3: mp3GainSlave = v[0]; break;
            case SettingsA: settingsA = v[0]; break;
            case SettingsB: settingsB = v[0]; break;
            case EQValues: bass = v[0]; treble = v[1]; break;
            case MidEQ: mid = v[0]; break;
            case InputAEqValues: inputBassMaster[0] = v[0]; inputTrebleMaster[0] = v[1]; break;
            case InputBEqValues: inputBassMaster[1] = v[0]; inputTrebleMaster[1] = v[1]; break;
            case SlaveInputAEqValues: inputBassSlave[0] = v[0]; inputTrebleSlave[0] = v[1]; break;
            case SlaveInputBEqValues: inputBassSlave[1] = v[0]; inputTrebleSlave[1] = v[1]; break;
            case MasterReverb: inputReverbMaster[0] = v[0]; inputReverbMaster[1] = v[1]; break;
            case SlaveReverb: inputReverbSlave[0] = v[0]; inputReverbSlave[1] = v[1]; break;
            default: break;
        }
    }

    /** The speaker restarts, into DFU mode or out of it, and drops the link as it does. */
    private void restart(boolean intoDfuMode) {
        dfuMode = intoDfuMode;
        disconnect(STATUS_PEER_DISCONNECTED);
    }

    private void sendAck(CommandPacket.CommandPacketType type, int status) {
        send(new CommandPacket(CommandPacket.CommandPacketType.Ack, new byte[]{typeByte(type), (byte) status}));
    }

    private void sendLinkLockStatus() {
        send(new CommandPacket(CommandPacket.CommandPacketType.LinkLockStatus, linkLockStatus().convertToBytes()));
    }

    private LinkLockStatusPayload linkLockStatus() {
        return new LinkLockStatusPayload(linked, masterLocked, slaveLocked);
    }

    /** The settings dump in the layout the speaker's firmware uses. */
    private CommandPacket settingsDump() {
        boolean v2 = firmwareVersion.getMajorVersion() > 0 || firmwareVersion.getMinorVersion() > 9
                || (firmwareVersion.getMinorVersion() == 9 && firmwareVersion.getPatchVersion() >= 4);
        if (v2) {
            return new CommandPacket(CommandPacket.CommandPacketType.AllSpeakerV2Settings, v2Settings());
        }
        // The app reads the older layouts with these models' settings bits whatever the speaker.
        Speaker.SpeakerModel layoutModel = model.isiPModel() ? Speaker.SpeakerModel.iP12B : Speaker.SpeakerModel.iX12;
        SettingsADataPayload a = new SettingsADataPayload(new byte[]{settingsA}, layoutModel);
        SettingsBDataPayload b = new SettingsBDataPayload(new byte[]{settingsB}, layoutModel);
        byte[] payload = model.isiPModel()
                ? new iPAllSpeakerSettingsPayload(masterVolumeMaster, masterVolumeSlave, inputAGainMaster, inputBGainMaster,
                        inputAGainSlave, inputBGainSlave, bluetoothGain, inputClip, bass, treble, subGain, mid,
                        linkLockStatus(), a, b, firmwareVersion).convertToBytes()
                : new iXAllSpeakerSettingsPayload(masterVolumeMaster, masterVolumeSlave, inputAGainMaster, inputBGainMaster,
                        inputAGainSlave, inputBGainSlave, bluetoothGain, inputClip, bass, treble,
                        linkLockStatus(), a, b, firmwareVersion).convertToBytes();
        return new CommandPacket(CommandPacket.CommandPacketType.AllSpeakerSettings, payload);
    }

    /** The V2 layout has no encoder in the app: fields in the order its decoder reads them. */
    private byte[] v2Settings() {
        // The app switches the model to its version 2 feature set before it reads this layout.
        model.setVersion(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(linkLockStatus().convertToBytes()[0]);
        out.write(masterVolumeMaster);
        if (linked) out.write(masterVolumeSlave);
        out.write(inputAGainMaster);
        out.write(inputBGainMaster);
        if (linked) {
            out.write(inputAGainSlave);
            out.write(inputBGainSlave);
        }
        out.write(bluetoothGain);
        out.write(inputClip);
        out.write(settingsA);
        if (model.hasFeature(Speaker.SpeakerModel.Feature.OutputEQ)) {
            out.write(bass);
            out.write(treble);
        }
        out.write(settingsB);
        out.write(firmwareVersion.convertToBytes(), 0, 2);
        if (model.hasFeature(Speaker.SpeakerModel.Feature.MidEQ)) out.write(mid);
        if (model.hasFeature(Speaker.SpeakerModel.Feature.Sub)) out.write(subGain);
        if (model.hasFeature(Speaker.SpeakerModel.Feature.MP3)) out.write(mp3GainMaster);
        if (model.hasFeature(Speaker.SpeakerModel.Feature.InputEQ)) {
            for (int side = 0; side < (linked ? 2 : 1); side++) {
                int[] bassValues = side == 0 ? inputBassMaster : inputBassSlave;
                int[] trebleValues = side == 0 ? inputTrebleMaster : inputTrebleSlave;
                for (int input = 0; input < 2; input++) {
                    out.write(bassValues[input]);
                    out.write(trebleValues[input]);
                }
            }
        }
        if (model.hasFeature(Speaker.SpeakerModel.Feature.InputReverb)) {
            out.write(inputReverbMaster[0]);
            out.write(inputReverbMaster[1]);
            if (linked) {
                out.write(inputReverbSlave[0]);
                out.write(inputReverbSlave[1]);
            }
        }
        return out.toByteArray();
    }

    /** The wire value of a packet type, read from a packet of that type. */
    private static byte typeByte(CommandPacket.CommandPacketType type) {
        return new CommandPacket(type, new byte[0]).getPacketBytes()[3];
    }

    private static byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
