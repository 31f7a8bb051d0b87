package com.ralnoro.iom.SAS;

/**
 * Stand-in for the vendor workspace server: how a file's stream is opened.
 */
public final class StreamOpenMode {
    public static final StreamOpenMode StreamOpenModeForWriting = new StreamOpenMode();

    private StreamOpenMode() {
    }
}
