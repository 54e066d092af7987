package com.prisadex.beyond.model;

// Handy little data structure to store our program history.
public class ProgramHistoryItem {
    public String programId;
    public String programCategory;
    public long count;
    /**
     * Milliseconds since the epoch, set from System.currentTimeMillis().
     */
    public double date;
}
