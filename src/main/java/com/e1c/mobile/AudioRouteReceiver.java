/*
 * Handles audio routing broadcasts for two owners chosen by kind. Kind 0 serves AudioDeviceManager
 * and reacts to wired headset plugs; any other kind serves BluetoothRtcManager and reacts to
 * headset profile connection and audio state changes. Each path updates the owner's fields first
 * and then calls AudioDeviceManager.updateAudioDevice, directly or through audioRouter, so the new
 * route is picked from the updated values.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class AudioRouteReceiver extends BroadcastReceiver {
   /**
    * Its type must match kind, AudioDeviceManager for 0 and BluetoothRtcManager otherwise, or the
    * cast in onReceive throws ClassCastException.
    */
   public final Object owner;
   public final int kind;

   public AudioRouteReceiver(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      switch (this.kind) {
         case 0: {
            String action = intent.getAction();
            if (action != null && action.equals("android.intent.action.HEADSET_PLUG")) {
               // A missing state extra reads as 0 and counts as unplugged; only 1 counts as
               // plugged.
               int state = intent.getIntExtra("state", 0);
               int microphone = intent.getIntExtra("microphone", 0);
               String name = intent.getStringExtra("name");
               boolean plugged = state == 1;
               AudioDeviceManager manager = (AudioDeviceManager) this.owner;
               manager.wiredHeadsetPlugged = plugged;
               manager.updateAudioDevice();
               Log.d("RTCAudioManager",
                     "ACTION_HEADSET state:" + state + ", micro: " + microphone + ", name: " + name);
            }

            return;
         }
         default: {
            String action = intent.getAction();
            if (action != null) {
               boolean connectionChanged = action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
               BluetoothRtcManager manager = (BluetoothRtcManager) this.owner;
               String message;
               if (connectionChanged) {
                  // Missing extras read as 0, which is neither connected nor disconnected, so only
                  // the log line runs.
                  int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                  int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                  BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                  if (state == BluetoothProfile.STATE_CONNECTED) {
                     // A new connection resets the SCO attempt count, then updateAudioDevice
                     // re-reads the proxy and can start SCO.
                     manager.scoAttempts = 0;
                     manager.audioRouter.updateAudioDevice();
                  } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                     // SCO is stopped first, moving state 3 or 5 to 4, so the refresh that follows
                     // can drop back to 1 when no device remains.
                     manager.stopSco();
                     manager.audioRouter.updateAudioDevice();
                  }

                  message = "ACTION_HEADSET name:" + device.getName() + ", state: " + state
                        + ", prevState:" + previousState;
               } else {
                  if (!action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
                     return;
                  }

                  // A missing extra defaults to 10 and is handled as audio disconnected.
                  int audioState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 10);
                  if (audioState == 12) {
                     // Audio connected counts only while an SCO start is pending (state 3); the
                     // state then becomes 5, which makes updateAudioDevice pick device 4.
                     if (manager.state != 3) {
                        return;
                     }

                     Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                     manager.scoAttempts = 0;
                     manager.state = 5;
                     manager.audioRouter.updateAudioDevice();
                     return;
                  }

                  // 11 only logs, 10 triggers a route update without changing state, and any other
                  // value is ignored.
                  if (audioState != 11) {
                     if (audioState != 10) {
                        return;
                     }

                     Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
                     manager.audioRouter.updateAudioDevice();
                     return;
                  }

                  message = "bluetooth audio is CONNECTING NOW";
               }

               Log.d("RTCBluetoothManager", message);
            }

            return;
         }
      }
   }
}
