/*
 * Models one OMI program and converts it to and from the JSON form used both in the program
 * resource and in each user's stored custom programs. fromJSONObject reads the common fields, then
 * maps the frequency type, intensity type and waveform strings onto enums. It fills the fields
 * that a type does not carry with fixed values. Unrecognised strings yield the Unknown constant
 * and, for frequency and intensity, -1 in the numeric fields. toJSON writes the reverse mapping
 * and emits only the keys that the chosen type uses.
 */
package com.prisadex.beyond.model;

import org.json.JSONException;
import org.json.JSONObject;

// an individual OMI program
public class OMIProgram {

    /**
     * Each enum pairs its constant with an int code. Unknown, code -1, is what parsing assigns
     * when it meets an unrecognised type string.
     */
    public enum FREQUENCY_TYPE {
        Unknown(-1),
        Fixed(0),
        Linear(1),
        Random(2);

        private int value;

        public int getValue(){
            return value;
        }

        private FREQUENCY_TYPE(int value) {
            this.value = value;
        }
    }

    public enum INTENSITY_TYPE{
        Unknown(-1),
        Fixed(0),
        Changing(1);

        private int value;

        public int getValue(){
            return value;
        }

        private INTENSITY_TYPE(int value) {
            this.value = value;
        }
    }

    public enum WAVEFORM{
        Unknown(-1),
        Square(0),
        Sine(1),
        SawTooth(2);

        private int value;

        public int getValue(){
            return value;
        }


        private WAVEFORM(int value) {
            this.value = value;
        }
    }

    /**
     * The int codes are not contiguous (no constant uses 1), so they cannot stand in for ordinal
     * positions.
     */
    public enum PROGRAM_STATUS{
        Idle(0),
        Running(2),
        Paused(3),
        Configuring(4);

        private int value;

        public int getValue(){
            return value;
        }

        private PROGRAM_STATUS(int value) {
            this.value = value;
        }
    }

    /**
     * The field defaults describe a one-unit, fixed-frequency, fixed-intensity square-wave program
     * at start intensity 100, used when an instance is built without parsing.
     */
    public int duration = 1;

    public String programId = "";
    public String name = "";
    public String category = "";

    public FREQUENCY_TYPE freqType = FREQUENCY_TYPE.Fixed;
    public double freqMax = 1;
    public double freqMin = 1;
    public int freqHold = 0;
    public INTENSITY_TYPE intensityType = INTENSITY_TYPE.Fixed;
    public int intensityStart = 100;
    public int intensityHalfTime = 0;
    public int intensityEnd = 0;
    public WAVEFORM waveForm = WAVEFORM.Square;
    public int reversePolarityCycleTime = 0;


