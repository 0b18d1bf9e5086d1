/*
 * Turns command packets received from a speaker into updates of a shared Speaker model and calls
 * on its change listener. handleCommandPacket switches on the packet's type and hands it to at
 * most one private handler. Simple control packets read fixed byte positions straight from the raw
 * payload, while compound packets are first parsed into payload objects, some of which need the
 * speaker or its model to decode. Most handlers write a value into the speaker before telling the
 * listener. The full-settings handlers reuse the same link/lock, settings A and settings B helpers
 * as the single-packet handlers, so both paths notify alike; they also close out a firmware
 * update, record the protocol version on the model and raise the ready callback once.
 */
package com.valtanix.behringer.helpers;

import android.util.Log;

import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.AckPayload;
import com.valtanix.behringer.models.packet_payloads.AllSpeakerV2SettingsPayload;
import com.valtanix.behringer.models.packet_payloads.LinkLockStatusPayload;
import com.valtanix.behringer.models.packet_payloads.MonoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.SpeakerStatePayload;
import com.valtanix.behringer.models.packet_payloads.StereoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.iPAllSpeakerSettingsPayload;
import com.valtanix.behringer.models.packet_payloads.iXAllSpeakerSettingsPayload;

/*
    SpeakerCommandPacketHandler is for command packet types sent by the speaker
 */

public class SpeakerCommandPacketHandler {
    /**
     * Public, static and not final, so other code can reassign it; here it is used only for the
     * unknown-type error, while per-packet tracing uses its own tag.
     */
    public static String TAG = "SpeakerCommand";
    /**
     * Shared model that every handler writes into or forwards to; the constructor stores it
     * without a null check, so a null here fails on the first packet that reaches a handler.
     */
    public Speaker speaker;
    /**
     * Receives the UI-facing notifications. Ack, speaker state and master volume packets never
     * touch it, but every other handler calls it, so it must be set before those packets arrive.
     */
    public Speaker.SpeakerChangeListener speakerChangeListener;

    /**
     * Keeps both references as given with no validation; both fields stay public, so they can be
     * replaced after construction.
     */
    public SpeakerCommandPacketHandler(Speaker speaker, Speaker.SpeakerChangeListener listener) {
        this.speaker = speaker;
        speakerChangeListener = listener;
    }

    /**
     * Entry point for one decoded packet: logs its type, then dispatches to at most one handler.
     * Payload length is not checked here; handlers that index the raw byte array expect one or two
     * bytes and throw ArrayIndexOutOfBoundsException on a shorter payload.
     */
    public void handleCommandPacket(CommandPacket packet){
        // Traces every packet under its own tag, separate from TAG, before dispatch.
        Log.d("commandtype", packet.commandPacketType.name());
        switch (packet.commandPacketType) {

            case Ack:
                handleAckCommandPacket(packet);
                break;

            case LinkLockStatus:
                handleLinkLockStatusCommandPacket(packet);
                break;

            // Version-1 full state dump; the decoder is chosen inside the handler from the speaker
            // model family.
            case AllSpeakerSettings:
                handleAllSpeakerSettingsCommandPacket(packet);
                break;

            // Version-2 full state dump, decoded with the speaker itself passed to the payload.
            case AllSpeakerV2Settings:
                handleAllSpeakerV2SettingsCommandPacket(packet);
                break;


            // Input Gain Controls
            case InputGainMaster:
                handleInputGainMaster(packet);
                break;
            case MasterSpeakerMP3:
                handleMP3GainMaster(packet);
                break;
            case InputGainSlave:
                handleInputGainSlave(packet);
                break;
            case SlaveSpeakerMP3:
                handleMP3GainSlave(packet);
                break;
            case BluetoothGain:
                handleBluetoothGain(packet);
                break;
            // Carries the master and slave master-volume bytes together; it goes through the
            // speaker's balance calculation instead of a direct listener call.
            case MasterVolume:
                handleMasterVolume(packet);
                break;
            case SubGain:
                handleSubGain(packet);
                break;


            // Settings A and B
            case SettingsA:
                handleSettingsA(packet);
                break;
            case EQValues:
                handleEQValues(packet);
                break;
            case MidEQ:
                handleMidEQ(packet);
                break;
            case SettingsB:
                handleSettingsB(packet);
                break;


            // Top Meter Data
            case MetersStereo:
                handleMetersStereo(packet);
                break;
            // Mono meters reuse the master meter keys, so listeners see the same keys whichever
            // link mode produced the packet.
            case MetersMono:
                handleMetersMono(packet);
                break;

            case SpeakerState:
                handleSpeakerStateCommandPacket(packet);
                break;

            // Tweak
            case MasterReverb:
                handleMasterReverbValues(packet);
                break;
            case InputAEqValues:
                handleMasterInputAEQValues(packet);
                break;
            case InputBEqValues:
                handleMasterInputBEQValues(packet);
                break;
            case SlaveReverb:
                handleSlaveReverbValues(packet);
                break;
            case SlaveInputAEqValues:
                handleSlaveInputAEQValues(packet);
                break;
            case SlaveInputBEqValues:
                handleSlaveInputBEQValues(packet);
                break;
            // Reached for any enum constant without a case above; nothing is stored or notified,
            // so such a packet is dropped apart from this log line.
            default:
                Log.e(TAG, "Unknown command packet type");
        }

    }

