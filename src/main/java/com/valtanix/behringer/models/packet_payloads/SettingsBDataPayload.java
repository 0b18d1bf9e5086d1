/*
 * Decodes and encodes a one-byte settings value whose fields depend on the speaker model's
 * features. Bit 0 is phase. Bits 1-3 hold a high-pass filter step or a crossover frequency. Bits
 * 4-6 hold a logo mode, or bit 4 alone holds mono summing. Bit 7 is the LCD backlight flag. The
 * byte constructor and convertToBytes both check Feature.HPF, Logo, Crossover and MonoSumming to
 * decide which fields to read or write. A payload built with a value constructor must therefore
 * carry every field its model's features require. Each enum keeps a code-to-constant map that is
 * filled in a static block.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.HashMap;
import java.util.Map;

public class SettingsBDataPayload implements PacketPayload{
    public static String TAG = "SettingsBDataPayload";

    /**
     * Display text for the backlight flag; false is shown as "Sleep", not "Off".
     */
    public static String isLcdBackLightOnString(boolean val)
    {
        return val ? "On" : "Sleep";
    }

    public static String isMonoSummingOnString(boolean val)
    {
        return val ? "Mono" : "Stereo";
    }
    /*
    Phase invert
0: 0˚
1: 180˚
    * */
    public enum PhaseInvert
    {
        Degrees0(0,"0"),
        Degree180(1, "180");
        public static Map<Integer, PhaseInvert> map = new HashMap<>();
        static {
            for (PhaseInvert phaseInvert : PhaseInvert.values())
                PhaseInvert.map.put(phaseInvert.intValue, phaseInvert);
        }
        public String name;
        public int intValue;

        PhaseInvert(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }
    }

    /**
     * Codes for bits 1-3 on models with Feature.HPF. Three bits could carry 0-7, but only 0-3 are
     * mapped, so other codes decode to null.
     */
    public enum HPFSetting
    {
        Off(0, "Off"),
        Hertz80(1, "80Hz"),
        Hertz100(2, "100Hz"),
        Hertz120(3, "120Hz");
        public static Map<Integer, HPFSetting> map = new HashMap<>();
        static {
            for (HPFSetting hpfSetting : HPFSetting.values())
                HPFSetting.map.put(hpfSetting.intValue, hpfSetting);
        }

        public String name;
        public int intValue;

        HPFSetting(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }

    }

    // Logo Bits
    //0: Off
    //1: On
    //2: Limit
    public enum LogoSetting
    {
        /**
         * Logo codes taken from bits 4-6. Codes 3-7 have no constant and map to null.
         */
        Off(0, "Off"),
        On(1, "On"),
        Limit(2, "Limit");
        public static Map<Integer, LogoSetting> map = new HashMap<>();
        static {
            for (LogoSetting logoSetting : LogoSetting.values())
                LogoSetting.map.put(logoSetting.intValue, logoSetting);
        }
        public String name;
        public int intValue;

        LogoSetting(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }

    }
    /**
     * Shares bits 1-3 with HPFSetting but gives each code a different frequency, for models with
     * Feature.Crossover. Code 1 means 80Hz as an HPF step but 100Hz as a crossover.
     */
    public enum Crossover
    {/*
    0: 80 Hz
    1: 100 Hz
    2: 120 Hz
    3: 150 Hz
    */
        Hertz80(0,"80Hz"),
        Hertz100(1, "100Hz"),
        Hertz120(2,"120Hz"),
        Hertz150(3,"150Hz");
        public static Map<Integer, Crossover> map = new HashMap<>();
        static {
            for (Crossover crossover : Crossover.values())
                Crossover.map.put(crossover.intValue, crossover);
        }

        public String name;
        public int intValue;

        Crossover(int intValue, String name) {
            this.intValue = intValue;
            this.name = name;
        }

    }

    /*
        BYTE 2
            B[0:0] - Phase Invert
                {0, 180}
            B[1:3] - CrossOver / H.P.F.
                0-3 corresponding to the Crossover desc
                HPF:
                    Off:0; 80Hz:1; 100Hz:2; 120Hz:3
            B[4:6] - Logo
                0-2:
                    OFF:0; ON:1; LIMIT:2
            B[4:4] - Mono Summing Boolean (models with mono summing)
            B[7:7] - LCD Backlight On Boolean
     */
    private PhaseInvert phaseInvert;
    /**
     * crossover and hpfSetting come from the same three bits, and logoSetting and forceMono share
     * bit 4. Only the fields whose feature the model has are filled; the rest stay null or false.
     */
    private Crossover crossover;
    private HPFSetting hpfSetting;
    private LogoSetting logoSetting;
    private boolean forceMono;

    private boolean lcdBackLightOn;
    private Speaker.SpeakerModel speakerModel;

    public SettingsBDataPayload(byte[] payloadData, Speaker.SpeakerModel speakerModel) {
        this.speakerModel = speakerModel;
        // Only payloadData[0] is read. The byte is signed, so every shift sign-extends and each
        // field is masked after shifting. Example: 0x93 gives phase 180, bits 1-3 = 1 (HPF 80Hz or
        // crossover 100Hz), bits 4-6 = 1 (logo On, and mono true), and backlight on.
        this.phaseInvert = PhaseInvert.map.get(payloadData[0] & 0x1);
        // A model with both HPF and Crossover gets both fields decoded from the same bits.
        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.HPF)) {
            int hpfBit = payloadData[0] >> 1;
            hpfBit = hpfBit & 0x7;
            this.hpfSetting = HPFSetting.map.get(hpfBit);
        }
        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Logo))
         {
            int logoBit = payloadData[0] >> 4;
            logoBit = logoBit & 0x7;
            this.logoSetting = LogoSetting.map.get(logoBit);
        }

        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Crossover)) {
            int xoverBit = payloadData[0] >> 1;
            xoverBit = xoverBit & 0x7;
            this.crossover = Crossover.map.get(xoverBit);
        }

        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.MonoSumming)) {
            this.forceMono = (payloadData[0] >> 4 & 0x1) == 1;
        }

        // Bit 7 is read for every model. Without the 0x1 mask, shifting a negative byte would give
        // -1 instead of 1.
        this.lcdBackLightOn = (payloadData[0] >> 7 & 0x1) == 1;
    }

    /**
     * forceMono and lcdBackLightOn keep their default false, so bit 7 encodes as 0.
     */
    public SettingsBDataPayload(PhaseInvert phaseInvert, Crossover crossover, HPFSetting hpfSetting, LogoSetting logoSetting, Speaker.SpeakerModel speakerModel) {
        this.phaseInvert = phaseInvert;
        this.crossover = crossover;
        this.hpfSetting = hpfSetting;
        this.logoSetting = logoSetting;
        this.speakerModel = speakerModel;
    }

    /**
     * hpfSetting and logoSetting stay null here. For a model with the HPF or Logo feature,
     * convertToBytes throws unless the setters fill those fields first.
     */
    public SettingsBDataPayload(PhaseInvert phaseInvert, Crossover crossover, boolean forceMono, boolean lcdBackLightOn, Speaker.SpeakerModel speakerModel) {
        this.phaseInvert = phaseInvert;
        this.crossover = crossover;
        this.forceMono = forceMono;
        this.lcdBackLightOn = lcdBackLightOn;
        this.speakerModel = speakerModel;
    }

    @Override
    public byte[] convertToBytes() {
        byte[] payload = new byte[1];

        // phaseInvert must be non-null; its code, 0 or 1, becomes bit 0.
        byte phaseInvertBits = (byte)phaseInvert.intValue;
        // H.P.F. and crossover share bits 1-3, logo and mono summing share bit 4 onwards
        byte crossoverBits = 0;
        byte monoBits = 0;
        byte lcdBits = (byte)((this.lcdBackLightOn ? 1 : 0 ) << 7);

        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.HPF)) {
            crossoverBits = (byte)(hpfSetting.intValue << 1);
        }

        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Logo)) {
            monoBits = (byte) (logoSetting.intValue << 4);
        }

        // This check runs after the HPF check, so on a model with both features the crossover code
        // ends up in bits 1-3. Likewise the mono check below runs after the Logo check, and when
        // both apply, bits 4-6 hold only the mono bit.
        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Crossover)) {
            crossoverBits = (byte) (crossover.intValue << 1);
        }

        if(speakerModel.hasFeature(Speaker.SpeakerModel.Feature.MonoSumming)) {
            monoBits = (byte) ((this.forceMono ? 1 : 0) << 4);
        }
        // Example: Degree180, crossover Hertz120 (2), forceMono true and backlight on give 0x01 |
        // 0x04 | 0x10 | 0x80 = 0x95.
        payload[0] = (byte)(phaseInvertBits | crossoverBits | monoBits | lcdBits);
        return payload;
    }

    public PhaseInvert getPhaseInvert() {
        return phaseInvert;
    }

    public void setPhaseInvert(PhaseInvert phaseInvert) {
        this.phaseInvert = phaseInvert;
    }

    public Crossover getCrossover() {
        return crossover;
    }

    public void setCrossover(Crossover crossover) {
        this.crossover = crossover;
    }

    public HPFSetting getHpfSetting() {
        return hpfSetting;
    }

    public void setHpfSetting(HPFSetting hpfSetting) {
        this.hpfSetting = hpfSetting;
    }

    public LogoSetting getLogoSetting() {
        return logoSetting;
    }

    public void setLogoSetting(LogoSetting logoSetting) {
        this.logoSetting = logoSetting;
    }

    public boolean isForceMono() {
        return forceMono;
    }

    public void setForceMono(boolean forceMono) {
        this.forceMono = forceMono;
    }

    public boolean isLcdBackLightOn() {
        return lcdBackLightOn;
    }

    public void setLcdBackLightOn(boolean lcdBackLightOn) {
        this.lcdBackLightOn = lcdBackLightOn;
    }
}
