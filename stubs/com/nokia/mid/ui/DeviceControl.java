package com.nokia.mid.ui;

/**
 * Stand-in for the handset's device control API, which only the phone itself provides. The
 * emulator has no back light to drive, so the call does nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