    /**
     * Every key read with get* is required, and a missing or mistyped one throws JSONException out
     * of this method. halftime (read via optInt, 0 when absent) and reversePolarityCycleTime
     * (caught below) are optional.
     */
    public static OMIProgram fromJSONObject(JSONObject programDict) throws JSONException {
        OMIProgram thisProgram = new OMIProgram();
        thisProgram.category = programDict.getString("category");
        thisProgram.name = programDict.getString("name");
        thisProgram.programId = programDict.getString("id");
        thisProgram.duration = programDict.getInt("duration");

        JSONObject frequencyDict = programDict.getJSONObject("frequency");
        thisProgram.freqMin = frequencyDict.getDouble("min");
        String freqTypeStr = frequencyDict.getString("type");
        // A fixed frequency has no range, so max is copied from min and hold is zeroed; for
        // example, min 10 gives min 10, max 10, hold 0.
        if (freqTypeStr.equals("fixed")) {
            thisProgram.freqType = FREQUENCY_TYPE.Fixed;
            thisProgram.freqMax = thisProgram.freqMin;
            thisProgram.freqHold = 0;
        } else if (freqTypeStr.equals("linear")) {
            thisProgram.freqType = FREQUENCY_TYPE.Linear;
            thisProgram.freqMax = frequencyDict.getDouble("max");
            thisProgram.freqHold = frequencyDict.getInt("hold");
        } else if (freqTypeStr.equals("random")) {
            thisProgram.freqType = FREQUENCY_TYPE.Random;
            thisProgram.freqMax = frequencyDict.getDouble("max");
            thisProgram.freqHold = frequencyDict.getInt("hold");
        } else {
            thisProgram.freqType = FREQUENCY_TYPE.Unknown;
            thisProgram.freqMin = -1;
            thisProgram.freqMax = -1;
            thisProgram.freqHold = -1;
        }

        JSONObject intensityDict = programDict.getJSONObject("intensity");
        String intensityTypeStr = intensityDict.getString("type");
        thisProgram.intensityStart = intensityDict.getInt("start");
        // String comparisons are exact and case-sensitive, so "Fixed" falls through to Unknown.
        if (intensityTypeStr.equals("fixed")) {
            thisProgram.intensityType = INTENSITY_TYPE.Fixed;
            thisProgram.intensityHalfTime = 0;
            thisProgram.intensityEnd = 0;
        } else if (intensityTypeStr.equals("changing")) {
            thisProgram.intensityType = INTENSITY_TYPE.Changing;
            thisProgram.intensityHalfTime = intensityDict.optInt("halftime");
            thisProgram.intensityEnd = intensityDict.getInt("end");
        } else {
            thisProgram.intensityType = INTENSITY_TYPE.Unknown;
            thisProgram.intensityStart = -1;
            thisProgram.intensityHalfTime = -1;
            thisProgram.intensityEnd = -1;
        }

        String waveformTypeStr = programDict.getString("waveform");
        if (waveformTypeStr.equals("square")) {
            thisProgram.waveForm = WAVEFORM.Square;
        } else if (waveformTypeStr.equals("sine")) {
            thisProgram.waveForm = WAVEFORM.Sine;
        } else if (waveformTypeStr.equals("sawtooth")) {
            thisProgram.waveForm = WAVEFORM.SawTooth;
        } else {
            thisProgram.waveForm = WAVEFORM.Unknown;
        }

        try {
            thisProgram.reversePolarityCycleTime = programDict.getInt("reversePolarityCycleTime");
        } catch (JSONException err) {
            // No reverse polarity cycle time, just set to 0
            thisProgram.reversePolarityCycleTime = 0;
        }
        return thisProgram;
    }

    /**
     * Builds a fresh JSONObject on each call. Fixed frequency writes only min and type, and fixed
     * intensity writes only start and type, matching what fromJSONObject reads for those types.
     * Unknown enum values write no type key and no waveform key.
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject programDict = new JSONObject();
        programDict.put("category", category);
        programDict.put("name", name);
        programDict.put("id", programId);
        programDict.put("duration", duration);

        JSONObject freqDict = new JSONObject();
        freqDict.put("min", freqMin);
        if (freqType == FREQUENCY_TYPE.Fixed) {
            freqDict.put("type", "fixed");
        } else if (freqType == FREQUENCY_TYPE.Linear) {
            freqDict.put("type", "linear");
            freqDict.put("max", freqMax);
            freqDict.put("hold", freqHold);
        } else if (freqType == FREQUENCY_TYPE.Random) {
            freqDict.put("type", "random");
            freqDict.put("max", freqMax);
            freqDict.put("hold", freqHold);
        }
        programDict.put("frequency", freqDict);


        JSONObject intensityDict = new JSONObject();
        intensityDict.put("start", intensityStart);
        if (intensityType == INTENSITY_TYPE.Fixed) {
            intensityDict.put("type", "fixed");
        } else if (intensityType == INTENSITY_TYPE.Changing) {
            intensityDict.put("type", "changing");
            intensityDict.put("halftime", intensityHalfTime);
            intensityDict.put("end", intensityEnd);
        }

        programDict.put("intensity", intensityDict);

        if (waveForm == WAVEFORM.Square) {
            programDict.put("waveform", "square");
        } else if (waveForm == WAVEFORM.Sine) {
            programDict.put("waveform", "sine");
        } else if (waveForm == WAVEFORM.SawTooth) {
            programDict.put("waveform", "sawtooth");
        }
        // Zero is treated as absent, mirroring the parser's default, so the key is omitted.
        if (reversePolarityCycleTime != 0) {
            programDict.put("reversePolarityCycleTime", reversePolarityCycleTime);
        }


        return programDict;
    }
}
