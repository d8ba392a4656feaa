package com.prinemex.youssou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper that does the system's part which Robolectric leaves out. Robolectric only records the
 * intents that the app starts services with, and bindService connects only to a binder registered
 * beforehand. This runs each recorded intent in its service as Android would: one instance per
 * service class, created on its first start, destroyed once it has stopped itself (with no id, or
 * with the id of its latest start) and nobody binds it. It registers the binders of bound services
 * and reports a connected network.
 */
public final class AndroidSystem {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int nextStartId = 1;

    public AndroidSystem() {
        setNetworkConnected(true);
    }

    public void setNetworkConnected(boolean connected) {
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Creates the service if it is not running and lets bindService connect to its binder. */
    public <T extends Service> T bind(Class<T> serviceClass) {
        Intent intent = new Intent(application, serviceClass);
        T service = controller(serviceClass, intent).get();
        bound.add(serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, serviceClass), service.onBind(intent));
        return service;
    }

    /** Hands the intent to its service: created once, then onStartCommand. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T start(Intent intent) {
        Class<T> serviceClass;
        try {
            serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        ServiceController<T> controller = controller(serviceClass, intent);
        int startId = nextStartId++;
        lastStartIds.put(serviceClass, startId);
        controller.withIntent(intent).startCommand(0, startId);
        T service = controller.get();
        destroyStopped();
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    /** Destroys the service; the next start creates a new one, at once if it is bound. */
    public void restart(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
        if (bound.contains(serviceClass)) {
            bind(serviceClass);
        }
    }

    /** Runs the started services and the main looper until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runPending();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            sleep(10);
        }
    }

    /** Runs until nothing is left to start, the main looper and the services' workers are idle. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        while (quietRounds < 3) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle");
            }
            quietRounds = (runPending() || !workersIdle()) ? 0 : quietRounds + 1;
            sleep(10);
        }
    }

    private boolean runPending() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            start(intent);
            ran = true;
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            ran = true;
        }
        destroyStopped();
        return ran;
    }

    private boolean workersIdle() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                if (looper != null && !shadowOf(looper).isIdle()) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    private void destroyStopped() {
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(serviceClass).get());
            if (!shadow.isStoppedBySelf()) {
                continue;
            }
            if (shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0) {
                // A worker thread may be between setting the flag and the id of stopSelf(int).
                sleep(5);
            }
            int lastStartId = lastStartIds.getOrDefault(serviceClass, 0);
            boolean stopped = (shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0)
                    || shadow.getStopSelfId() == lastStartId || shadow.getStopSelfResultId() == lastStartId;
            if (stopped && !bound.contains(serviceClass)) {
                services.remove(serviceClass).destroy();
            } else {
                // Forgets an earlier stop, so that a later stopSelf() without an id is seen.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
