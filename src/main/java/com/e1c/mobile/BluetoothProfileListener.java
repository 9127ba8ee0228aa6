/*
 * Receives the headset profile proxy requested by BluetoothRtcManager.start and keeps the
 * manager's headset field in step with it. Only profile 1, the one requested there, is handled,
 * and both callbacks do nothing while the manager's state is still the constructor's 6.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
   public final BluetoothRtcManager manager;

   public BluetoothProfileListener(BluetoothRtcManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == 1) {
         BluetoothRtcManager manager = this.manager;
         if (manager.state != 6) {
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
            // With the proxy stored, updateAudioDevice can count connected devices and move the
            // state to 1 or 2.
            manager.headset = (BluetoothHeadset)proxy;
            manager.audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager",
                  "BluetoothServiceListener.onServiceConnected DONE state: ".concat(labels.AudioStateNames.bluetoothStateName(manager.state)));
         }
      }
   }

   @Override
   public final void onServiceDisconnected(int profile) {
      if (profile == 1) {
         BluetoothRtcManager manager = this.manager;
         if (manager.state != 6) {
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
            // SCO is stopped before the proxy is dropped; the state is forced to 1 so
            // updateAudioDevice skips the proxy refresh and does not choose device 4.
            manager.stopSco();
            manager.headset = null;
            manager.state = 1;
            manager.audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager",
                  "BluetoothServiceListener.onServiceDisconnected DONE state: ".concat(labels.AudioStateNames.bluetoothStateName(manager.state)));
         }
      }
   }
}
