/*
 * Picks the output route for call audio and keeps it current as headsets come and go. start
 * switches the AudioManager to communication mode, records whether an earpiece and a Bluetooth
 * adapter exist, listens for wired headset plugs, and makes a first choice. updateAudioDevice is
 * where the route is re-evaluated. The plug receiver, the Bluetooth receiver and the profile
 * listener call it after they change state. It refreshes the BluetoothRtcManager state, may start
 * SCO, then chooses Bluetooth audio, wired headset, earpiece or speaker, in that order.
 * setAudioDevice turns the choice into a speakerphone setting through AudioDeviceMap.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import enums.EnumValues;

public final class AudioDeviceManager {
   /**
    * Fetched from App.sActivity at construction, so that activity must be set before this class is
    * created.
    */
   public final AudioManager audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
   public final BluetoothRtcManager bluetoothManager;
   public boolean bluetoothAvailable;
   public boolean earpieceAvailable = false;
   public AudioRouteReceiver headsetReceiver;
   /**
    * Last value passed to setAudioDevice, 0 until one is chosen; a repeat request for the current
    * value returns without touching the speakerphone.
    */
   public int selectedDevice = 0;
   public boolean speakerAvailable;
   public boolean started = false;
   /**
    * Written by the plug receiver from the broadcast's state extra just before it calls
    * updateAudioDevice.
    */
   public boolean wiredHeadsetPlugged;
   public int wiredState;


   public AudioDeviceManager() {
      // The Bluetooth manager keeps this reference as audioRouter and calls back into
      // updateAudioDevice through it.
      this.bluetoothManager = new BluetoothRtcManager(this);
   }

   /**
    * Starts routing a call's audio: communication mode, the earpiece where the device has one, and
    * the wired headset's plugs. The Bluetooth headset is started later, when the call asks for it.
    */
   public final void start() {
      // Makes a second start a no-op, so the plug receiver is registered only once.
      if(this.started) {
         return;
      }

      this.started = true;
      this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // An earpiece is assumed exactly when the device reports the telephony feature.
      this.earpieceAvailable = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
      this.bluetoothAvailable = BluetoothAdapter.getDefaultAdapter() != null;
      this.headsetReceiver = new AudioRouteReceiver(0, this);
      App.sActivity.getApplicationContext().registerReceiver(this.headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
      this.updateAudioDevice();
   }

   public final void setAudioDevice(int device) {
      Log.d("RTCAudioManager", "setAudioDevice device:".concat(labels.AudioStateNames.audioDeviceName(device)));
      if(this.selectedDevice == device) {
         return;
      }

      // Route is the deviceMap entry at the device's ordinal: 1 turns the speaker on, 2 to 4 turn
      // it off, 5 only logs, and 0 (an unset entry) changes nothing.
      int route = AudioDeviceMap.deviceMap[EnumValues.ordinal(device)];
      AudioManager audioManager = this.audioManager;
      switch(route) {
      case 1:
         if(!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
         }
         break;
      case 2:
      case 3:
      case 4:
         if(audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
         }
         break;
      case 5:
         Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
         break;
      default:
         break;
      }

      // Stored even for route 5 or an unset entry, so the same request afterwards returns early.
      this.selectedDevice = device;
   }

   public final void updateAudioDevice() {
      BluetoothRtcManager bluetooth = this.bluetoothManager;
      int state = bluetooth.state;
      Log.d("RTCAudioManager",
            "updateAudioDevice wired: " + this.wiredHeadsetPlugged + ", state:" + labels.AudioStateNames.bluetoothStateName(state));
      // For states 1, 2 and 4 with a headset proxy, the state is re-derived from the proxy: no
      // connected device gives 1, any gives 2. States 3 and 5 are left as they are, so an SCO
      // start in progress is not undone.
      if((state == 4 || state == 2 || state == 1) && bluetooth.state != 6 && bluetooth.headset != null) {
         Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
         if(bluetooth.headset.getConnectedDevices().isEmpty()) {
            bluetooth.state = 1;
         } else {
            bluetooth.state = 2;
         }

         Log.d("RTCBluetoothManager",
               "bluetoothDeviceState UPDATED state: ".concat(labels.AudioStateNames.bluetoothStateName(bluetooth.state)));
      }

      if(bluetooth.state == 2) {
         String stateName = labels.AudioStateNames.bluetoothStateName(bluetooth.state);
         AudioManager audioManager = bluetooth.audioManager;
         Log.d("RTCBluetoothManager", "startScoAudio state: " + stateName + ", scoIsOn:" + audioManager.isBluetoothScoOn());
         String message;
         // After two SCO starts no more are made until a receiver resets scoAttempts; a third pass
         // with state 2 only logs.
         if(bluetooth.scoAttempts >= 2) {
            message = "TOO MANY ATTEMPS";
            Log.d("RTCBluetoothManager", message);
         } else if(bluetooth.state == 2) {
            // State moves to 3 before SCO starts so a later audio-connected broadcast is accepted;
            // the timeout task is posted 4 seconds later on the main handler and stopSco removes
            // it.
            bluetooth.state = 3;
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetooth.scoAttempts++;
            Log.d("RTCBluetoothManager", "startTimer");
            bluetooth.handler.postDelayed(bluetooth.timeoutTask, 4000L);
            Log.d("RTCBluetoothManager",
                  "startScoAudio is DONE, state: " + labels.AudioStateNames.bluetoothStateName(bluetooth.state) + ", scoIsOn:" + audioManager.isBluetoothScoOn());
         } else {
            message = "startSco failed: Headset is unavailable";
            Log.d("RTCBluetoothManager", message);
         }
      }

      // State 5 gives device 4, else a plugged wired headset gives 2, else an earpiece gives 3,
      // else 1. Example: wired plugged with state 2 starts SCO above but still selects 2 on this
      // pass.
      if(bluetooth.state == 5) {
         this.setAudioDevice(4);
      } else if(this.wiredHeadsetPlugged) {
         this.setAudioDevice(2);
      } else if(this.earpieceAvailable) {
         this.setAudioDevice(3);
      } else {
         this.setAudioDevice(1);
      }

      Log.d("RTCAudioManager", "new selected device: ".concat(labels.AudioStateNames.audioDeviceName(this.selectedDevice)));
   }
}
