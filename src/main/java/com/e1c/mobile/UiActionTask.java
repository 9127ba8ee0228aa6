/*
 * Does one UI-thread job chosen by kind, on a target that must have the matching type. Kind 0
 * toggles the capture flash, 1 reports that audio recording stopped, and 2 lays out the video
 * renderer. Any other kind runs the Bluetooth timeout check, which acts only in state 3. There it
 * checks the first connected headset device: if its audio is connected, the state becomes 5 and
 * the attempt count resets; otherwise SCO is stopped. The audio route is then updated.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.List;

import labels.AudioStateNames;

public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiActionTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final CaptureFlashTask task = (CaptureFlashTask) this.target;
                task.flashOn = !task.flashOn;
                final CaptureActivity activity = task.activity;
                // Each run alternates between two opaque ARGB colours, the first while flashOn is
                // true.
                activity.recordButton.setColorFilter(task.flashOn ? 0xFFFD3B31 : 0xFFA62720);
                activity.recordButton.postInvalidate();
                break;
            case 1:
                ((MultimediaToolsImpl) this.target).notifyStopAudioRecording();
                break;
            case 2:
                ((UIRTCVideoRendererView) this.target).layoutRenderer();
                break;
            default:
                final BluetoothRtcManager mgr = (BluetoothRtcManager) this.target;
                Log.d("RTCBluetoothManager", "bluetoothTimeout state: " + AudioStateNames.bluetoothStateName(mgr.state));
                // In any state other than 3, only the first log line is written.
                if (mgr.state == 3) {
                    // Only the first connected device is checked; with none connected, SCO is
                    // stopped.
                    final List<BluetoothDevice> devs = mgr.headset.getConnectedDevices();
                    if (!devs.isEmpty()) {
                        final BluetoothDevice dev = devs.get(0);
                        if (mgr.headset.isAudioConnected(dev)) {
                            Log.d("RTCBluetoothManager", "SCO is CONNECTED with " + dev.getName());
                            mgr.state = 5;
                            mgr.scoAttempts = 0;
                        } else {
                            Log.d("RTCBluetoothManager", "SCO is NOT CONNECTED with " + dev.getName());
                            mgr.stopSco();
                        }
                    }
                    else {
                    	mgr.stopSco();
                    }
                    // The route is updated after either outcome, so it reflects the new state.
                    mgr.audioRouter.updateAudioDevice();
                    Log.d("RTCBluetoothManager", "bluetoothTimeout DONE state: " + AudioStateNames.bluetoothStateName(mgr.state));
                    break;
                }
        }
    }
}