    /**
     * Parses the state payload and passes only the decoded state to the speaker; the listener is
     * not called here.
     */
    private void handleSpeakerStateCommandPacket(CommandPacket packet) {
        SpeakerStatePayload speakerStatePayload = new SpeakerStatePayload(packet.getPayload());
        speaker.receivedSpeakerStatePacket(speakerStatePayload.getSpeakerState());
    }

    /**
     * Forwards the acknowledged packet type, status code and sequence number to the speaker so it
     * can match them against what it sent; no listener call is made.
     */
    private void handleAckCommandPacket(CommandPacket packet) {
        AckPayload ackPayload = new AckPayload(packet.getPayload());
        speaker.receivedAckPacket(ackPayload.getPacketType(),
                ackPayload.getStatusCode(), ackPayload.getPacketSequenceNumber());
    }

    /**
     * Decodes the payload and delegates to the shared helper, which both full-settings handlers
     * also use.
     */
    private void handleLinkLockStatusCommandPacket(CommandPacket packet) {
        LinkLockStatusPayload linkLockStatusPayload = new LinkLockStatusPayload(packet.getPayload());
        handleLinkLockStatusPayload(linkLockStatusPayload);
    }

    /**
     * Stores the raw status on the speaker first, then derives the stereo mode from the link flag:
     * linked means Stereo, otherwise Mono. The mode is set and announced even if unchanged, and
     * both lock states are reported on every call, one per role, so the listener always receives
     * three calls from this helper.
     */
    private void handleLinkLockStatusPayload(LinkLockStatusPayload linkLockStatusPayload) {
        speaker.setLinkLockStatus(linkLockStatusPayload);
        if (linkLockStatusPayload.isSpeakersLinked()) {
            speaker.setSpeakerStereoMode(Speaker.SpeakerStereoMode.Stereo);
            speakerChangeListener.speakerDidChangeStereoMode(Speaker.SpeakerStereoMode.Stereo);
        } else {
            speaker.setSpeakerStereoMode(Speaker.SpeakerStereoMode.Mono);
            speakerChangeListener.speakerDidChangeStereoMode(Speaker.SpeakerStereoMode.Mono);
        }
        // Example: a status with master locked and slave unlocked yields (Master, true) and then
        // (Slave, false).
        speakerChangeListener.speakerDidChangeLock(Speaker.SpeakerRole.Master, linkLockStatusPayload.isMasterLocked());
        speakerChangeListener.speakerDidChangeLock(Speaker.SpeakerRole.Slave, linkLockStatusPayload.isSlaveLocked());
    }

