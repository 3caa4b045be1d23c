package com.torlelor.synthesizersoundboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: a bind reaches the real service's binder, a started
 * intent reaches the real service (one instance per class), and the player knows every sound.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    AppHost()
    {
        resetBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screen binds with START (bind only) and, after a disconnect, with its play intent
        bindable(AudioService.class, "com.example.synthesizersoundboard.audio.action.START", true);
        bindable(AudioService.class, "com.example.synthesizersoundboard.audio.action.PLAY", false);
        bindable(AudioCacheService.class, null, true);
    }

    private void bindable(Class<? extends Service> cls, String action, boolean bindOnly)
    {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
        if (bindOnly) {
            bindIntents.add(new Intent.FilterComparison(intent));
        }
    }

    // The broadcast manager outlives a test: drop it, so receivers of earlier tests hear nothing
    static void resetBroadcasts()
    {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    // Starts the activity the manifest's launcher intent names, as Android does
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException
    {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, launcher).setup();
        pump();
        return controller;
    }

    // Runs the main looper and hands every started intent to its service until none is left
    void pump()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lists bound intents among the started ones: those are not starts
        for (Intent intent, last = null; (intent = shadowOf(app).getNextStartedService()) != null; last = intent) {
            if (intent == last || bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // onHandleIntent runs on the service's worker thread: wait until it is idle
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Pumps until the condition holds (work on other threads, such as AsyncTasks, ends), 5 s at most
    void pumpUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            pump();
        }
    }
}
