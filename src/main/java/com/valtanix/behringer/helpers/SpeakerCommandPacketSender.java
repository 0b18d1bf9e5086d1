/*
 * Turns one control change, an int value with a Speaker.SpeakerControlValueKey, into an update of
 * the Speaker's stored state and an outgoing CommandPacket. sendCommandPacket first writes the
 * value into the speaker model, and then a private send helper reads the stored values back to
 * build the packet. Many packets carry a pair (input A and B, bass and treble, left and right
 * gain), so the partner value comes from what the speaker already holds. Settings keys change one
 * field and resend the whole payload, and a few keys send a single byte without storing it.
 */
package com.valtanix.behringer.helpers;

import android.util.Log;

import com.valtanix.behringer.Helpers;
import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.MasterVolumePayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;

public class SpeakerCommandPacketSender
{
    /**
     * Holds the state that the helpers read back, and sends every packet built here.
     */
    private Speaker speaker;
    private Speaker.SpeakerChangeListener speakerChangeListener;

    public static String TAG = "SpeakerCommandPacketSen";

    public SpeakerCommandPacketSender(Speaker speaker, Speaker.SpeakerChangeListener speakerChangeListener)
    {
        this.speaker = speaker;
        this.speakerChangeListener = speakerChangeListener;
    }

    /**
     * The meaning of value depends on key: an index into a payload enum's map for the settings
     * keys, 1 for on and anything else for off on BacklightDim and MonoSumming, and a level for
     * the gain, EQ and reverb keys.
     */
    public void sendCommandPacket(int value, Speaker.SpeakerControlValueKey key)
    {
        switch (key)
        {
            case LogoSetting:
                // Without a settings B payload, nothing is stored or sent for this key, though the
                // listener below is still called.
                if (speaker.getSettingsB() != null)
                {
                    speaker.getSettingsB().setLogoSetting(SettingsBDataPayload.LogoSetting.map.get(value));
                    sendSettingsB();
                }
                break;

            case Position:
                if (speaker.getSettingsA() != null)
                {
                    // Position edits the position object already inside settings A instead of
                    // replacing it.
                    speaker.getSettingsA().getPositionSetting().setSpeakerValue(value);
                    sendSettingsA();
                }
                break;

            case BacklightDim:
                if (speaker.getSettingsB() != null)
                {
                    speaker.getSettingsB().setLcdBackLightOn(value == 1);
                    sendSettingsB();
                }
                break;
            case MonoSumming:
                if (speaker.getSettingsB() != null)
                {
                    speaker.getSettingsB().setForceMono(value == 1);
                    sendSettingsB();
                }
                break;
            case PhaseInvert:
                if (speaker.getSettingsB() != null)
                {
                    speaker.getSettingsB().setPhaseInvert(SettingsBDataPayload.PhaseInvert.map.get(value));
                    sendSettingsB();
                }
                break;
            case Mode:
                if (speaker.getSettingsA() != null)
                {
                    speaker.getSettingsA().setModeSetting(SettingsADataPayload.ModeSetting.map.get(value));
                    sendSettingsA();
                }
                break;
            case Crossover:
                if (speaker.getSettingsB() != null)
                {
                    speaker.getSettingsB().setCrossover(SettingsBDataPayload.Crossover.map.get(value));
                    sendSettingsB();
                }
                break;
            case InputAVolumeMaster:
                // The setter must run first because sendInputGainsMaster reads both inputs back:
                // with input B stored at 0, setting A to -10 sends the pair (-10, 0) in A-then-B
                // order, each passed through ByteHelpers.IntToSignedByte.
                speaker.setInputAMasterVolume(value);
                sendInputGainsMaster();
                break;
            case InputAVolumeSlave:
                speaker.setInputASlaveVolume(value);
                sendInputGainsSlave();
                break;
            case InputBVolumeMaster:
                speaker.setInputBMasterVolume(value);
                sendInputGainsMaster();
                break;
            case InputBVolumeSlave:
                speaker.setInputBSlaveVolume(value);
                sendInputGainsSlave();
                break;
            case BluetoothVolume:
                // The Bluetooth volume is not stored on the speaker, and the cast keeps only the
                // low 8 bits, so 200 is sent as the byte -56.
                byte[] btVolumePayload = new byte[]{(byte) value};
                Log.d(TAG, "Sending BT volume: " + value);
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.BluetoothGain, btVolumePayload));
                break;
            case MasterVolume:
                speaker.setMasterVolume(value);
                sendMasterGains();
                break;
            case InputAReverbMaster:
                speaker.setInputAReverbMaster(value);
                sendMasterReverbValues();
                break;
            case InputBReverbMaster:
                speaker.setInputBReverbMaster(value);
                sendMasterReverbValues();
                break;
            case InputAReverbSlave:
                speaker.setInputAReverbSlave(value);
                sendSlaveReverbValues();
                break;
            case InputBReverbSlave:
                speaker.setInputBReverbSlave(value);
                sendSlaveReverbValues();
                break;
            case InputMP3VolumeMaster:
                // MP3 levels are sent as one raw byte and are not stored.
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MasterSpeakerMP3, new byte[]{(byte) value}));
                break;
            case InputMP3VolumeSlave:
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SlaveSpeakerMP3, new byte[]{(byte) value}));
                break;
            case Balance:
                // Balance is stored, and then both master channel gains are recomputed from it and
                // the master volume.
                speaker.setBalance(value);
                sendMasterGains();
                break;
            case Bass:
                speaker.setBassVolume(value);
                sendEQValues();
                break;
            case Treble:
                speaker.setTrebleVolume(value);
                sendEQValues();
                break;
            case InputABassMaster:
                speaker.setInputABassMaster(value);
                sendInputAMasterEQValues();
                break;
            case InputBBassMaster:
                speaker.setInputBBassMaster(value);
                sendInputBMasterEQValues();
                break;
            case InputATrebleMaster:
                speaker.setInputATrebleMaster(value);
                sendInputAMasterEQValues();
                break;
            case InputBTrebleMaster:
                speaker.setInputBTrebleMaster(value);
                sendInputBMasterEQValues();
                break;
            case InputABassSlave:
                speaker.setInputABassSlave(value);
                sendInputASlaveEQValues();
                break;
            case InputBBassSlave:
                speaker.setInputBBassSlave(value);
                sendInputBSlaveEQValues();
                break;
            case InputATrebleSlave:
                speaker.setInputATrebleSlave(value);
                sendInputASlaveEQValues();
                break;
            case InputBTrebleSlave:
                speaker.setInputBTrebleSlave(value);
                sendInputBSlaveEQValues();
                break;
            case Mid:
                // Mid is sent only when the speaker model has the MidEQ feature; otherwise nothing
                // is sent, but the listener is still told.
                if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MidEQ))
                {
                    speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MidEQ, new byte[]{(byte) value}));
                }
                break;
            case HPF:
                // HPF writes into settings B and resends the whole settings B payload.
                speaker.getSettingsB().setHpfSetting(SettingsBDataPayload.HPFSetting.map.get(value));
                sendSettingsB();
                break;
            case SubVolume:
                // Sub gain goes out as a single byte and is not stored.
                speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SubGain, new byte[]{(byte) value}));
                break;

        }
        // Runs for every key, including branches that stored or sent nothing and keys with no case
        // above.
        speakerChangeListener.speakerDidChangeControlValue(value, key);
    }

    /**
     * Input A's master gain comes first, then input B's; both are read from the speaker, so the
     * caller's setter must already have run.
     */
    private void sendInputGainsMaster()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputAMasterVolume()),
                ByteHelpers.IntToSignedByte(speaker.getInputBMasterVolume())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.InputGainMaster, payload));
    }

    private void sendInputGainsSlave()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputASlaveVolume()),
                ByteHelpers.IntToSignedByte(speaker.getInputBSlaveVolume())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.InputGainSlave, payload));
    }

    /**
     * Computes the per-side master gains from the master volume, the balance and the stereo mode,
     * then sends them as one MasterVolume packet.
     */
    private void sendMasterGains()
    {
        // Any stereo mode other than Mono and Stereo leaves both channels at 0.
        int left = 0, right = 0;

        // The attenuated side is clamped between -81 and the master volume, so a large balance
        // floors it at -81.
        int minGain = -81;
        int maxGain = speaker.getMasterVolume();

        int range = maxGain - minGain;

        // Only the size of the balance sets the attenuation; its sign picks which side is lowered.
        int balanceGain = Math.abs(speaker.getBalance());

        switch (speaker.getSpeakerStereoMode())
        {
            // In Mono the balance is ignored, and both sides get the master volume.
            case Mono:
                left = speaker.getMasterVolume();
                right = speaker.getMasterVolume();
                break;
            // Example: master -20 with balance -6 gives left -26 and right -20. Master -20 with
            // balance 70 gives left -20 and right -90, which is clamped to -81. A balance of 0
            // takes the else branch and leaves both sides at -20.
            case Stereo:
                // attenuate the side opposite to the balance direction
                if (speaker.getBalance() < 0)
                {
                    right = speaker.getMasterVolume();
                    left = speaker.getMasterVolume() - balanceGain;
                    left = Helpers.clamp(left, minGain, maxGain);
                } else
                {
                    left = speaker.getMasterVolume();
                    right = speaker.getMasterVolume() - balanceGain;
                    right = Helpers.clamp(right, minGain, maxGain);
                }
                break;
        }

        Log.d(TAG, "Sending Balance: " + left + ", " + right);
        // Both gains are narrowed to short for MasterVolumePayload, which builds the packet bytes.
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MasterVolume, new MasterVolumePayload((short) left, (short) right).convertToBytes()));
    }

    /**
     * Global EQ packet: bass first, then treble, both read back from the speaker.
     */
    private void sendEQValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getBassVolume()),
                ByteHelpers.IntToSignedByte(speaker.getTrebleVolume())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.EQValues, payload));
    }

    /**
     * The four per-input EQ helpers follow the same bass-then-treble layout and differ only in
     * which stored values and packet type they use.
     */
    private void sendInputAMasterEQValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputABassMaster()),
                ByteHelpers.IntToSignedByte(speaker.getInputATrebleMaster())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.InputAEqValues, payload));
    }

    private void sendInputBMasterEQValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputBBassMaster()),
                ByteHelpers.IntToSignedByte(speaker.getInputBTrebleMaster())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.InputBEqValues, payload));
    }

    private void sendInputASlaveEQValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputABassSlave()),
                ByteHelpers.IntToSignedByte(speaker.getInputATrebleSlave())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SlaveInputAEqValues, payload));
    }

    private void sendInputBSlaveEQValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputBBassSlave()),
                ByteHelpers.IntToSignedByte(speaker.getInputBTrebleSlave())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SlaveInputBEqValues, payload));
    }

    /**
     * Reverb packets carry input A then input B for the master speaker, and the next helper does
     * the same for the slave.
     */
    private void sendMasterReverbValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputAReverbMaster()),
                ByteHelpers.IntToSignedByte(speaker.getInputBReverbMaster())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.MasterReverb, payload));
    }

    private void sendSlaveReverbValues()
    {
        byte[] payload = new byte[]{
                ByteHelpers.IntToSignedByte(speaker.getInputAReverbSlave()),
                ByteHelpers.IntToSignedByte(speaker.getInputBReverbSlave())};
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SlaveReverb, payload));
    }

    /**
     * Settings A and B are serialized whole from the speaker's current payload, so a one-field
     * change resends every field of it.
     */
    private void sendSettingsA()
    {
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SettingsA, speaker.getSettingsA().convertToBytes()));
    }

    private void sendSettingsB()
    {
        speaker.sendCommandPacket(new CommandPacket(CommandPacket.CommandPacketType.SettingsB, speaker.getSettingsB().convertToBytes()));
    }
}