    /**
     * Applies a version-2 full settings dump. Order matters: any firmware update in progress is
     * completed and DFU mode cleared before parsing, every value is stored on the speaker, and
     * only then is the listener told, so a listener that reads back from the speaker during a
     * callback gets the new values.
     */
    private void handleAllSpeakerV2SettingsCommandPacket(CommandPacket packet) {
        if (speaker.isUpgradingDFU()) {
            speaker.finishDFUUpdate();
        }

        // Cleared unconditionally, whether or not isUpgradingDFU was true above.
        speaker.setInDfuMode(false);

        // Set before the payload is constructed; the decoder receives the speaker, whose model
        // then already reports version 2.
        speaker.getSpeakerModel().setVersion(2);
        AllSpeakerV2SettingsPayload allSpeakerSettingsPayload =
                new AllSpeakerV2SettingsPayload(packet.getPayload(), speaker);
        speaker.setInputAMasterVolume(allSpeakerSettingsPayload.getInputAGainMaster());
        speaker.setInputBMasterVolume(allSpeakerSettingsPayload.getInputBGainMaster());
        speaker.setInputASlaveVolume(allSpeakerSettingsPayload.getInputAGainSlave());
        speaker.setInputBSlaveVolume(allSpeakerSettingsPayload.getInputBGainSlave());
        // The dump carries one MP3 gain, and it is stored for both the master and the slave role.
        speaker.setInputMP3MasterVolume(allSpeakerSettingsPayload.getMp3Gain());
        speaker.setInputMP3SlaveVolume(allSpeakerSettingsPayload.getMp3Gain());
        speaker.setInputBluetoothVolume(allSpeakerSettingsPayload.getBluetoothGain());
        speaker.setBassVolume(allSpeakerSettingsPayload.getOutputBass());
        speaker.setTrebleVolume(allSpeakerSettingsPayload.getOutputTreble());
        speaker.setMidVolume(allSpeakerSettingsPayload.getMidEQ());
        speaker.setSettingsA(allSpeakerSettingsPayload.getSettingsADataPayload());
        speaker.setSettingsB(allSpeakerSettingsPayload.getSettingsBDataPayload());
        speaker.setSubVolume(allSpeakerSettingsPayload.getSubGain());

        speaker.setClipValue(allSpeakerSettingsPayload.getInputClip());

        speaker.setInputABassMaster(allSpeakerSettingsPayload.getInputABassMaster());
        speaker.setInputBBassMaster(allSpeakerSettingsPayload.getInputBBassMaster());
        speaker.setInputATrebleMaster(allSpeakerSettingsPayload.getInputATrebleMaster());
        speaker.setInputBTrebleMaster(allSpeakerSettingsPayload.getInputBTrebleMaster());
        speaker.setInputABassSlave(allSpeakerSettingsPayload.getInputABassSlave());
        speaker.setInputBBassSlave(allSpeakerSettingsPayload.getInputBBassSlave());
        speaker.setInputATrebleSlave(allSpeakerSettingsPayload.getInputATrebleSlave());
        speaker.setInputBTrebleSlave(allSpeakerSettingsPayload.getInputBTrebleSlave());
        speaker.setInputAReverbMaster(allSpeakerSettingsPayload.getInputAReverbMaster());
        speaker.setInputBReverbMaster(allSpeakerSettingsPayload.getInputBReverbMaster());
        speaker.setInputAReverbSlave(allSpeakerSettingsPayload.getInputAReverbSlave());
        speaker.setInputBReverbSlave(allSpeakerSettingsPayload.getInputBReverbSlave());


        // Update delegate for each change
        handleLinkLockStatusPayload(allSpeakerSettingsPayload.getLinkLockStatusPayload());
        // Link and lock are announced first, then each control value with its key; the
        // MasterVolume key takes the master speaker's master volume, while the slave's master
        // volume enters only the balance calculation further down.
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainSlave(), Speaker.SpeakerControlValueKey.InputAVolumeSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainSlave(), Speaker.SpeakerControlValueKey.InputBVolumeSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainMaster(), Speaker.SpeakerControlValueKey.InputAVolumeMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainMaster(), Speaker.SpeakerControlValueKey.InputBVolumeMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBluetoothGain(), Speaker.SpeakerControlValueKey.BluetoothVolume);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMasterVolumeMaster(), Speaker.SpeakerControlValueKey.MasterVolume);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getOutputBass(), Speaker.SpeakerControlValueKey.Bass);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getOutputTreble(), Speaker.SpeakerControlValueKey.Treble);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMidEQ(), Speaker.SpeakerControlValueKey.Mid);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getSubGain(), Speaker.SpeakerControlValueKey.SubVolume);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputABassMaster(), Speaker.SpeakerControlValueKey.InputABassMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBBassMaster(), Speaker.SpeakerControlValueKey.InputBBassMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputATrebleMaster(), Speaker.SpeakerControlValueKey.InputATrebleMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBTrebleMaster(), Speaker.SpeakerControlValueKey.InputBTrebleMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputABassSlave(), Speaker.SpeakerControlValueKey.InputABassSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBBassSlave(), Speaker.SpeakerControlValueKey.InputBBassSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputATrebleSlave(), Speaker.SpeakerControlValueKey.InputATrebleSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBTrebleSlave(), Speaker.SpeakerControlValueKey.InputBTrebleSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAReverbMaster(), Speaker.SpeakerControlValueKey.InputAReverbMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBReverbMaster(), Speaker.SpeakerControlValueKey.InputBReverbMaster);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAReverbSlave(), Speaker.SpeakerControlValueKey.InputAReverbSlave);
        speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBReverbSlave(), Speaker.SpeakerControlValueKey.InputBReverbSlave);

        // Reuses the single-packet helpers, so settings A and B notifications match what
        // standalone SettingsA or SettingsB packets produce; the objects were already stored on
        // the speaker above.
        handleSettingsADataPayload(allSpeakerSettingsPayload.getSettingsADataPayload());
        handleSettingsBDataPayload(allSpeakerSettingsPayload.getSettingsBDataPayload());
        speaker.setFirmwareVersion(allSpeakerSettingsPayload.getFirmwareVersionPayload());
        speaker.calculateMasterBalanceAndNotifyDelegate(allSpeakerSettingsPayload.getMasterVolumeMaster(), allSpeakerSettingsPayload.getMasterVolumeSlave());
        // The ready callback fires only on the transition: the first full dump while isReady is
        // false raises it, and later dumps skip it. Because setReady(true) comes after the
        // callback, a listener calling isReady inside it still sees false.
        if (!speaker.isReady()) {
            speakerChangeListener.speakerConnectedAndReady();
        }
        speaker.setReady(true);
    }

    /**
     * Applies a version-1 full settings dump, picking the decoder by model family. DFU handling
     * runs before the family check, so it takes effect even for a model matching neither branch;
     * in that case nothing is parsed, no listener is called and the ready flag keeps its value.
     */
    private void handleAllSpeakerSettingsCommandPacket(CommandPacket packet) {
        if (speaker.isUpgradingDFU()) {
            speaker.finishDFUUpdate();
        }

        speaker.setInDfuMode(false);

        // Marked as version 1 before the family check below, regardless of which branch runs.
        speaker.getSpeakerModel().setVersion(1);
        // The iP decoder supplies mid EQ and sub gain; the iX-style decoder below is not asked for
        // either.
        if (speaker.getSpeakerModel().isiPModel()) {
            iPAllSpeakerSettingsPayload allSpeakerSettingsPayload =
                    new iPAllSpeakerSettingsPayload(packet.getPayload());
            speaker.setInputAMasterVolume(allSpeakerSettingsPayload.getInputAGainMaster());
            speaker.setInputBMasterVolume(allSpeakerSettingsPayload.getInputBGainMaster());
            speaker.setInputASlaveVolume(allSpeakerSettingsPayload.getInputAGainSlave());
            speaker.setInputBSlaveVolume(allSpeakerSettingsPayload.getInputBGainSlave());
            speaker.setInputBluetoothVolume(allSpeakerSettingsPayload.getBluetoothGain());
            speaker.setBassVolume(allSpeakerSettingsPayload.getBass());
            speaker.setTrebleVolume(allSpeakerSettingsPayload.getTreble());
            speaker.setMidVolume(allSpeakerSettingsPayload.getMidEQ());
            speaker.setSettingsA(allSpeakerSettingsPayload.getSettingsADataPayload());
            speaker.setSettingsB(allSpeakerSettingsPayload.getSettingsBDataPayload());
            speaker.setSubVolume(allSpeakerSettingsPayload.getSubGain());
            speaker.setClipValue(allSpeakerSettingsPayload.getInputClip());

            // Update delegate for each change
            handleLinkLockStatusPayload(allSpeakerSettingsPayload.getLinkLockStatusPayload());
            // This branch announces the master input gains; slave input gains are stored above but
            // reach listeners through InputGainSlave packets.
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainMaster(), Speaker.SpeakerControlValueKey.InputAVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainMaster(), Speaker.SpeakerControlValueKey.InputBVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBluetoothGain(), Speaker.SpeakerControlValueKey.BluetoothVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMasterVolumeMaster(), Speaker.SpeakerControlValueKey.MasterVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBass(), Speaker.SpeakerControlValueKey.Bass);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getTreble(), Speaker.SpeakerControlValueKey.Treble);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMidEQ(), Speaker.SpeakerControlValueKey.Mid);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getSubGain(), Speaker.SpeakerControlValueKey.SubVolume);

            handleSettingsADataPayload(allSpeakerSettingsPayload.getSettingsADataPayload());
            handleSettingsBDataPayload(allSpeakerSettingsPayload.getSettingsBDataPayload());
            speaker.setFirmwareVersion(allSpeakerSettingsPayload.getFirmwareVersionPayload());
            speaker.calculateMasterBalanceAndNotifyDelegate(allSpeakerSettingsPayload.getMasterVolumeMaster(), allSpeakerSettingsPayload.getMasterVolumeSlave());
            // Same one-time ready transition as the version-2 path.
            if (!speaker.isReady()) {
                speakerChangeListener.speakerConnectedAndReady();
            }
            speaker.setReady(true);
        } else if (speaker.getSpeakerModel().isiXModel() || speaker.getSpeakerModel().isMPAModel() || speaker.getSpeakerModel().isBehringerModel()) {
            iXAllSpeakerSettingsPayload allSpeakerSettingsPayload =
                    new iXAllSpeakerSettingsPayload(packet.getPayload());
            speaker.setInputAMasterVolume(allSpeakerSettingsPayload.getInputAGainMaster());
            speaker.setInputBMasterVolume(allSpeakerSettingsPayload.getInputBGainMaster());
            speaker.setInputASlaveVolume(allSpeakerSettingsPayload.getInputAGainSlave());
            speaker.setInputBSlaveVolume(allSpeakerSettingsPayload.getInputBGainSlave());
            speaker.setInputBluetoothVolume(allSpeakerSettingsPayload.getBluetoothGain());
            speaker.setBassVolume(allSpeakerSettingsPayload.getBass());
            speaker.setTrebleVolume(allSpeakerSettingsPayload.getTreble());
            speaker.setSettingsA(allSpeakerSettingsPayload.getSettingsADataPayload());
            speaker.setSettingsB(allSpeakerSettingsPayload.getSettingsBDataPayload());
            speaker.setClipValue(allSpeakerSettingsPayload.getInputClip());

            // Update delegate for each change
            handleLinkLockStatusPayload(allSpeakerSettingsPayload.getLinkLockStatusPayload());
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainSlave(), Speaker.SpeakerControlValueKey.InputAVolumeSlave);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainSlave(), Speaker.SpeakerControlValueKey.InputBVolumeSlave);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputAGainMaster(), Speaker.SpeakerControlValueKey.InputAVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getInputBGainMaster(), Speaker.SpeakerControlValueKey.InputBVolumeMaster);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBluetoothGain(), Speaker.SpeakerControlValueKey.BluetoothVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getMasterVolumeMaster(), Speaker.SpeakerControlValueKey.MasterVolume);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getBass(), Speaker.SpeakerControlValueKey.Bass);
            speakerChangeListener.speakerDidChangeControlValue(allSpeakerSettingsPayload.getTreble(), Speaker.SpeakerControlValueKey.Treble);
            handleSettingsADataPayload(allSpeakerSettingsPayload.getSettingsADataPayload());
            handleSettingsBDataPayload(allSpeakerSettingsPayload.getSettingsBDataPayload());
            speaker.setFirmwareVersion(allSpeakerSettingsPayload.getFirmwareVersionPayload());
            // The balance calculation gets both roles' master volumes, after MasterVolume was
            // already announced with the master's value alone.
            speaker.calculateMasterBalanceAndNotifyDelegate(allSpeakerSettingsPayload.getMasterVolumeMaster(), allSpeakerSettingsPayload.getMasterVolumeSlave());
            if (!speaker.isReady()) {
                speakerChangeListener.speakerConnectedAndReady();
            }
            speaker.setReady(true);
        }
    }

    /**
     * Payload holds two bytes for the master speaker: input A then input B. Each is a signed Java
     * byte, so a wire value above 127 such as 0xC8 reaches the setter and listener as -56 unless
     * the callee masks it.
     */
    private void handleInputGainMaster(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputAMasterVolume(values[0]);
        speaker.setInputBMasterVolume(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputAVolumeMaster);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputBVolumeMaster);
    }

    /**
     * Single-byte payload; only index 0 is read and any further bytes are ignored.
     */
    private void handleMP3GainMaster(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputMP3MasterVolume(values[0]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputMP3VolumeMaster);
    }

    /**
     * Same layout as the master input gains, byte 0 for input A and byte 1 for input B, applied to
     * the slave role.
     */
    private void handleInputGainSlave(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputASlaveVolume(values[0]);
        speaker.setInputBSlaveVolume(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputAVolumeSlave);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputBVolumeSlave);
    }

    /**
     * One byte for the slave's MP3 gain, whereas the version-2 dump sets both roles from a single
     * value.
     */
    private void handleMP3GainSlave(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputMP3SlaveVolume(values[0]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputMP3VolumeSlave);
    }

    /**
     * Bluetooth gain has no master/slave split; one byte updates the single Bluetooth control.
     */
    private void handleBluetoothGain(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputBluetoothVolume(values[0]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.BluetoothVolume);
    }

    /**
     * Byte 0 is the master speaker's master volume and byte 1 the slave's, the same argument order
     * used by the full dumps. This handler neither stores nor announces anything itself; the
     * speaker method receives both bytes.
     */
    private void handleMasterVolume (CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.calculateMasterBalanceAndNotifyDelegate(values[0], values[1]);
    }


    /**
     * One byte of sub gain, stored and then announced.
     */
    private void handleSubGain(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setSubVolume(values[0]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.SubVolume);

    }


    /**
     * The speaker model is passed to the decoder; the decoded object is stored whole and then
     * announced field by field through the shared helper.
     */
    private void handleSettingsA(CommandPacket packet) {
        SettingsADataPayload settingsADataPayload = new SettingsADataPayload(packet.getPayload(), speaker.getSpeakerModel());
        speaker.setSettingsA(settingsADataPayload);
        handleSettingsADataPayload(settingsADataPayload);
    }

    /**
     * Announces only position and mode from settings A; position uses the setting's speaker value
     * and mode its intValue, so listeners receive numbers, not setting objects. Shared by the
     * SettingsA packet and both full dumps.
     */
    private void handleSettingsADataPayload(SettingsADataPayload settingsADataPayload) {
        speakerChangeListener.speakerDidChangeControlValue(settingsADataPayload.getPositionSetting().getSpeakerValue(), Speaker.SpeakerControlValueKey.Position);
        speakerChangeListener.speakerDidChangeControlValue(settingsADataPayload.getModeSetting().intValue, Speaker.SpeakerControlValueKey.Mode);
    }


    /**
     * Output EQ pair: byte 0 is bass and byte 1 treble, the same order the per-input EQ packets
     * below use.
     */
    private void handleEQValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setBassVolume(values[0]);
        speaker.setTrebleVolume(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.Bass);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.Treble);
    }

    /**
     * Mid EQ travels in its own one-byte packet, separate from the bass/treble pair.
     */
    private void handleMidEQ(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setMidVolume(values[0]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.Mid);
    }


    /**
     * Reverb for the master speaker: byte 0 is input A, byte 1 input B.
     */
    private void handleMasterReverbValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputAReverbMaster(values[0]);
        speaker.setInputBReverbMaster(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputAReverbMaster);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputBReverbMaster);
    }

    /**
     * Mirror of the master reverb handler for the slave role, with the same byte order.
     */
    private void handleSlaveReverbValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputAReverbSlave(values[0]);
        speaker.setInputBReverbSlave(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputAReverbSlave);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputBReverbSlave);
    }

    /**
     * Per-input EQ packets put bass in byte 0 and treble in byte 1; the packet type alone selects
     * input and role, so four handlers share this layout.
     */
    private void handleMasterInputAEQValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputABassMaster(values[0]);
        speaker.setInputATrebleMaster(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputABassMaster);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputATrebleMaster);
    }

    /**
     * Input B counterpart of the master input A EQ handler.
     */
    private void handleMasterInputBEQValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputBBassMaster(values[0]);
        speaker.setInputBTrebleMaster(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputBBassMaster);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputBTrebleMaster);
    }

    /**
     * Slave counterpart of the master input A EQ handler.
     */
    private void handleSlaveInputAEQValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputABassSlave(values[0]);
        speaker.setInputATrebleSlave(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputABassSlave);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputATrebleSlave);
    }

    /**
     * Slave counterpart of the master input B EQ handler.
     */
    private void handleSlaveInputBEQValues(CommandPacket packet) {
        byte[] values = packet.getPayload();
        speaker.setInputBBassSlave(values[0]);
        speaker.setInputBTrebleSlave(values[1]);
        speakerChangeListener.speakerDidChangeControlValue(values[0], Speaker.SpeakerControlValueKey.InputBBassSlave);
        speakerChangeListener.speakerDidChangeControlValue(values[1], Speaker.SpeakerControlValueKey.InputBTrebleSlave);
    }


    /**
     * Decoded with the model like settings A, stored whole, then announced through the shared
     * helper.
     */
    private void handleSettingsB(CommandPacket packet) {
        SettingsBDataPayload settingsBDataPayload = new SettingsBDataPayload(packet.getPayload(), speaker.getSpeakerModel());
        speaker.setSettingsB(settingsBDataPayload);
        handleSettingsBDataPayload(settingsBDataPayload);
    }

    /**
     * Phase invert and backlight are announced for every model; crossover, logo, HPF and mono
     * summing only when the model lists that feature, so a listener sees two to six calls.
     * Example: a model with Crossover and HPF but neither Logo nor MonoSumming gives four calls,
     * phase, backlight, crossover, HPF. Boolean settings are sent as 1 or 0.
     */
    private void handleSettingsBDataPayload(SettingsBDataPayload settingsBDataPayload) {
        speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getPhaseInvert().intValue, Speaker.SpeakerControlValueKey.PhaseInvert);
        speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.isLcdBackLightOn() ? 1 : 0, Speaker.SpeakerControlValueKey.BacklightDim);
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Crossover)) {
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getCrossover().intValue, Speaker.SpeakerControlValueKey.Crossover);
        }
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Logo)) {
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getLogoSetting().intValue, Speaker.SpeakerControlValueKey.LogoSetting);
        }
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.HPF)) {
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.getHpfSetting().intValue, Speaker.SpeakerControlValueKey.HPF);
        }
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MonoSumming)) {
            speakerChangeListener.speakerDidChangeControlValue(settingsBDataPayload.isForceMono() ? 1 : 0, Speaker.SpeakerControlValueKey.MonoSumming);
        }
    }


    /**
     * Meter readings are decoded with the model and passed straight to the listener; unlike
     * control values they are not stored on the speaker.
     */
    private void handleMetersStereo(CommandPacket packet) {
        StereoMeterDataPayload stereoMeterDataPayload = new StereoMeterDataPayload(packet.getPayload(), speaker.getSpeakerModel());
        handleStereoMeterDataPayload(stereoMeterDataPayload);
    }

    /**
     * Five meters are always sent; the two MP3 meters follow only when the payload reports MP3,
     * giving five or seven calls per packet.
     */
    private void handleStereoMeterDataPayload(StereoMeterDataPayload stereoMeterDataPayload) {
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputAMasterVUMeter(), Speaker.SpeakerMeterKey.InputAMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputBMasterVUMeter(), Speaker.SpeakerMeterKey.InputBMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputASlaveVUMeter(), Speaker.SpeakerMeterKey.InputASlave);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputBSlaveVUMeter(), Speaker.SpeakerMeterKey.InputBSlave);
        speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getBluetoothVUMeter(), Speaker.SpeakerMeterKey.InputBT);
        if (stereoMeterDataPayload.isHasMP3()) {
            speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputMP3MasterVUMeter(), Speaker.SpeakerMeterKey.InputMP3Master);
            speakerChangeListener.speakerDidReceiveMeterValue(stereoMeterDataPayload.getInputMP3SlaveVUMeter(), Speaker.SpeakerMeterKey.InputMP3Slave);
        }
    }

    private void handleMetersMono(CommandPacket packet) {
        MonoMeterDataPayload monoMeterDataPayload = new MonoMeterDataPayload(packet.getPayload(), speaker.getSpeakerModel());
        handleMonoMeterDataPayload(monoMeterDataPayload);
    }

    /**
     * Mono input A and B map onto the master meter keys, and MP3 onto the master MP3 key; three
     * calls, or four when the payload reports MP3.
     */
    private void handleMonoMeterDataPayload(MonoMeterDataPayload monoMeterDataPayload) {
        speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getInputAVUMeter(), Speaker.SpeakerMeterKey.InputAMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getInputBVUMeter(), Speaker.SpeakerMeterKey.InputBMaster);
        speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getBluetoothVUMeter(), Speaker.SpeakerMeterKey.InputBT);
        if (monoMeterDataPayload.isHasMp3()) {
            speakerChangeListener.speakerDidReceiveMeterValue(monoMeterDataPayload.getMp3VUMeter(), Speaker.SpeakerMeterKey.InputMP3Master);
        }
    }



}
