/*
 * Holds one firmware entry read from a JSON object (major and minor version plus a path), prints
 * it as v<major>.<minor>, and orders entries so the highest version sorts first.
 */
package com.prisadex.beyond.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareMetaData implements Comparable<FirmwareMetaData>{
    public String path;
    public Integer versionMajor;
    public Integer versionMinor;

    public static FirmwareMetaData fromJSONObject(JSONObject firmwareDict) throws JSONException {
        FirmwareMetaData newData = new FirmwareMetaData();
        newData.versionMajor = firmwareDict.getInt("major");
        newData.versionMinor = firmwareDict.getInt("minor");
        newData.path = firmwareDict.getString("path");
        return newData;
    }

    @Override
    public String toString() {
        return "v" + versionMajor + "." + versionMinor;
    }

    @Override
    public int compareTo(FirmwareMetaData another) {
        // The comparison is reversed so that sorting yields newest first: major decides and minor
        // breaks ties. For example, 2.0 against 1.9 returns -1, and 1.3 against 1.3 returns 0.
        if (versionMajor > another.versionMajor) return -1;
        if (versionMajor < another.versionMajor) return 1;
        if (versionMinor > another.versionMinor) return -1;
        if (versionMinor < another.versionMinor) return 1;
        return 0;

    }
}
