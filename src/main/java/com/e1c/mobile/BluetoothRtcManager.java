/*
 * Tracks the Bluetooth headset for AudioDeviceManager as an int state read and written by that
 * class, the broadcast receiver and the profile listener. The constructor leaves the state at 6;
 * start, which only proceeds from 6, gets the adapter, asks for the headset profile proxy,
 * registers for headset broadcasts and then sets 1. updateAudioDevice moves 1, 2 or 4 to 1 or 2
 * from the connected devices and moves 2 to 3 when it starts SCO; the receiver moves 3 to 5 once
 * audio connects; stopSco brings 3 or 5 to 4.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class BluetoothRtcManager {
   public final AudioManager audioManager;
   public BluetoothAdapter adapter;
   public final AudioDeviceManager audioRouter;
   public BluetoothHeadset headset;
   public AudioRouteReceiver headsetReceiver;
   public final Handler handler;
   public final BluetoothProfileListener profileListener = new BluetoothProfileListener(this);
   /**
    * Counts SCO starts; updateAudioDevice stops trying at 2, and start or a receiver event sets it
    * back to 0.
    */
   public int scoAttempts = 0;
   public int state;
   /**
    * Posted on handler 4 seconds after each SCO start and removed by stopSco.
    */
   public final UiActionTask timeoutTask;


   public BluetoothRtcManager(AudioDeviceManager audioRouter) {
      this.state = 6;
      this.audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
      this.handler = new Handler(Looper.getMainLooper());
      this.timeoutTask = new UiActionTask(3, this);
      this.audioRouter = audioRouter;
   }

   public final void start() {
      int state = this.state;
      if(state != 6) {
         Log.w("RTCBluetoothManager", "Invalid BT state: ".concat(labels.AudioStateNames.bluetoothStateName(state)));
      } else {
         this.headset = null;
         BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
         this.adapter = adapter;
         this.scoAttempts = 0;
         // If any check below fails the state stays 6, so start can be called again.
         if(adapter == null) {
            Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
         } else {
            boolean scoAvailable = this.audioManager.isBluetoothScoAvailableOffCall();
            if(!scoAvailable) {
               Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
            } else {
               // The proxy arrives later through profileListener; until then headset is null and
               // updateAudioDevice does not refresh the state.
               boolean proxyRequested = this.adapter.getProfileProxy(App.sActivity.getApplicationContext(), this.profileListener, 1);
               if(!proxyRequested) {
                  Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
               } else {
                  IntentFilter filter = new IntentFilter();
                  filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                  filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                  this.headsetReceiver = new AudioRouteReceiver(1, this);
                  App.sActivity.getApplicationContext().registerReceiver(this.headsetReceiver, filter);
                  this.state = 1;
               }
            }
         }
      }
   }

   public final void stopSco() {
      String stateName = labels.AudioStateNames.bluetoothStateName(this.state);
      AudioManager audioManager = this.audioManager;
      Log.d("RTCBluetoothManager", "stopScoAudio state: " + stateName + ", scoIsOn:" + audioManager.isBluetoothScoOn());
      int state = this.state;
      if(state != 3 && state != 5) {
         Log.d("RTCBluetoothManager", "startSco ISN'T DONE: Sco is not Connected/Connecting");
      } else {
         Log.d("RTCBluetoothManager", "cancelTimer");
         this.handler.removeCallbacks(this.timeoutTask);
         audioManager.stopBluetoothSco();
         audioManager.setBluetoothScoOn(false);
         // State 4 lets the next updateAudioDevice re-read the connected devices and, with
         // attempts left, start SCO again.
         this.state = 4;
         Log.d("RTCBluetoothManager",
               "stopScoAudio is DONE, state: " + labels.AudioStateNames.bluetoothStateName(this.state) + ", scoIsOn:" + audioManager.isBluetoothScoOn());
      }
   }
}
