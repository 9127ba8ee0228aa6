/*
 * Checks that a CallService binds to the foreground video-call service and shows its notification,
 * and that its audio router moves the call's sound between earpiece, wired headset, speaker and
 * Bluetooth headset as devices come and go. Each test creates the call and sends the system
 * broadcasts a real device would send. It then idles the main looper so the registered receivers
 * run before the assertions. The Bluetooth tests share headsetWith, which must be given the
 * router's own BluetoothRtcManager so that the call under test sees the headset.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.e1c.mobile.App;
import com.e1c.mobile.AppTest;
import com.e1c.mobile.AudioDeviceManager;
import com.e1c.mobile.BluetoothRtcManager;
import com.e1c.mobile.Starter;

import java.time.Duration;

import app.videocall.webrtc.CallServiceBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    App app;
    AudioManager audio;
    ECSVideoCallForegroundService service;

    @Before
    public void startTheApp() throws Exception {
        // The permission and the telephony feature are set before any CallService is built; with
        // telephony on, the router has an earpiece to choose, as the speaker case below shows.
        app = AppTest.start();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        service = Robolectric.setupService(ECSVideoCallForegroundService.class);
        // Registering the binder makes a bind to ECSVideoCallForegroundService hand back the very
        // service built above, so tests can compare it by identity.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ECSVideoCallForegroundService.class), new CallServiceBinder(service));
    }

    @After
    public void endTheProcess() {
        // These statics outlive a single test, so they are cleared to let the next test build its
        // call and app from scratch.
        CallService.instance = null;
        App.sActivity = null;
        Starter.ready = false;
    }

    @Test
    public void aCallRunsInTheForegroundWithItsNotification() {
        CallService call = new CallService("Ann");
        // The bind result is delivered through the main looper, so foregroundService stays empty
        // until the looper idles.
        shadowMainLooper().idle();
        assertEquals(service, call.foregroundService);
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals("Call in progress", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("calls", notice.getChannelId());
        // Simulates the system dropping the binding; the call must then let go of the service.
        call.connection.onServiceDisconnected(null);
        assertEquals(null, call.foregroundService);
    }

    @Test
    public void aWiredHeadsetTakesTheCallsAudioWhilePlugged() {
        AudioDeviceManager router = new CallService("Ann").audioRouter;
        // The constructor alone switches the audio mode and picks device 3; no looper idle is
        // needed for this.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("the earpiece", 3, router.selectedDevice);
        assertFalse(audio.isSpeakerphoneOn());
        // A state of 1 reports a plugged headset; the receiver only runs once the looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h"));
        shadowMainLooper().idle();
        assertEquals(2, router.selectedDevice);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowMainLooper().idle();
        assertEquals(3, router.selectedDevice);
        // Without an earpiece the speaker is used.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // A fresh manager is needed because the first one already chose its device while telephony
        // was on.
        AudioDeviceManager speaker = new AudioDeviceManager();
        speaker.start();
        assertEquals(1, speaker.selectedDevice);
        assertTrue(audio.isSpeakerphoneOn());
    }

    /**
     * Builds a headset profile with one connected device and SCO available off call, then hands
     * the profile straight to the listener, as the adapter would once the proxy connects. The
     * device is returned so tests can name it in broadcasts.
     */
    BluetoothDevice headsetWith(BluetoothRtcManager bluetooth) {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        bluetooth.start();
        bluetooth.profileListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
        return device;
    }

    @Test
    public void aBluetoothHeadsetTakesTheAudioOnceScoConnects() {
        AudioDeviceManager router = new CallService("Ann").audioRouter;
        BluetoothRtcManager bluetooth = router.bluetoothManager;
        BluetoothDevice device = headsetWith(bluetooth);
        // Finding a connected headset starts SCO at once, before any audio-state broadcast
        // arrives.
        assertEquals("SCO connecting", 3, bluetooth.state);
        assertTrue(audio.isBluetoothScoOn());
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowMainLooper().idle();
        assertEquals(5, bluetooth.state);
        assertEquals(4, router.selectedDevice);
        // The device leaves the profile before the broadcast, so the profile no longer lists it
        // when the disconnect is handled.
        shadowOf(bluetooth.headset).removeDevice(device);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowMainLooper().idle();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(1, bluetooth.state);
        // Losing the headset turns SCO off and returns the audio to the earpiece.
        assertEquals(3, router.selectedDevice);
    }

    @Test
    public void scoThatNeverConnectsIsTriedTwiceThenGivenUp() {
        AudioDeviceManager router = new CallService("Ann").audioRouter;
        BluetoothRtcManager bluetooth = router.bluetoothManager;
        headsetWith(bluetooth);
        // The first attempt is counted as soon as the headset is found.
        assertEquals(1, bluetooth.scoAttempts);
        // No audio-connected broadcast ever comes, so four seconds of looper time lets the SCO
        // timeout fire and start a second attempt while the state stays at 3.
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertEquals("the timeout tries again", 2, bluetooth.scoAttempts);
        assertEquals(3, bluetooth.state);
        // The second timeout gives up: state 2, SCO off, and the router back on the earpiece.
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertEquals(2, bluetooth.state);
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(3, router.selectedDevice);
    }
}
