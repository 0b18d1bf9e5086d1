/*
 * Represents one Bluetooth LE speaker. It opens a GATT connection, exchanges command packets over
 * one write and one notify characteristic, caches the speaker's settings and levels, and drives a
 * firmware upload. Outgoing packets pass through sendCommandPacket, which rate-limits each packet
 * type, and then writeData, which buffers bytes until service discovery finishes or while a write
 * is in flight. Incoming notifications are split into packets, checked by checksum and passed to
 * SpeakerCommandPacketHandler, which calls back into the ack and state methods here. The upload is
 * a step machine in dfuStep, advanced by receivedAckPacket and receivedSpeakerStatePacket, and its
 * state is shared between GATT callbacks and main-looper Handler tasks.
 */
package com.valtanix.behringer.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.helpers.SpeakerCommandPacketHandler;
import com.valtanix.behringer.helpers.SpeakerCommandPacketSender;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.LinkLockStatusPayload;
import com.valtanix.behringer.models.packet_payloads.MasterVolumePayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.SpeakerStatePayload;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Speaker {

    /**
     * Master volume as last computed by calculateMasterBalanceAndNotifyDelegate or stored by
     * setMasterVolume; only the former also reports it to the listener.
     */
    private int masterVolume;
    private int subVolume;
    private int midVolume;
    private int bassVolume;
    private int trebleVolume;
    /**
     * Starts at 255 until setClipValue stores a value; setClipValue maps an incoming 0 to 173
     * instead of storing the 0.
     */
    private int clipValue = 255;
    /**
     * Firmware image being uploaded, non-null between updateDFU (or setDfuFile) and
     * finishDFUUpdate. The send methods read its sections one after another, so they must run in
     * step order.
     */
    private DFUFile dfuFile;
    /**
     * Set once the speaker reports Success during the firmware-length step, which ends the 500 ms
     * QuerySpeakerState poll. It is volatile because the poll runs on the main looper while the
     * flag is written from packet handling.
     */
    private volatile boolean isReadyForFirmwareData;
    /**
     * Time of the last packet that passed its checksum; the upload watchdog in startDFUUpload
     * measures silence from this value.
     */
    private Date lastReceivedPacketTime;
    /**
     * Signed balance in percent: negative when channel A is louder, positive when channel B is
     * louder, and 0 in Mono or when both channels are equal.
     */
    private int balance;
    public static String TAG = "Speaker";

    /**
     * The constructor fills both payloads with defaults, so the control-option getters have values
     * before the speaker first answers.
     */
    private SettingsADataPayload settingsA;
    private SettingsBDataPayload settingsB;
    /**
     * Starts with all three flags false until the speaker reports a lock status.
     */
    private LinkLockStatusPayload linkLockStatus;

    private FirmwareVersionPayload firmwareVersion;
    private FirmwareVersionPayload latestAvailableFirmwareVersion;

    /**
     * Per-input levels for the master and slave speaker of a pair; this class only stores these
     * through its getters and setters.
     */
    private int inputAMasterVolume;
    private int inputBMasterVolume;
    private int inputASlaveVolume;
    private int inputBSlaveVolume;

    private int inputATrebleMaster;
    private int inputBTrebleMaster;
    private int inputABassMaster;
    private int inputBBassMaster;
    private int inputAReverbMaster;
    private int inputBReverbMaster;

    private int inputATrebleSlave;
    private int inputBTrebleSlave;
    private int inputABassSlave;
    private int inputBBassSlave;
    private int inputAReverbSlave;
    private int inputBReverbSlave;

    private int inputBluetoothVolume;

    private int inputMP3MasterVolume;
    private int inputMP3SlaveVolume;

    /**
     * Counts reconnects tried after status 133. It is reset to 0 on a successful connect, and once
     * it reaches 2 the next 133 reports a disconnect instead of retrying.
     */
    private int connectionAttempts = 0;
    /**
     * Last newState seen by onConnectionStateChange; connected() reads it.
     */
    private int lastConnectionState;

    private SpeakerStereoMode speakerStereoMode;

    /**
     * True when the device name contains "DFU", or once any AllSpeakerSettingsRequest ack arrives.
     * It gates the upload branches in receivedAckPacket and receivedSpeakerStatePacket.
     */
    private volatile boolean isInDfuMode;
    /**
     * Set by updateDFU and cleared by finishDFUUpdate. While it is set, a peer disconnect
     * schedules a reconnect instead of reporting the speaker as gone.
     */
    private volatile boolean isUpgradingDFU = false;

    private BluetoothDevice speakerBluetoothDevice;
    private SpeakerModel speakerModel;
    /**
     * Open GATT client, or null before connect and after disconnect; writeData buffers while this
     * or the write characteristic is null.
     */
    private BluetoothGatt speakerBluetoothGatt;
    private BluetoothGattService speakerBluetoothService;
    /**
     * Both characteristics are looked up in onServicesDiscovered. The notify one filters incoming
     * data in onCharacteristicChanged, and the write one carries every outgoing byte.
     */
    private BluetoothGattCharacteristic speakerBluetoothNotifyCharacteristic;
    private BluetoothGattCharacteristic speakerBluetoothWriteCharacteristic;
    /**
     * Holds one CommandQueue per packet type, created on first use, so rate limiting applies to
     * each type separately and a volume packet never delays a settings request.
     */
    private Map<CommandPacket.CommandPacketType, CommandQueue> commandQueueMap;
    private SpeakerChangeListener speakerChangeListener;

    /**
     * Both helpers get this speaker and the listener at construction; incoming packets go to the
     * handler, and outgoing control values go through the sender.
     */
    private SpeakerCommandPacketHandler speakerCommandPacketHandler;
    private SpeakerCommandPacketSender speakerCommandPacketSender;

    /**
     * Set by the first AllSpeakerSettingsRequest ack that does not start an upload, and cleared on
     * each reported disconnect. speakerConnectedAndReady fires only when it changes from false to
     * true.
     */
    private volatile boolean ready = false;

    private Context context;

    /**
     * Negotiated MTU stored by onMtuChanged and passed to DFUFile in updateDFU; it stays 0 until a
     * reply of at least MIN_MTU_SIZE arrives.
     */
    private int mtuSize;
    /**
     * The service and its two characteristics are resolved by these values in
     * onServicesDiscovered.
     */
    public static UUID SERVICE_UUID = UUID.fromString("14839AC4-7D7E-415C-9A42-167340CF2339");
    public static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0734594A-A8E7-4B1A-A6B1-CD5243059A57");
    public static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3");
    /**
     * 512 is requested right after connecting. A negotiated MTU below 30 stops setup before
     * service discovery, so the characteristics stay null and writes keep buffering.
     */
    public static int MIN_MTU_SIZE = 30;
    public static int DESIRED_MTU_SIZE = 512;
    /**
     * Bytes waiting to be written, kept as one flat array. Queued packets are appended end to end
     * and later go out as a single write; for example, two 8-byte packets become one 16-byte
     * write.
     */
    private byte[] writeQueue;

    // DFU related
    private static int DFU_STEP_START = 0;
    /**
     * Steps run START, MODEL_NAME, MODEL_CODE, FIRMWARE_LENGTH, FIRMWARE_DATA and DONE.
     * FIRMWARE_VERSION has no branch of its own because the version section is read and skipped at
     * the model-code ack.
     */
    private static int DFU_STEP_MODEL_NAME = 1;
    private static int DFU_STEP_MODEL_CODE = 2;
    private static int DFU_STEP_FIRMWARE_VERSION = 3;
    private static int DFU_STEP_FIRMWARE_LENGTH = 4;
    private static int DFU_STEP_FIRMWARE_DATA = 5;
    private static int DFU_STEP_DONE = 6;
    /**
     * It is volatile because the watchdog task on the main looper reads it while packet handling
     * writes it.
     */
    private volatile int dfuStep;

    /**
     * Both times default to construction time. updateDFU resets the start, and the firmware-data
     * ack at end of file sets the end, so their difference spans the upload.
     */
    private Date dfuEndTime = new Date();

    private Date dfuStartTime = new Date();

    /**
     * SPEAKER MODELS
     */

    public enum SpeakerModel {
        /**
         * Constants are matched against the device name in declaration order by setSpeakerModel,
         * so iP3000 must stay before iP300, because a name containing "iP3000" also contains
         * "iP300". version defaults to 1 and belongs to the enum constant, so setVersion changes
         * it for every Speaker with that model.
         */
        Unknown ("Unknown"),
        iX12 ("iX12"),
        iX15 ("iX15"),
        B12X ("B12X"),
        B15X ("B15X"),
        iP500 ("iP500"),
        iP1000 ("iP1000"),
        iP2000 ("iP2000"),
        iP3000 ("iP3000"),
        iP300 ("iP300"),
        iP12B ("iP12B"),
        iP15B ("iP15B"),
        MPA200BT ("MPA200BT");

        private final String name;
        private int version;

        SpeakerModel(String s) {
            name = s;
            version = 1;
        }

        SpeakerModel(String s, int version) {
            name = s;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        /**
         * Answers from a fixed table per model. iP500, iP1000 and iP2000 also read version; for
         * example, iP1000 supports FirmwareUpdate only at version 2. Unknown, and any model with
         * no table here, reaches the final return false.
         */
        public boolean hasFeature(SpeakerModel.Feature feature){
            switch (this) {
                case iX12:
                case iX15:
                    switch (feature){
                        case Phase:
                        case HPF:
                        case Logo:
                        case Balance:
                        case PositionStand:
                        case OutputEQ:
                            return true;
                        case MidEQ:
                        case Sub:
                        case Crossover:
                        case MonoSumming:
                        case PositionCorner:
                        case MP3:
                        case FirmwareUpdate:
                        case InputEQ:
                        case InputReverb:
                            return false;
                    }
                    break;
                case B12X:
                case B15X:
                    switch (feature){
                        case MidEQ:
                        case FirmwareUpdate:
                        case Phase:
                        case HPF:
                        case Balance:
                        case PositionStand:
                        case OutputEQ:
                            return true;
                        case Sub:
                        case Crossover:
                        case MonoSumming:
                        case PositionCorner:
                        case MP3:
                        case InputEQ:
                        case InputReverb:
                        case Logo:
                            return false;
                    }
                    break;
                case iP500:
                case iP1000:
                case iP2000:
                    // Version 2 adds FirmwareUpdate, InputEQ and InputReverb to the version-1 set;
                    // any version other than 2 takes the else table.
                    if(version == 2) {
                        switch (feature){
                            case MidEQ:
                            case Sub:
                            case PositionCorner:
                            case FirmwareUpdate:
                            case InputEQ:
                            case InputReverb:
                            case Balance:
                            case OutputEQ:
                                return true;
                            case Crossover:
                            case MonoSumming:
                            case MP3:
                            case Phase:
                            case HPF:
                            case Logo:
                            case PositionStand:
                                return false;
                        }
                    } else {
                        switch (feature){
                            case MidEQ:
                            case Sub:
                            case PositionCorner:
                            case Balance:
                            case OutputEQ:
                                return true;
                            case Crossover:
                            case MonoSumming:
                            case MP3:
                            case FirmwareUpdate:
                            case InputEQ:
                            case InputReverb:
                            case Phase:
                            case HPF:
                            case Logo:
                            case PositionStand:
                                return false;
                        }
                    }
                    break;
                case iP3000:
                        switch (feature){
                            case MidEQ:
                            case Sub:
                            case PositionCorner:
                            case FirmwareUpdate:
                            case InputEQ:
                            case InputReverb:
                            case Balance:
                            case OutputEQ:
                                return true;
                            case Crossover:
                            case MonoSumming:
                            case MP3:
                            case Phase:
                            case HPF:
                            case Logo:
                            case PositionStand:
                                return false;
                        }
                    break;
                case iP300:
                    switch (feature){
                        case MidEQ:
                        case FirmwareUpdate:
                        case InputEQ:
                        case InputReverb:
                        case Balance:
                        case PositionStand:
                        case OutputEQ:
                            return true;
                        case Sub:
                        case Crossover:
                        case MonoSumming:
                        case PositionCorner:
                        case MP3:
                        case Phase:
                        case HPF:
                        case Logo:
                            return false;
                    }
                    break;
                case iP12B:
                case iP15B:
                    switch (feature){
                        case MidEQ:
                        case Sub:
                        case Crossover:
                        case MonoSumming:
                        case PositionCorner:
                        case Phase:
                        case Balance:
                        case OutputEQ:
                            return true;
                        case MP3:
                        case FirmwareUpdate:
                        case InputEQ:
                        case InputReverb:
                        case HPF:
                        case Logo:
                        case PositionStand:
                            return false;
                    }
                    break;
                case MPA200BT:
                    switch (feature){
                        case MidEQ:
                        case MP3:
                        case FirmwareUpdate:
                        case Balance:
                        case OutputEQ:
                            return true;
                        case Sub:
                        case Crossover:
                        case MonoSumming:
                        case PositionCorner:
                        case Phase:
                        case HPF:
                        case Logo:
                        case PositionStand:
                        case InputEQ:
                        case InputReverb:
                            return false;
                    }
                    break;
            }
            return false;
        }

        /**
         * Groups models by name; a new model that is not listed falls through to the final
         * "Unknown".
         */
        public String familyName(){
            switch (this) {
                case Unknown:
                    return "Unknown";
                // inspire series
                case iX12:
                case iX15:
                case iP500:
                case iP1000:
                case iP2000:
                case iP3000:
                case iP300:
                case iP12B:
                case iP15B:
                    return "inspire";
                // eurolive series
                case B12X:
                case B15X:
                    return "eurolive";
                // MPA series
                case MPA200BT:
                    return "europort";
            }
            return "Unknown";
        }

        /**
         * A prefix test on the stored name, true for the seven iP models.
         */
        public boolean isiPModel(){
            return name.startsWith("iP");
        }

        public boolean isiXModel(){ return name.startsWith("iX"); }

        public boolean isMPAModel(){ return name.startsWith("MPA");}

        /**
         * True for B12X, B15X and MPA200BT; Unknown does not start with "B", so it is false.
         */
        public boolean isBehringerModel(){
            return (name.startsWith("B") || this.isMPAModel());
        }

        /**
         * Returns one of three ascending nine-entry tables, built new on each call, so a caller
         * may change the array without affecting later calls. iP500, iP1000 and iP2000 use the iX
         * table at version 1 and the iP3000 table otherwise; Unknown takes the final iX default.
         */
        public int[] meterMapping() {
            int[] iXmapping = {0, 4, 10, 16, 24, 40, 80, 140, 250};
            int[] iP3Kmapping = {0, 1, 5, 11, 21, 42, 85, 121, 173};
            int[] MPAmapping = {0, 1, 2, 5, 12, 26, 55, 81, 112};

            switch (this) {
                case iX12:
                case iX15:
                case iP12B:
                case iP15B:
                    return iXmapping;
                case iP500:
                case iP1000:
                case iP2000:
                    return (version == 1) ? iXmapping : iP3Kmapping;
                case B12X:
                case B15X:
                case iP3000:
                case iP300:
                    return iP3Kmapping;
                case MPA200BT:
                    return MPAmapping;
            }
            return iXmapping;
        }

        /**
         * Capabilities queried by hasFeature; a new constant is false for every model until
         * hasFeature lists it.
         */
        public enum Feature {
            Balance,
            OutputEQ,
            MidEQ,
            Sub,
            Phase,
            Logo,
            MP3,
            MonoSumming,
            PositionCorner,
            PositionStand,
            FirmwareUpdate,
            HPF,
            Crossover,
            InputEQ,
            InputReverb
        }
    }

    // METERS

    /**
     * The keys for each meter type
     */
    public enum SpeakerMeterKey {
        /**
         * Tells speakerDidReceiveMeterValue which meter a value belongs to.
         */
        InputAMaster,
        InputBMaster,
        InputMP3Master,
        InputASlave,
        InputBSlave,
        InputMP3Slave,
        InputBT
    }

    // STEREO PAIR

    public enum SpeakerRole {
        /**
         * Tells speakerDidChangeLock which speaker of the pair changed its lock.
         */
        Master,
        Slave
    }

    /**
     * Mono makes calculateMasterBalanceAndNotifyDelegate take channel A as master with zero
     * balance, while Stereo derives both values from the two channels; isLinked is true only for
     * Stereo.
     */
    public enum SpeakerStereoMode {
        Mono,
        Stereo
    }

    /**
     * CONTROL OPTIONS
     */

    /**
     * The keys for each control option
     */
    public enum SpeakerControlValueKey {
        /**
         * Each constant carries its own string, which toString returns and which keys map. So
         * map.get("Treble") yields Treble, and a string with no constant yields null.
         */
        InputAVolumeMaster("InputAVolumeMaster"),
        InputBVolumeMaster("InputBVolumeMaster"),
        InputMP3VolumeMaster("InputMP3VolumeMaster"),
        InputAVolumeSlave("InputAVolumeSlave"),
        InputBVolumeSlave("InputBVolumeSlave"),
        InputMP3VolumeSlave("InputMP3VolumeSlave"),
        BluetoothVolume("BluetoothVolume"),
        MasterVolume("MasterVolume"),
        SubVolume("SubVolume"),
        Bass("Bass"),
        Mid("Mid"),
        Treble("Treble"),
        HPF("HPF"),
        Crossover("Crossover"),
        Mode("Mode"),
        Position("Position"),
        LogoSetting("LogoSetting"),
        BacklightDim("BacklightDim"),
        PhaseInvert("PhaseInvert"),
        Balance("Balance"),
        MonoSumming("MonoSumming"),
        InputABassMaster("InputABassMaster"),
        InputATrebleMaster("InputATrebleMaster"),
        InputBBassMaster("InputBBassMaster"),
        InputBTrebleMaster("InputBTrebleMaster"),
        InputAReverbMaster("InputAReverbMaster"),
        InputBReverbMaster("InputBReverbMaster"),
        InputABassSlave("InputABassSlave"),
        InputATrebleSlave("InputATrebleSlave"),
        InputBBassSlave("InputBBassSlave"),
        InputBTrebleSlave("InputBTrebleSlave"),
        InputAReverbSlave("InputAReverbSlave"),
        InputBReverbSlave("InputBReverbSlave");

        /**
         * Filled once from values() by the static block below.
         */
        public static Map<String, SpeakerControlValueKey> map= new HashMap<>();

        static {
            for (SpeakerControlValueKey controlValueKey : values()) {
                map.put(controlValueKey.name, controlValueKey);
            }
        }

        private String name;

        SpeakerControlValueKey(String s) {
            name = s;
        }

        public String toString(){
            return name;
        }
    }

    /**
     * Order matters here. The model is set from the name before the settings payloads, which take
     * it. writeQueue, the listener and both command helpers must exist before connect() starts
     * GATT callbacks that use them. A device name containing "DFU" marks the speaker as already in
     * upload mode.
     */
    public Speaker(BluetoothDevice bluetoothDevice, SpeakerChangeListener listener, Context context) {
        this.isInDfuMode = (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("DFU"));
        this.writeQueue = new byte[0];
        this.speakerBluetoothDevice = bluetoothDevice;
        this.setSpeakerModel(bluetoothDevice.getName());
        this.speakerStereoMode = Speaker.SpeakerStereoMode.Mono;
        this.speakerChangeListener = listener;
        this.commandQueueMap = new HashMap<>();
        this.settingsA = new SettingsADataPayload(SettingsADataPayload.ModeSetting.Club, new SettingsADataPayload.StandSpeakerSettings(0, this.getSpeakerModel()));
        this.settingsB = new SettingsBDataPayload(SettingsBDataPayload.PhaseInvert.Degree180, SettingsBDataPayload.Crossover.Hertz80, false, false, this.getSpeakerModel());
        this.linkLockStatus = new LinkLockStatusPayload(false, false, false);
        this.speakerCommandPacketHandler = new SpeakerCommandPacketHandler(this, listener);
        this.speakerCommandPacketSender = new SpeakerCommandPacketSender(this, listener);
        this.context = context;
        this.connect();
    }

    // starts the upload with the model name and reports a failure when no packet arrives for a while
    private synchronized void startDFUUpload() {

        // The watchdog runs every 5 s until dfuStep is DONE. It takes the seconds part, modulo 60,
        // of the time since the last valid packet; at 15 or more it reports speakerDFUFailed and
        // stops rescheduling, otherwise it checks again 5 s later. It reads
        // lastReceivedPacketTime, which only a valid incoming packet sets.
        this.dfuStep = DFU_STEP_MODEL_NAME;
        final Handler checkLastStatusHandler = new Handler(Looper.getMainLooper());
        checkLastStatusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dfuStep != DFU_STEP_DONE) {
                    Date currentTime = new Date();
                    long seconds = (currentTime.getTime()-lastReceivedPacketTime.getTime())/1000 %60;
                    if(seconds >= 15) speakerChangeListener.speakerDFUFailed();
                    else checkLastStatusHandler.postDelayed(this, 5000);
                }
            }
        }, 5000);

        // The model name is the first upload packet; its ack in receivedAckPacket moves the step
        // to MODEL_CODE.
        this.sendModelName();
    }

    /**
     * Only the eight settings keys are answered, from settingsA and settingsB. Volume and EQ keys
     * fall to the default "Unknown", and any exception, such as a payload part being null, is
     * logged and also yields "Unknown".
     */
    public String getStringValueForControlOption(SpeakerControlValueKey controlValueKey) {
        try {
            switch (controlValueKey) {
                case Position:
                    return settingsA.getPositionSetting().getValueName();
                case Mode:
                    return settingsA.getModeSetting().name();
                case HPF:
                    return settingsB.getHpfSetting().name;
                case LogoSetting:
                    return settingsB.getLogoSetting().name;
                case Crossover:
                    return settingsB.getCrossover().name;
                case PhaseInvert:
                    return settingsB.getPhaseInvert().name;
                case BacklightDim:
                    return SettingsBDataPayload.isLcdBackLightOnString(settingsB.isLcdBackLightOn());
                case MonoSumming:
                    return SettingsBDataPayload.isMonoSummingOnString(settingsB.isForceMono());
                default:
                    return "Unknown";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting setting for control option", e);
            return "Unknown";
        }
    }

    /**
     * Covers the same keys as the string form, returning each payload enum's intValue, or 1 and 0
     * for the two flags. Unsupported keys and failures both return 0, so a 0 alone does not tell a
     * real value from a miss.
     */
    public int getValueForControlOption(SpeakerControlValueKey controlValueKey) {
        try {
            switch (controlValueKey) {
                case Position:
                    return settingsA.getPositionSetting().getSpeakerValue();
                case Mode:
                    return settingsA.getModeSetting().intValue;
                case HPF:
                    return settingsB.getHpfSetting().intValue;
                case LogoSetting:
                    return settingsB.getLogoSetting().intValue;
                case Crossover:
                    return settingsB.getCrossover().intValue;
                case PhaseInvert:
                    return settingsB.getPhaseInvert().intValue;
                case BacklightDim:
                    return settingsB.isLcdBackLightOn() ? 1 : 0;
                case MonoSumming:
                    return settingsB.isForceMono() ? 1 : 0;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting setting for control option", e);
            return 0;
        }
    }

    public String getName() {
        return this.speakerBluetoothDevice.getName();
    }

    /**
     * These requests carry an empty payload and go through sendCommandPacket, so each one is
     * subject to its own type's 100 ms rate limit.
     */
    public void requestLockStatusUpdate() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.LinkLockStatusRequest, new byte[0]));
    }

    public void updateAllSettings() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.AllSpeakerSettingsRequest, new byte[0]));
    }

    public void querySpeakerState() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.QuerySpeakerState, new byte[0]));
    }

    /**
     * updateDFU calls this when the speaker is not yet in upload mode; the upload itself starts
     * later from receivedAckPacket.
     */
    public void enterDFUMode() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.EnterDFUMode, new byte[0]));
    }

    /**
     * SpeakerCommandPacketSender encodes each key. Any exception it throws is logged at debug
     * level, and the value is dropped.
     */
    public void setControlValue(int value, SpeakerControlValueKey speakerControlValueKey) {
        try {
            this.speakerCommandPacketSender.sendCommandPacket(value, speakerControlValueKey);
        } catch (Exception e) {
            Log.d(TAG, "Error setting control value: ", e);
        }
    }

    /**
     * The same CommandQueue object is reused for a type for the life of this Speaker, which lets
     * lastSendTime carry across calls.
     */
    private Speaker.CommandQueue getCommandQueueForCommandPacketType(CommandPacket.CommandPacketType commandPacketType) {
        Speaker.CommandQueue commandQueue;
        if (this.commandQueueMap.containsKey(commandPacketType)) {
            commandQueue = this.commandQueueMap.get(commandPacketType);
        } else {
            commandQueue = new Speaker.CommandQueue();
            this.commandQueueMap.put(commandPacketType, commandQueue);
        }

        return commandQueue;
    }

    /**
     * Minimum spacing in milliseconds between two sends of the same packet type.
     */
    private static long MinSendInterval = 100;

    /**
     * Sends at once if more than 100 ms have passed since this type's last send. Otherwise the
     * first waiting packet schedules a write for the rest of the interval, and later packets only
     * replace the waiting one, so the newest wins. Example: with the last send at 1000, a call at
     * 1050 schedules a write 50 ms later; a call at 1070 overwrites it, and at about 1100 only the
     * 1070 packet is written.
     */
    public void sendCommandPacket(final CommandPacket commandPacket) {
        try {
            final Speaker.CommandQueue commandQueue = this.getCommandQueueForCommandPacketType(commandPacket.commandPacketType);
            final long currentTime = System.currentTimeMillis();
            // A gap of exactly 100 ms is not greater than the interval, so it goes to the
            // scheduled branch with a delay of 0.
            if (currentTime - commandQueue.lastSendTime > Speaker.MinSendInterval) {
                this.writeData(commandPacket.getPacketBytes());
                commandQueue.lastSendTime = currentTime;
            } else if (commandQueue.nextCommandPacket == null) {
                long timeDifference = commandQueue.lastSendTime + Speaker.MinSendInterval - currentTime;
                commandQueue.nextCommandPacket = commandPacket;
                Handler delayedCommandPacketHandler = new Handler(Looper.getMainLooper());
                delayedCommandPacketHandler.postDelayed(new Runnable() {
                    public void run() {
                        Speaker.this.writeData(commandQueue.nextCommandPacket.getPacketBytes());
                        commandQueue.nextCommandPacket = null;
                        // lastSendTime takes the time of the call that scheduled this task, not
                        // the time this write happens.
                        commandQueue.lastSendTime = currentTime;
                    }

                }, timeDifference);
            } else {
                // A task is already scheduled and reads nextCommandPacket when it runs, so
                // replacing the field is enough.
                commandQueue.nextCommandPacket = commandPacket;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending command packet: ", e);
        }
    }

    /**
     * Every outgoing byte passes through here; callers are not told whether bytes went out now or
     * were buffered.
     */
    private void writeData(byte[] writeValue) {
        // Writes made before service discovery finishes are buffered in writeQueue, which
        // flushWriteQueue sends once discovery completes.
        if (this.speakerBluetoothGatt == null || this.speakerBluetoothWriteCharacteristic == null) {
            Log.d(TAG, "Queueing data for future write");
            byte[] newQueue = new byte[this.writeQueue.length+writeValue.length];
            System.arraycopy(this.writeQueue, 0, newQueue, 0, this.writeQueue.length);
            System.arraycopy(writeValue, 0, newQueue, this.writeQueue.length, writeValue.length);
            this.writeQueue = newQueue;
            return;
        }

        // writeCharacteristic sends whatever value the characteristic object holds, so setValue
        // must come first.
        this.speakerBluetoothWriteCharacteristic.setValue(writeValue);
        Log.d(TAG, ByteHelpers.bytesToHex(writeValue));
        // Only one GATT write can be in flight at a time on Android. A write issued before the
        // previous one completes is rejected; it is then buffered and sent when that write ends.
        if (!this.speakerBluetoothGatt.writeCharacteristic(this.speakerBluetoothWriteCharacteristic)) {
            byte[] newQueue = Arrays.copyOf(this.writeQueue, this.writeQueue.length+writeValue.length);
            System.arraycopy(writeValue, 0, newQueue, this.writeQueue.length, writeValue.length);
            this.writeQueue = newQueue;
        }
    }

    /**
     * Swaps in an empty queue before writing. Without that, a refused write would make writeData
     * append the flushed data to a queue that still held it, doubling it. It is called after
     * service discovery and after each completed write.
     */
    private void flushWriteQueue() {
        byte[] queuedData = this.writeQueue;
        this.writeQueue = new byte[0];
        if (queuedData.length > 0) {
            this.writeData(queuedData);
        }
    }

    /**
     * One notification may carry several packets, and each is handled in order.
     */
    private void handleIncomingData(byte[] incomingData) {
        for (CommandPacket commandPacket : CommandPacket.ParseGattCharacteristicValue(incomingData)) {
            this.handleCommandPacket(commandPacket);
        }

    }

    private void handleCommandPacket(CommandPacket commandPacket) {
        // A packet with a bad checksum is dropped and does not refresh lastReceivedPacketTime, so
        // only valid packets keep the upload watchdog from reporting failure.
        if (!commandPacket.verifyCheckSum()) {
            Log.e(TAG, "checksum verify failed");
        } else {
            this.lastReceivedPacketTime = new Date();
            this.speakerCommandPacketHandler.handleCommandPacket(commandPacket);
        }

    }

    /**
     * Decodes the master speaker volume and only logs it; no field or listener is updated.
     */
    private void handleMasterVolumeCommandPacket(CommandPacket commandPacket) {
        MasterVolumePayload payload = new MasterVolumePayload(commandPacket.getPayload());
        Log.d(TAG, "master volume" + Short.toString(payload.getMasterSpeakerVolume()));
    }

    /**
     * The three steps are spaced by Handler delays rather than by the rate limiter, because each
     * uses a different packet type and would otherwise go out together. ExitLCD goes now,
     * SetPassword after 100 ms and AllSpeakerSettingsRequest after 200 ms.
     */
    public void setPasscode(final String passcode) {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.ExitLCD, new byte[0]));
        Handler delayedCommandPacketHandler = new Handler(Looper.getMainLooper());
        delayedCommandPacketHandler.postDelayed(new Runnable() {
            public void run() {
                // US-ASCII gives one byte per character and replaces any character outside ASCII
                // with '?'.
                byte[] passkeyData = passcode.getBytes(StandardCharsets.US_ASCII);
                Speaker.this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SetPassword, passkeyData));
            }
        }, 100L);
        delayedCommandPacketHandler.postDelayed(new Runnable() {
            public void run() {
                Speaker.this.updateAllSettings();
            }
        }, 200L);
    }

    /**
     * Goes through sendCommandPacket with an empty payload, like the other plain requests.
     */
    public void clearPasscode() {
        this.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.ClearPassword, new byte[0]));
    }

    /**
     * SpeakerModel CHANGES
     */

    public interface SpeakerChangeListener {

        /**
         * Calls come from the GATT callback path for packet and connection events, and from
         * main-looper Handler tasks for the upload watchdog and delayed reconnects, so an
         * implementation cannot count on a single thread.
         */
        void speakerDidChangeControlValue(int newValue, SpeakerControlValueKey controlValueKey);
        void speakerDidReceiveMeterValue(int meterValue, SpeakerMeterKey meterKey);
        void speakerDidChangeLock(SpeakerRole role, boolean isLocked);

        void speakerStartedDFU();
        /**
         * progress is the percentage of firmware bytes read so far, reported just before each
         * chunk is queued.
         */
        void speakerDFUProgressUpdated(float progress);
        /**
         * speakerFinishedUploadingDFU fires when the ack for the last chunk arrives;
         * speakerFinishedDFUUpdate fires only from finishDFUUpdate.
         */
        void speakerFinishedUploadingDFU();

        void speakerConnectedAndReady();
        void speakerDisconnected();

        void speakerFinishedDFUUpdate();
        void speakerDFUFailed();

        void speakerDidChangeStereoMode(Speaker.SpeakerStereoMode stereoMode);
    }

    public Speaker.SpeakerModel getSpeakerModel() {
        return this.speakerModel;
    }

    public void setSpeakerModel(Speaker.SpeakerModel speakerModel) {
        this.speakerModel = speakerModel;
    }

    public SpeakerStereoMode getSpeakerStereoMode() {
        return this.speakerStereoMode;
    }

    /**
     * Only stores the mode and makes no listener call; calculateMasterBalanceAndNotifyDelegate
     * reads it on its next call.
     */
    public void setSpeakerStereoMode(SpeakerStereoMode speakerStereoMode) {
        this.speakerStereoMode = speakerStereoMode;
    }

    /**
     * Picks the first constant in declaration order whose name occurs in the device name, so a
     * name containing "iP3000" matches iP3000 before iP300 is tried. A null name or no match gives
     * Unknown, and Unknown itself matches any name containing "Unknown".
     */
    private void setSpeakerModel(String speakerName) {
        for (Speaker.SpeakerModel speakerModel : Speaker.SpeakerModel.values()) {
            if (speakerName != null && speakerName.contains(speakerModel.name)) {
                this.speakerModel = speakerModel;
                return;
            }
        }
        Log.e(TAG, "Unknown speaker model");
        this.speakerModel = Speaker.SpeakerModel.Unknown;
    }

    public FirmwareVersionPayload getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(FirmwareVersionPayload firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * In Stereo the louder channel becomes master. The balance is the quieter channel's shortfall
     * as a percentage of the master's distance above -81, truncated toward zero and negative when
     * A is louder. Example: A = -10 and B = -20 give master -10, difference 10, divisor 71 and
     * balance -(int)14.08 = -14. The result stays within -100 to 100 while the quieter channel is
     * at least -81. Master is reported before balance.
     */
    public void calculateMasterBalanceAndNotifyDelegate(int channelA, int channelB) {
        int master = 0;
        int balance = 0;
        int silenceVolume = -81;
        switch (this.speakerStereoMode) {
            case Mono:
                master = channelA;
                balance = 0;
                break;
            case Stereo:
                if (channelA > channelB) {
                    master = channelA;
                    int difference = master-channelB;
                    int divisor = master-silenceVolume;
                    balance = -(int)((float)difference/(float)divisor * 100.0F);
                } else if (channelB > channelA) {
                    master = channelB;
                    int difference = master-channelA;
                    int divisor = master-silenceVolume;
                    balance = (int)((float)difference/(float)divisor*100.0F);
                } else {
                    master = channelA;
                    balance = 0;
                }
                break;
        }

        this.masterVolume = master;
        this.balance = balance;
        speakerChangeListener.speakerDidChangeControlValue(this.masterVolume, SpeakerControlValueKey.MasterVolume);
        speakerChangeListener.speakerDidChangeControlValue(this.balance, SpeakerControlValueKey.Balance);
    }

    public int getInputAMasterVolume() {
        return this.inputAMasterVolume;
    }

    public void setInputAMasterVolume(int inputAMasterVolume) {
        this.inputAMasterVolume = inputAMasterVolume;
    }

    public int getInputBMasterVolume() {
        return this.inputBMasterVolume;
    }

    public void setInputBMasterVolume(int inputBMasterVolume) {
        this.inputBMasterVolume = inputBMasterVolume;
    }

    public int getInputASlaveVolume() {
        return this.inputASlaveVolume;
    }

    public void setInputASlaveVolume(int inputASlaveVolume) {
        this.inputASlaveVolume = inputASlaveVolume;
    }

    public int getInputBSlaveVolume() {
        return this.inputBSlaveVolume;
    }

    public void setInputBSlaveVolume(int inputBSlaveVolume) {
        this.inputBSlaveVolume = inputBSlaveVolume;
    }

    public int getBassVolume() {
        return this.bassVolume;
    }

    public void setBassVolume(int bassVolume) {
        this.bassVolume = bassVolume;
    }

    public int getTrebleVolume() {
        return this.trebleVolume;
    }

    public void setTrebleVolume(int trebleVolume) {
        this.trebleVolume = trebleVolume;
    }

    public int getBalance() {
        return this.balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getMasterVolume() {
        return this.masterVolume;
    }

    /**
     * Stores without notifying; only calculateMasterBalanceAndNotifyDelegate reports master volume
     * to the listener.
     */
    public void setMasterVolume(int masterVolume) {
        this.masterVolume = masterVolume;
    }

    public int getClipValue() {
        return this.clipValue;
    }

    public void setClipValue(int clipValue) {
        if (clipValue == 0) {
            this.clipValue = 173;
        } else {
            this.clipValue = clipValue;
        }

    }

    public int getInputATrebleMaster() {
        return this.inputATrebleMaster;
    }

    public void setInputATrebleMaster(int inputATrebleMaster) {
        this.inputATrebleMaster = inputATrebleMaster;
    }

    public int getInputBTrebleMaster() {
        return this.inputBTrebleMaster;
    }

    public void setInputBTrebleMaster(int inputBTrebleMaster) {
        this.inputBTrebleMaster = inputBTrebleMaster;
    }

    public int getInputABassMaster() {
        return this.inputABassMaster;
    }

    public void setInputABassMaster(int inputABassMaster) {
        this.inputABassMaster = inputABassMaster;
    }

    public int getInputBBassMaster() {
        return this.inputBBassMaster;
    }

    public void setInputBBassMaster(int inputBBassMaster) {
        this.inputBBassMaster = inputBBassMaster;
    }

    public int getInputAReverbMaster() {
        return this.inputAReverbMaster;
    }

    public void setInputAReverbMaster(int inputAReverbMaster) {
        this.inputAReverbMaster = inputAReverbMaster;
    }

    public int getInputBReverbMaster() {
        return this.inputBReverbMaster;
    }

    public void setInputBReverbMaster(int inputBReverbMaster) {
        this.inputBReverbMaster = inputBReverbMaster;
    }

    public int getInputATrebleSlave() {
        return this.inputATrebleSlave;
    }

    public void setInputATrebleSlave(int inputATrebleSlave) {
        this.inputATrebleSlave = inputATrebleSlave;
    }

    public int getInputBTrebleSlave() {
        return this.inputBTrebleSlave;
    }

    public void setInputBTrebleSlave(int inputBTrebleSlave) {
        this.inputBTrebleSlave = inputBTrebleSlave;
    }

    public int getInputABassSlave() {
        return this.inputABassSlave;
    }

    public void setInputABassSlave(int inputABassSlave) {
        this.inputABassSlave = inputABassSlave;
    }

    public int getInputBBassSlave() {
        return this.inputBBassSlave;
    }

    public void setInputBBassSlave(int inputBBassSlave) {
        this.inputBBassSlave = inputBBassSlave;
    }

    public int getInputAReverbSlave() {
        return this.inputAReverbSlave;
    }

    public void setInputAReverbSlave(int inputAReverbSlave) {
        this.inputAReverbSlave = inputAReverbSlave;
    }

    public int getInputBReverbSlave() {
        return this.inputBReverbSlave;
    }

    public void setInputBReverbSlave(int inputBReverbSlave) {
        this.inputBReverbSlave = inputBReverbSlave;
    }

    public SettingsADataPayload getSettingsA() {
        return this.settingsA;
    }

    /**
     * getValueForControlOption and getStringValueForControlOption read whichever payload is stored
     * here.
     */
    public void setSettingsA(SettingsADataPayload settingsA) {
        this.settingsA = settingsA;
    }

    public SettingsBDataPayload getSettingsB() {
        return this.settingsB;
    }

    public void setSettingsB(SettingsBDataPayload settingsB) {
        this.settingsB = settingsB;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getInputBluetoothVolume() {
        return this.inputBluetoothVolume;
    }

    public void setInputBluetoothVolume(int inputBluetoothVolume) {
        this.inputBluetoothVolume = inputBluetoothVolume;
    }

    public int getInputMP3MasterVolume() {
        return this.inputMP3MasterVolume;
    }

    public void setInputMP3MasterVolume(int inputMP3MasterVolume) {
        this.inputMP3MasterVolume = inputMP3MasterVolume;
    }

    public int getInputMP3SlaveVolume() {
        return this.inputMP3SlaveVolume;
    }

    public void setInputMP3SlaveVolume(int inputMP3SlaveVolume) {
        this.inputMP3SlaveVolume = inputMP3SlaveVolume;
    }

    public int getSubVolume() {
        return this.subVolume;
    }

    public void setSubVolume(int subVolume) {
        this.subVolume = subVolume;
    }

    public int getMidVolume() {
        return this.midVolume;
    }

    public void setMidVolume(int midVolume) {
        this.midVolume = midVolume;
    }

    /**
     * True only in Stereo; Mono counts as not linked.
     */
    public boolean isLinked() {
        return this.speakerStereoMode.equals(Speaker.SpeakerStereoMode.Stereo);
    }

    /**
     * Closes any existing client first, so at most one GATT connection is open here. It then
     * connects directly, with autoConnect false and over LE where supported; results arrive in
     * bluetoothGattCallback.
     */
    public void connect() {
        Log.d(TAG, "Connecting...");
        if (this.speakerBluetoothGatt != null) {
            Log.d(TAG, "disconnection because already connected");
            this.disconnect();
        }
        try {
            // The catch falls back to the older three-argument overload on platforms that lack the
            // transport argument.
            this.speakerBluetoothGatt = this.speakerBluetoothDevice.connectGatt(this.context, false, this.bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (NoSuchMethodError noMethodException) {
            this.speakerBluetoothGatt = this.speakerBluetoothDevice.connectGatt(this.context, false, this.bluetoothGattCallback);
        }

    }

    /**
     * A closed client cannot be reused, so the field is nulled. Later writes then buffer in
     * writeQueue, and reconnect() does nothing until connect() opens a new client.
     */
    public void disconnect() {
        Log.d(TAG, "Disconnecting...");
        if (this.speakerBluetoothGatt != null) {
            this.speakerBluetoothGatt.disconnect();
            this.speakerBluetoothGatt.close();
            this.speakerBluetoothGatt = null;
        }
    }

    /**
     * Reuses the existing client; the peer-disconnect branch uses it during an upload.
     */
    public void reconnect() {
        Log.d(TAG, "Reconnecting...");
        if(this.speakerBluetoothGatt != null) {
            this.speakerBluetoothGatt.connect();
        }
    }

    /**
     * CONNECTING also counts as connected. Before any callback, lastConnectionState is 0, which
     * equals STATE_DISCONNECTED, so the result is false.
     */
    public boolean connected() {
        return (this.lastConnectionState == BluetoothProfile.STATE_CONNECTED ||
                this.lastConnectionState == BluetoothProfile.STATE_CONNECTING);

    }

    public LinkLockStatusPayload getLinkLockStatus() {
        return this.linkLockStatus;
    }

    public void setLinkLockStatus(LinkLockStatusPayload linkLockStatus) {
        this.linkLockStatus = linkLockStatus;
    }

    /**
     * If the speaker is already in upload mode, the upload starts at once. Otherwise the step is
     * set to START and EnterDFUMode is sent. If the link then drops, the peer-disconnect branch
     * reconnects because isUpgradingDFU is set, service discovery sends AllSpeakerSettingsRequest,
     * and that ack in receivedAckPacket starts the upload.
     */
    public void updateDFU(InputStream fileInputStream) {
        this.dfuStartTime = new Date();
        this.isReadyForFirmwareData = false;
        // The current mtuSize is read here, so the MTU negotiated before this call is the one the
        // file uses.
        this.dfuFile = new DFUFile(fileInputStream, this.mtuSize);
        this.isUpgradingDFU = true;

        if(this.isInDfuMode) {
            this.startDFUUpload();
            this.speakerChangeListener.speakerStartedDFU();
        } else {
            this.dfuStep = DFU_STEP_START;
            this.enterDFUMode();
        }
    }

  /**
   * Acks drive the upload: ModelName moves to MODEL_CODE, ModelCode moves to FIRMWARE_LENGTH after
   * the version section is skipped, FirmwareLength starts a state poll, and each FirmwareData ack
   * sends the next chunk. The step advances only when statusCode is 0 and the type and step match.
   * Any other ack is ignored and nothing is resent, so a duplicate ack cannot send a section
   * twice.
   */
  public void receivedAckPacket(CommandPacket.CommandPacketType packetType, int statusCode,
                                long packetSequenceNumber) {
        // check for AllSpeakerSettings request packet to verify DFU mode
        if (packetType == CommandPacket.CommandPacketType.AllSpeakerSettingsRequest) {
            // Any AllSpeakerSettingsRequest ack sets DFU mode, whether or not an upload is
            // pending.
            this.isInDfuMode = true;
            // start update if in DFU mode
            if(isUpgradingDFU && dfuFile != null && this.dfuStep == DFU_STEP_START) {
                this.startDFUUpload();
                this.speakerChangeListener.speakerStartedDFU();
            }
            // speaker is ready when no firmware upload happening
            else {
                // The listener hears speakerConnectedAndReady only on the first such ack after
                // ready was false, for example after a disconnect cleared it.
                if(!this.isReady()){
                    this.speakerChangeListener.speakerConnectedAndReady();
                }
                ready = true;
            }
        }
        // continue dfu if in contextual step
        else if(this.isInDfuMode && this.dfuFile != null && this.isUpgradingDFU) {
            Log.d(TAG, "packettype: " + packetType);
            Log.d(TAG, "statuscode: " + statusCode);
            Log.d(TAG, "dfuFile.getFirmwareDataIndex(): " + dfuFile.getFirmwareDataIndex());

            // leave the start step and send the model code
            if(this.dfuStep == DFU_STEP_START) {
                this.dfuStep = DFU_STEP_MODEL_NAME;
                this.sendModelCode();
            }
            // start model code upload
            else if(packetType == CommandPacket.CommandPacketType.ModelName && statusCode == 0 && this.dfuStep == DFU_STEP_MODEL_NAME) {
                this.dfuStep = DFU_STEP_MODEL_CODE;
                this.sendModelCode();
            }
            // start firmware length upload
            else if(packetType == CommandPacket.CommandPacketType.ModelCode && statusCode == 0 && this.dfuStep == DFU_STEP_MODEL_CODE) {
                try {
                    this.dfuFile.readFirmwareVersion(); // shift file reader to proper index

                    this.dfuStep=DFU_STEP_FIRMWARE_LENGTH;
                    this.sendFirmwareLength();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // query speaker state until it is ready for firmware data once the firmware length is sent
            else if(packetType == CommandPacket.CommandPacketType.FirmwareLength && statusCode == 0 && this.dfuStep == DFU_STEP_FIRMWARE_LENGTH) {
                // Polls QuerySpeakerState every 500 ms. The reply reaches
                // receivedSpeakerStatePacket, which sets isReadyForFirmwareData and so ends the
                // poll.
                final Handler querySpeakerStateHandler = new Handler(Looper.getMainLooper());
                querySpeakerStateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isReadyForFirmwareData){
                            sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.QuerySpeakerState, new byte[0]));
                            querySpeakerStateHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            }
            // ack must match current firmware data segment index
            // upload next firmware data segment
            else if(packetType == CommandPacket.CommandPacketType.FirmwareData &&
                    // ack must match the previously sent index
                    packetSequenceNumber == (dfuFile.getFirmwareDataIndex()-1) &&
                    this.dfuStep == DFU_STEP_FIRMWARE_DATA) {
                try {
                    // stop sending if at end of file
                    if(!dfuFile.atEndOfFile()) {
                        // At end of file no packet is sent; DONE is set later, when a Success
                        // state reply reaches receivedSpeakerStatePacket.
                        this.sendFirmwareData();
                    } else{
                        this.dfuEndTime = new Date();
                        // FINISHED FIRMWARE UPLOAD
                        this.speakerChangeListener.speakerFinishedUploadingDFU();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Only Success matters here, and only in DFU mode. The end-of-file check runs first, so a
     * Success after the last chunk sets DONE, which stops the watchdog and makes dfuInProgress
     * false.
     */
    public void receivedSpeakerStatePacket(SpeakerStatePayload.SpeakerState speakerState) {
        if(this.isInDfuMode) {
            // mark DFU done once the whole file was sent, otherwise
            // start firmware data transfer after the firmware length step
            if(speakerState == SpeakerStatePayload.SpeakerState.Success && this.dfuFile != null && this.dfuFile.atEndOfFile()) {
                this.dfuStep = DFU_STEP_DONE;
            }
            if(speakerState == SpeakerStatePayload.SpeakerState.Success && this.dfuStep == DFU_STEP_FIRMWARE_LENGTH) {
                try {
                    this.isReadyForFirmwareData = true;
                    this.dfuStep = DFU_STEP_FIRMWARE_DATA;
                    // The checksum section is read before the first readFirmwareData, since the
                    // reader moves forward through the file one section at a time.
                    this.dfuFile.readFirmwareCheckSum();
                    this.sendFirmwareData();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Each send method reads the next file section and wraps it in its own packet type. A read
     * failure is only logged, so the step machine then waits with no packet sent.
     */
    private void sendModelName() {
        try {
            Log.d(TAG, "sending model name");
            byte[] dfuData = dfuFile.readModelName();
            CommandPacket commandPacket = new CommandPacket(CommandPacket.CommandPacketType.ModelName, dfuData);
            Log.d(TAG, ByteHelpers.bytesToHex(commandPacket.getPacketBytes()));
            this.sendCommandPacket(commandPacket);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Called on the ModelName ack and reads the section after the model name.
     */
    private void sendModelCode() {
        try {
            Log.d(TAG, "sending model code");
            byte[] dfuData = dfuFile.readModelCode();
            CommandPacket commandPacket = new CommandPacket(CommandPacket.CommandPacketType.ModelCode, dfuData);
            Log.d(TAG, ByteHelpers.bytesToHex(commandPacket.getPacketBytes()));
            this.sendCommandPacket(commandPacket);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Called once the version section has been skipped; its ack starts the state poll.
     */
    private void sendFirmwareLength() {
        try {
            Log.d(TAG, "sending firmware length");
            byte[] dfuData = dfuFile.readFirmwareLength();
            CommandPacket commandPacket = new CommandPacket(CommandPacket.CommandPacketType.FirmwareLength, dfuData);
            Log.d(TAG, ByteHelpers.bytesToHex(commandPacket.getPacketBytes()));
            this.sendCommandPacket(commandPacket);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Prefixes the chunk with its index as two bytes, high byte first: index 300 gives 300/256 = 1
     * and 300%256 = 44, that is 0x01 0x2C. Progress is computed after the read, so it counts this
     * chunk; 2048 of 8192 bytes reports 25.0.
     */
    private void sendFirmwareData() {
        try {
            Log.d(TAG, "sending firmware data");
            // The index is taken before readFirmwareData. The ack check in receivedAckPacket
            // compares the acked number with getFirmwareDataIndex() - 1.
            int index = dfuFile.getFirmwareDataIndex();
            byte[] firmwareData = dfuFile.readFirmwareData();
            // long packet with sequence
            byte[] combinedData = new byte[firmwareData.length+2];
            combinedData[0] = ByteHelpers.IntToSignedByte(index/256);
            combinedData[1] = ByteHelpers.IntToSignedByte(index%256);
            System.arraycopy(firmwareData, 0, combinedData, 2, firmwareData.length);
            CommandPacket commandPacket = new CommandPacket(CommandPacket.CommandPacketType.FirmwareDataLong, combinedData);
            Log.d(TAG, ByteHelpers.bytesToHex(commandPacket.getPacketBytes()));
            float percentDone = 100f * dfuFile.getFirmwareDataBytesRead() / dfuFile.getFirmwareDataLength();
            this.speakerChangeListener.speakerDFUProgressUpdated(percentDone);
            this.sendCommandPacket(commandPacket);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean isInDfuMode() {
        return isInDfuMode;
    }

    public void setInDfuMode(boolean inDfuMode) {
        isInDfuMode = inDfuMode;
    }

    /**
     * True whenever DFU mode is set and dfuStep is not DONE, including a device that connects
     * under a DFU name before any upload starts.
     */
    public boolean dfuInProgress(){
        return this.isInDfuMode() && dfuStep!= DFU_STEP_DONE;
    }

    public DFUFile getDfuFile() {
        return dfuFile;
    }

    public void setDfuFile(DFUFile dfuFile) {
        this.dfuFile = dfuFile;
    }

    /**
     * True for firmware 0.9.4 and later: 0.9.3 is false, 0.9.4 and 0.10.0 are true, and any major
     * version above 0 is true. firmwareVersion must be set before calling this.
     */
    public boolean isFirmwareUsingV2Protocol(){
        return (this.firmwareVersion.getMajorVersion() > 0
                || (this.firmwareVersion.getMajorVersion() == 0
                && (this.firmwareVersion.getMinorVersion() > 9
                || (this.firmwareVersion.getMinorVersion() == 9
                && this.firmwareVersion.getPatchVersion() >= 4))));
    }

    public boolean isUpgradingDFU() {
        return isUpgradingDFU;
    }

    /**
     * Clearing dfuFile ends the upload.
     */
    public void finishDFUUpdate() {
        // With dfuFile null and isUpgradingDFU false, the upload branch of receivedAckPacket no
        // longer runs, and peer disconnects are reported instead of retried.
        this.isUpgradingDFU = false;
        this.dfuFile = null;
        this.speakerChangeListener.speakerFinishedDFUUpdate();
    }

    public FirmwareVersionPayload getLatestAvailableFirmwareVersion() {
        return latestAvailableFirmwareVersion;
    }

    public void setLatestAvailableFirmwareVersion(FirmwareVersionPayload latestAvailableFirmwareVersion) {
        this.latestAvailableFirmwareVersion = latestAvailableFirmwareVersion;
    }

    public Date getDfuEndTime() {
        return dfuEndTime;
    }

    public void setDfuEndTime(Date dfuEndTime) {
        this.dfuEndTime = dfuEndTime;
    }

    public Date getDfuStartTime() {
        return dfuStartTime;
    }

    public void setDfuStartTime(Date dfuStartTime) {
        this.dfuStartTime = dfuStartTime;
    }

    public String getMacAddress() {
        return this.speakerBluetoothDevice.getAddress();
    }

    /**
     * Helper class to hold the next command packet to be set and the time that
     * the last command packet was sent. This allows for only one command packet of each type
     * being sent once every 100 ms max.
     */
    private class CommandQueue {
        /**
         * nextCommandPacket is non-null only while a delayed write for this type is scheduled.
         * lastSendTime holds milliseconds from System.currentTimeMillis and starts at 0, so the
         * first send of a type goes out at once.
         */
        public CommandPacket nextCommandPacket = null;
        public long lastSendTime = 0L;
    }

    /**
     * Bluetooth GATT
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // Each call records newState for connected() before branching on status.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("connection status", Integer.toString(status));
            Log.d("connection newState", Integer.toString(newState));
            Speaker.this.lastConnectionState = newState;

            // 19 and 14 are treated as a peer-initiated disconnect, and 133 as the generic Android
            // GATT error.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    // The MTU is negotiated first, and service discovery follows in onMtuChanged.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // A successful connection clears the 133 retry count.
                        Speaker.this.connectionAttempts = 0;
                        boolean gotMtu = gatt.requestMtu(Speaker.DESIRED_MTU_SIZE);
                        Log.d(Speaker.TAG, "Setting Mtu: " + gotMtu);
                    } else {
                        // A success status with a state other than connected is treated as a
                        // normal disconnect.
                        Log.d(Speaker.TAG, "Disconnected for other reason: " + status);
                        Speaker.this.ready = false;
                        Speaker.this.speakerChangeListener.speakerDisconnected();
                    }
                break;
                case 19:
                case 14:
                    Log.d(Speaker.TAG, "Disconnected by PEER");
                    // During an upload the same client reconnects after 4 s, and ready is left
                    // unchanged.
                    if(Speaker.this.isUpgradingDFU) {
                        final Handler speakerReconnectHandler = new Handler(Looper.getMainLooper());
                        speakerReconnectHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Speaker.this.reconnect();
                            }
                        }, 4000);
                    }
                    else {
                        Speaker.this.ready = false;
                        Speaker.this.speakerChangeListener.speakerDisconnected();
                    }
                break;
                case 133:
                    Log.d(Speaker.TAG, "Disconnected because of error 133");
                    // Closing first means the retry's connect() builds a new client rather than
                    // reusing the failed one.
                    Speaker.this.disconnect();

                    // retry connecting a limited number of times with growing delay
                    if(Speaker.this.connectionAttempts < 2) {
                        // The delay grows with each attempt: 2000 ms after the first 133 and 4000
                        // ms after the second. A third 133 in a row, with no success between,
                        // reports a disconnect.
                        Speaker.this.connectionAttempts++;
                        final Handler speakerReconnectHandler = new Handler(Looper.getMainLooper());
                        speakerReconnectHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Speaker.this.connect();
                            }
                        }, Speaker.this.connectionAttempts*2000);
                    }
                    else {
                        Speaker.this.ready = false;
                        Speaker.this.speakerChangeListener.speakerDisconnected();
                    }
                break;
                default:
                    Log.d(Speaker.TAG, "Disconnected for other reason: " + status);
                    Speaker.this.ready = false;
                    Speaker.this.speakerChangeListener.speakerDisconnected();
            }
        }

        // Service discovery starts only here. An MTU below 30, such as the BLE default of 23,
        // stops setup: the characteristics stay null and every write keeps buffering.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("onMtuChanged", Integer.toString(mtu));
            if (mtu >= Speaker.MIN_MTU_SIZE) {
                if (gatt != null) {
                    Speaker.this.mtuSize = mtu;
                    gatt.discoverServices();
                }
            }
        }

        // Sets up from the client stored in this Speaker, not the gatt argument, so nothing is set
        // up if disconnect() has already nulled it. updateAllSettings then asks for settings, and
        // the ack marks the speaker ready or starts a pending upload.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("onServicesDiscovered", "status: "+status);
            if (Speaker.this.speakerBluetoothGatt != null) {
                // setup service, notify, write characteristics
                Speaker.this.speakerBluetoothService = Speaker.this.speakerBluetoothGatt.getService(Speaker.SERVICE_UUID);
                Speaker.this.speakerBluetoothNotifyCharacteristic = Speaker.this.speakerBluetoothService.getCharacteristic(Speaker.NOTIFY_CHARACTERISTIC_UUID);
                Speaker.this.speakerBluetoothWriteCharacteristic = Speaker.this.speakerBluetoothService.getCharacteristic(Speaker.WRITE_CHARACTERISTIC_UUID);
                // enable notifications
                Speaker.this.speakerBluetoothGatt.setCharacteristicNotification(Speaker.this.speakerBluetoothNotifyCharacteristic, true);
                // Runs only after the write characteristic is assigned; otherwise writeData would
                // put the flushed bytes straight back into the queue.
                Speaker.this.flushWriteQueue();
            }

            Speaker.this.updateAllSettings();
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("onCharacteristicChanged", ByteHelpers.bytesToHex(characteristic.getValue()));
            // handle speaker data if from notify characteristic

            if(characteristic.equals(Speaker.this.speakerBluetoothNotifyCharacteristic)) {
                // Data from any other characteristic is logged above and otherwise ignored.
                Speaker.this.handleIncomingData(characteristic.getValue());
            }
        }

        // Any completed write, success or failure, frees the single in-flight slot, so buffered
        // bytes are flushed next; a failed write's own bytes are not resent.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.equals(Speaker.this.speakerBluetoothWriteCharacteristic)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(Speaker.TAG, "onCharacteristicWrite success");
                } else {
                    Log.d(Speaker.TAG, "onCharacteristicWrite failure");
                }
                Speaker.this.flushWriteQueue();
            }
        }
    };
}
