package com.miletia.trumpetsound.trumpetmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of Android that Robolectric leaves out: it launches the app as the launcher
 * does and runs the services the app starts and binds, one instance per service class, until
 * nothing due is left. It never moves the clock; advance() does that for a run that wants it.
 */
public final class AppHost {
    /** Every data source plays this long: a stand-in for the phone's decoder. */
    public static final int TRACK_MILLIS = 30000;

    static AppHost current;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();
    private int nextStartId;

    public AppHost() {
        current = this;
        // Robolectric makes a new application for each test but keeps the app's classes loaded:
        // drop the process-wide state an earlier test's app left behind.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio453470_PlaylistManager.setLoadedPlaylist(null);
        // The phone's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
    }

    /** Launches the manifest's MAIN/LAUNCHER activity and runs the app until it settles. */
    @SuppressWarnings("unchecked")
    public Audio453470 start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>)
                    Class.forName(launch.getComponent().getClassName());
            controller = Robolectric.buildActivity(activityClass, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        run();
        return activity();
    }

    public Audio453470 activity() {
        return (Audio453470) controller.get();
    }

    /** Rotation: the activity is destroyed and made again with its saved state. */
    public Audio453470 recreate() {
        controller.recreate();
        run();
        return activity();
    }

    /** Leaving the app and coming back to it. */
    public Audio453470 leaveAndReturn() {
        controller.pause().stop();
        run();
        controller.restart().resume();
        run();
        return activity();
    }

    /**
     * Long-presses a row of the track list and returns the titles its context menu offers; with
     * a choice, picks that item; run() then lets the services act on it.
     */
    public List<String> rowMenu(int row, String choice) {
        RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        assertTrue(recycler.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            int index = titles.indexOf(choice);
            assertTrue(choice, index >= 0);
            shadowOf(items).performItemClick(index);
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            menu.dismiss();
        }
        return titles;
    }

    /** Taps a row of the track list, then lets the services act. */
    public void tap(int row) {
        ((RecyclerView) activity().findViewById(R.id.recycler)).getChildAt(row).performClick();
        run();
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = services.get(serviceClass);
        return service != null ? (T) service.get() : null;
    }

    /** Lets time pass, then runs what became due. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Runs started services, main-looper work and background work until nothing due is left. */
    public void run() {
        for (int round = 0; round < 10000; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Service service = instance(intent);
                int startId = ++nextStartId;
                lastStartIds.put(service.getClass(), startId);
                service.onStartCommand(intent, 0, startId);
                busy = true;
            }
            busy |= idleBackground();
            busy |= destroyStoppedServices();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app never settled");
    }

    private boolean idleBackground() {
        boolean busy = false;
        while (pendingTasks.get() > 0) {
            busy = true;
            Thread.yield();
        }
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                    && !shadowOf(looper).isIdle()) {
                shadowOf(looper).idle();
                busy = true;
            }
        }
        return busy;
    }

    private boolean destroyStoppedServices() {
        boolean destroyed = false;
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(serviceClass).get());
            int lastStartId = lastStartIds.getOrDefault(serviceClass, 0);
            boolean stopped = shadow.isStoppedBySelf() && (shadow.getStopSelfId() == lastStartId
                    || shadow.getStopSelfResultId() == lastStartId || shadow.getStopSelfId() == 0);
            if (stopped && !connections.containsValue(serviceClass)) {
                services.remove(serviceClass).destroy();
                destroyed = true;
            }
        }
        return destroyed;
    }

    private Service instance(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create();
                services.put(serviceClass, service);
                lastStartIds.remove(serviceClass);
            }
            return service.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    boolean bind(final Intent intent, final ServiceConnection connection) {
        Service service = instance(intent);
        final IBinder binder = service.onBind(intent);
        connections.put(connection, service.getClass());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connections.containsKey(connection)) {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    void unbind(ServiceConnection connection) {
        Class<?> serviceClass = connections.remove(connection);
        ServiceController<? extends Service> service = services.get(serviceClass);
        if (service != null && !connections.containsValue(serviceClass)) {
            service.get().onUnbind(new Intent(app, serviceClass));
            if (!lastStartIds.containsKey(serviceClass)) {
                services.remove(serviceClass).destroy();
            }
        }
    }

    /** The service's clients are told it is gone, as when its process dies; their binds stay. */
    public void disconnect(Class<?> serviceClass) {
        for (Map.Entry<ServiceConnection, Class<?>> bound : new ArrayList<>(connections.entrySet())) {
            if (bound.getValue() == serviceClass) {
                bound.getKey().onServiceDisconnected(new ComponentName(app, serviceClass));
            }
        }
    }

    public int bindings() {
        return connections.size();
    }

    /** Answers the app's binds with AppHost's own service instances. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return current.bind(intent, connection);
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            current.unbind(connection);
        }
    }

    /**
     * Managed dialogs as Android keeps them: prepared on every showDialog, dismissed by
     * removeDialog, saved and restored with the activity (Robolectric's own shortcut does none).
     */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(value = Activity.class, direct = true)
    interface ManagedDialogs {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
