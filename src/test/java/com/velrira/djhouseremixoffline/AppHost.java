/*
 * Stands in for Android's service handling in Robolectric tests. bind registers a created
 * service's binder with the shadow application. runStartedServices drains startService intents
 * through deliver, and idle runs the main looper. The service map is static and cleared by each
 * new AppHost, so a test makes one AppHost before starting screens. Plain services started later
 * then reuse the bound instance. IntentServices are built fresh for each intent and handled
 * synchronously.
 */
package com.velrira.djhouseremixoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part under Robolectric: the bound services are created for real and their
 * binders handed to bindService, and every intent given to startService is delivered to its
 * service, as Android would.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, as the system holds its services: the screens keep only weak references to them.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        services.clear();
    }

    /**
     * Creates the service and makes bindService deliver its binder: for the given bind intent, or
     * for any other when it is null.
     */
    <T extends Service> T bind(Class<T> serviceClass, Intent bindIntent) {
        // create() runs onCreate before the binder is taken from onBind.
        T service = Robolectric.buildService(serviceClass).create().get();
        services.put(serviceClass, service);
        ComponentName name = new ComponentName(app, serviceClass);
        if (bindIntent == null) {
            // Registered by component name only, so any bind to this component receives the
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, serviceClass)));
        } else {
            // Registered for this intent, so only a bind with a matching intent receives this
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, service.onBind(bindIntent));
        }
        return service;
    }

    /**
     * Binds the services the screens bind to: the audio service for any bind intent, the cache
     * service for its own.
     */
    AppHost bindScreenServices() {
        bind(AudioService.class, null);
        // Must match the intent the screens bind with, or bindService would not find this binder.
        bind(AudioCacheService.class, new Intent("com.velrira.djhouseremixoffline.AudioCache.action.START", null, app,
                AudioCacheService.class));
        return this;
    }

    /**
     * Delivers every started-service intent, and those they start in turn, with the main looper
     * idled after each, so the broadcasts they send arrive too.
     */
    AppHost runStartedServices() {
        Intent intent;
        // Idling first runs main-thread work posted so far, which may start more services.
        idle();
        // Intents started during a delivery are queued and picked up by later passes. The loop
        // ends only when none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            // Only explicit intents can be delivered, since getComponent() must be set to name the
            // class.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // A new IntentService instance handles each intent on the test thread, unlike the
                // reused plain services.
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
                        .create().handleIntent();
            } else {
                // A plain service reuses the instance that bind created, so a started command
                // reaches the same object the screens are bound to.
                Service service = services.get(serviceClass);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) serviceClass).create().get();
                    services.put(serviceClass, service);
                }
                // Every start uses flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs the main looper's tasks that are due now, including queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's part for MediaPlayer: every source is a sound of the given length, and an
     * asset opened with openFd is known by its offset in the apk, as "asset@offset".
     */
    static void provideMedia(int durationMs) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports the same duration, whatever its path or asset offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }
}
