// Stand-in for the phone's Nokia UI API: the vibra motor, which the emulator does not have.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
