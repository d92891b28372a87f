package com.miritix.michaelbolton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part in the tests: it starts and binds the services the app asks for, as Android
 * would, and runs the main looper while their worker threads go on.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;
    /** Every intent handed to a service, in order. */
    final List<Intent> handed = new ArrayList<Intent>();

    /**
     * A new device: no receivers are left from an earlier test (LocalBroadcastManager keeps a
     * static instance). The playback service is ready before the screen binds it: every bind
     * reaches it.
     */
    Device() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The device holds the shipped WAV tracks: MediaPlayer knows each by where it lies in the
     * app's package, and plays it for the time its header gives.
     */
    void holdAssetMedia() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav")) {
                byte[] header = new byte[44];
                try (DataInputStream in = new DataInputStream(app.getAssets().open(name))) {
                    in.readFully(header);
                }
                ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                AssetFileDescriptor afd = app.getAssets().openFd(name);
                ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
                afd.close();
            }
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Destroys a service, as Android does once it has stopped itself and nothing binds it. */
    void destroy(Class<? extends Service> serviceClass) {
        Service service = running.remove(serviceClass);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Hands each started service its intent and runs the main looper, once. */
    void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                handed.add(intent);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until the condition holds; fails after ten seconds. */
    void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs for a while, for work whose end shows nowhere. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        step();
    }
}
