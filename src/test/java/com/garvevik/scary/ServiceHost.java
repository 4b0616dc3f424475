/*
 * Runs the app's services inside Robolectric tests, keeping one instance per service class in a
 * shared map that service() fills, isRunning reads and settle() empties of stopped services. The
 * constructor resets app statics and creates the two bound services, so binds made from then on
 * reach real binders. Services get started intents, main looper work and IntentService work only
 * when a test calls settle() or settleUntil(), so tests call one of them after any action that
 * starts a service or posts work.
 */
package com.garvevik.scary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android's service manager that Robolectric leaves out: Robolectric records the
 * services an app starts and binds without running them. This host runs them as Android would:
 * one instance per service class, created on first use, onStartCommand for each started intent,
 * the binder of the service's onBind for each bind, and onDestroy once a service that nothing
 * binds stops itself.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the one live instance per service class; settle removes the instances it destroys, so
     * a later start creates a fresh one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by all services and increased before each use, so onStartCommand sees start ids 1, 2,
     * 3 and on, across the host's life.
     */
    private int startId;

    /**
     * Hosts the app's two bound services, so that the activity's binds reach them. Each test is a
     * new process of the app, so the statics of the app and of its library start empty.
     */
    ServiceHost() {
        // Clears the LocalBroadcastManager singleton, so receivers from an earlier test's
        // application cannot get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Audio93780_PlaylistManager.class, "playlist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // This list is cleared, not nulled, so the field must already hold a list when the test
        // starts.
        ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "running").clear();
        // service() creates both services here, so they count as running from the start of every
        // test and before any activity exists.
        bindable(AudioCacheService.class, "com.garvevik.scary.AudioCache.action.START");
        bindable(SoundboardService.class, "com.garvevik.scary.soundboard.action.START");
    }

    /** Binds to cls with action reach it; any other bind reaches the last one given. */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        ComponentName name = new ComponentName(app, cls);
        // onBind is called once for each of the two registrations, both on the instance that
        // service() keeps.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(cls).onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs only onCreate; this host makes every onStartCommand and onBind call
            // itself.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        // The cast holds because each entry is stored under the class that built it.
        return (S) service;
    }

    /** Whether an instance of cls runs. */
    boolean isRunning(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    /** Starts intent's service with it, as Context.startService would. */
    void start(Intent intent) {
        try {
            // The intent must be explicit: a null component throws NullPointerException here.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs what is pending until all is quiet: started intents go to their services, the main
     * looper and the IntentServices' threads run, and background tasks get time to report.
     */
    void settle() {
        int quiet = 0;
        // Stops after five passes in a row with nothing to do, or after 20 s even if work keeps
        // coming. For example, a pass that starts one intent resets quiet to 0, so at least five
        // more passes of about 20 ms follow.
        for (long end = System.currentTimeMillis() + 20000; quiet < 5 && System.currentTimeMillis() < end; ) {
            boolean busy = false;
            Intent intent;
            // Also drains intents that services start while handling earlier ones.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            // Checked before idle(), so work that was already pending marks the pass busy.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Loops over a copy because this loop removes destroyed services from the map.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, which sits in its
                    // private mServiceLooper field.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
                // The two bound services are never destroyed here; any other service that called
                // stopSelf gets onDestroy and leaves the map.
                if (shadowOf(service).isStoppedBySelf() && !(service instanceof SoundboardService)
                        && !(service instanceof AudioCacheService)) {
                    service.onDestroy();
                    services.values().remove(service);
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            // The pause gives background threads, such as task workers, time to post their results
            // before the next pass.
            sleep(20);
        }
    }

    /** Settles until condition holds, for at most 20 s; true when it does. */
    boolean settleUntil(Callable<Boolean> condition) {
        try {
            // Each settle can itself take up to 20 s, so the whole call may last longer before it
            // gives up.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                settle();
                if (condition.call()) return true;
            }
            // One more check after the deadline, without settling, in case background work has met
            // the condition since the last check.
            return condition.call();
        } catch (Exception e) {
            // Any exception from the condition surfaces unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of dropping it; settle simply keeps looping.
            Thread.currentThread().interrupt();
        }
    }
}
