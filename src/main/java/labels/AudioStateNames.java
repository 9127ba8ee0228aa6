package labels;

/**
 * Log names of the call audio's Bluetooth states and audio devices.
 */
public final class AudioStateNames {
    /**
     * Order matters: entry n - 1 names value n in both tables.
     */
    public static final String[] BLUETOOTH_STATES = {"HEADSET_UNAVAILABLE", "HEADSET_AVAILABLE", "SCO_CONNECTING",
            "SCO_DISCONNECTING", "SCO_CONNECTED", "UNINITIALIZED"};
    public static final String[] AUDIO_DEVICES = {"SPEAKER_PHONE", "WIRED_HEADSET", "EARPIECE", "BLUETOOTH", "NONE"};

    /** State 1 to 6, as BluetoothRtcManager numbers them. */
    public static String bluetoothStateName(int state) {
        return name(BLUETOOTH_STATES, state);
    }

    /** Device 1 to 5, as AudioDeviceManager numbers them. */
    public static String audioDeviceName(int device) {
        return name(AUDIO_DEVICES, device);
    }

    public static String name(String[] names, int value) {
        // State 3 gives "SCO_CONNECTING". 0, or anything past the table, gives the text "null",
        // not a null reference.
        return value >= 1 && value <= names.length ? names[value - 1] : "null";
    }
}
