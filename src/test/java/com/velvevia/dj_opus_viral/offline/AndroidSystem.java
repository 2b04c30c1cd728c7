/*
 * Stands in for the system in Robolectric tests: the constructor clears static state, record
 * collects local broadcasts, service creates one controller-backed instance per class and
 * registers its binder for bindService, and deliver hands recorded start intents to those
 * instances. await ties these together by repeatedly delivering intents, idling the main looper so
 * posted broadcasts arrive, and polling a condition, which gives work on service threads time to
 * finish.
 */
package com.velvevia.dj_opus_viral.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, where startService is only recorded and bindService
 * connects nothing by itself: it delivers each recorded start intent to its service (one
 * instance per class, built with Robolectric) and hands a bound client the service's binder.
 */
final class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Starts like a new process: no broadcast receivers, cache maps, playlist or player are left
     * from an earlier test.
     */
    AndroidSystem() {
        // Dropping the LocalBroadcastManager instance discards receivers registered by earlier
        // tests, including those added by record.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1593586829_138ccaa2c9_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1593586827_d2da440117_PlaylistManager.setCurrentPlaylist(null);
        AudioService.player = null;
    }

    /** Writes a file (an app file when the path is relative) and returns it. */
    File write(String path, String text) throws IOException {
        // A relative path lands in the app's files directory, so write("job6", ...) creates the
        // file that a cache file name refers to; missing parent folders are created.
        File file = new File(path).isAbsolute() ? new File(path) : app.getFileStreamPath(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Records the local broadcasts with the given actions. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts sent with the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list fills as the main looper runs, so callers read it after await.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // The binder comes from a single onBind call, so every bind reaches this same
            // instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type),
                    controller.get().onBind(new Intent(app, type)));
        }
        return type.cast(controller.get());
    }

    /** Destroys the running instance of a service; the next use creates a new one. */
    void stop(Class<? extends Service> type) {
        services.remove(type).destroy();
    }

    /** Delivers every recorded start intent. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue; // Robolectric records a bindService intent as started too
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // Start ids count up 1, 2, 3 across every delivered intent.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers intents and runs the main looper until the condition holds (10 s at most). */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            // Advances the main looper by 20 ms of emulated time so that queued broadcasts and
            // posted results run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                // A short real sleep gives background service threads time to progress; the 10 s
                // limit is also real time.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
