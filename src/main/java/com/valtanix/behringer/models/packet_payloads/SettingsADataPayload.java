/*
 * Decodes and encodes a one-byte settings value that holds a mode in the high nibble and a
 * position in the low nibble. The byte constructor reads both nibbles from the first byte. For the
 * position it builds a CornerSpeakerSettings or a StandSpeakerSettings, depending on whether the
 * model has the PositionCorner feature. The two classes give the same 0-2 position code different
 * names. The other constructor takes values that are already built. convertToBytes packs mode and
 * position back into one byte, so a parsed payload can be changed through its setters and encoded
 * again.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.HashMap;
import java.util.Map;

public class SettingsADataPayload implements PacketPayload{
    public static String TAG = "SettingsADataPayload";

    /**
     * Mode codes 0-3 live in bits 4-7. The static block fills map after every constant exists, so
     * map.get(code) returns the constant for 0-3 and null for 4-15.
     */
    public enum ModeSetting
    {

        Music(0),
        Live(1),
        Speech(2),
        Club(3);
        public static Map<Integer, ModeSetting> map = new HashMap<>();
        public int intValue;

        ModeSetting(int intValue) {
            this.intValue = intValue;
        }

        static {
            for (ModeSetting modeSetting : ModeSetting.values())
                ModeSetting.map.put(modeSetting.intValue, modeSetting);
        }
    }

    /**
     * Holds the raw position code together with the model it came from. Subclasses choose the
     * label, and the model is kept because a stand speaker's label for code 2 depends on it.
     */
    public abstract static class PositionSetting
    {
        private int speakerValue;
        private Speaker.SpeakerModel speakerModel;

        public PositionSetting(int speakerValue, Speaker.SpeakerModel speakerModel) {
            this.speakerValue = speakerValue;
            this.speakerModel = speakerModel;
        }

        public abstract String getValueName();

        public abstract int getUIValue();

        public int getSpeakerValue() {
            return speakerValue;
        }

        public void setSpeakerValue(int speakerValue) {
            this.speakerValue = speakerValue;
        }

        public Speaker.SpeakerModel getSpeakerModel() {
            return speakerModel;
        }

        public void setSpeakerModel(Speaker.SpeakerModel speakerModel) {
            this.speakerModel = speakerModel;
        }
    }
    public static class StandSpeakerSettings extends PositionSetting
    {

        public StandSpeakerSettings(int speakerValue, Speaker.SpeakerModel speakerModel) {
            super(speakerValue, speakerModel);
        }

        /**
         * Code 2 reads "Floor" when the model's isiXModel() is true and "Corner" otherwise. Any
         * code outside 0-2 matches no case and returns an empty string.
         */
        public String getValueName(){
            String valueName = "";
            switch (getSpeakerValue())
            {
                case 0:
                    valueName = "Stand";
                    break;
                case 1:
                    valueName = "Wall";
                    break;
                case 2:
                    if(getSpeakerModel().isiXModel())
                    {
                        valueName = "Floor";
                    }
                    else
                    {
                        valueName = "Corner";
                    }
                    break;
            }
            return valueName;
        }

        @Override
        public int getUIValue() {
            return getSpeakerValue();
        }
    }

    public static class CornerSpeakerSettings extends PositionSetting
    {

        public CornerSpeakerSettings(int speakerValue, Speaker.SpeakerModel speakerModel) {
            super(speakerValue, speakerModel);
        }

        /**
         * Uses the same codes as the stand variant, but Corner is at 0 and no model check is made.
         * Codes outside 0-2 give an empty string.
         */
        public String getValueName(){
            String valueName = "";
            switch (getSpeakerValue())
            {
                case 0:
                    valueName = "Corner";
                    break;
                case 1:
                    valueName = "Wall";
                    break;
                case 2:
                    valueName = "Floor";
                    break;
            }
            return valueName;
        }

        @Override
        public int getUIValue() {
            return getSpeakerValue();
        }
    }
    // BACKING VARIABLES
    private ModeSetting modeSetting;
    /**
     * The byte constructor picks the subclass according to the model's PositionCorner feature.
     */
    private PositionSetting positionSetting;

    /*
        BYTE 1
            B[0:3] - Position Setting
                0-2:
                    STAND:0; WALL:1; CORNER:2 (FLOOR:2 for the iX models) <---- Stand speakers
                    CORNER:0; WALL:1; FLOOR:2 <---- Speakers with the corner position feature
            B[4:7] - Mode Setting
                0-3:
                    MUSIC:0; LIVE:1; SPEECH:2; CLUB:3
    */
    public SettingsADataPayload(byte[] data, Speaker.SpeakerModel speakerModel) {
        // Only data[0] is read, so an empty array throws. The byte is signed, so the shift
        // sign-extends: 0xB1 shifts to -5, and the mask on the next line reduces that to 11, which
        // has no ModeSetting and maps to null. Example: 0x31 gives mode 3 (Club) and position 1,
        // which both subclasses name Wall.
        int modeValue = data[0] >> 4;
        modeValue = modeValue & 0xF;
        modeSetting = ModeSetting.map.get(modeValue);
        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionCorner)) {
            // The low nibble is stored unchanged as the position code.
            positionSetting = new CornerSpeakerSettings(data[0] & 0xF, speakerModel);
        }
        else{
            positionSetting = new StandSpeakerSettings(data[0] & 0xF, speakerModel);
        }
    }

    public SettingsADataPayload(ModeSetting modeSetting, PositionSetting positionSetting) {
        this.modeSetting = modeSetting;
        this.positionSetting = positionSetting;
    }

    @Override
    public byte[] convertToBytes()
    {
        byte[] payload = new byte[1];
        // Mode goes back into bits 4-7, and the position code is ORed in without masking to four
        // bits. Club (3) with position 2 encodes as 0x32. modeSetting and positionSetting must
        // both be non-null.
        byte modeBit = (byte) (modeSetting.intValue << 4);
        modeBit = (byte) (modeBit & 0xFF);
        byte positionBits = (byte)(positionSetting.getSpeakerValue() & 0xFF);
        payload[0] = (byte)(modeBit | positionBits);
        return payload;

    }

    public ModeSetting getModeSetting() {
        return modeSetting;
    }

    public void setModeSetting(ModeSetting modeSetting) {
        this.modeSetting = modeSetting;
    }

    public PositionSetting getPositionSetting() {
        return positionSetting;
    }

    public void setPositionSetting(PositionSetting positionSetting) {
        this.positionSetting = positionSetting;
    }
}
