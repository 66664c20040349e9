/*
 * Stands in for the framework pieces the tests need: record registers a LocalBroadcastManager
 * receiver per call and returns the live list it fills, idle drains the main looper so queued
 * broadcasts arrive, and runStartedServices runs started services synchronously. Receivers and
 * cache services are kept in static lists so stopAll can undo them after each test, because the
 * broadcast manager is a process-wide singleton.
 */
package com.lornevel.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: hands each started intent to its service and delivers the
 * local broadcasts, which Robolectric only records or queues.
 */
final class ServiceHost {
    /**
     * Every receiver that record registered, across calls, until stopAll runs.
     */
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Holds only services from createCacheService; those built in runStartedServices are not kept
     * here.
     */
    private static final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    private ServiceHost() {
    }

    /** LocalBroadcastManager outlives a test: its receivers and the services created go at the end of each. */
    static void stopAll() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        services.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    /** Records the local broadcasts of these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter rejects a broadcast carrying any category it lacks, so adding the default lets
        // intents tagged with it through; intents with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so the list only grows when idle is called.
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each intent started so far, and those they start in turn, runs through its service's onHandleIntent. */
    static void runStartedServices() throws Exception {
        idle();
        Intent intent;
        // Handling an intent may start more services; they join the same queue and run in later
        // iterations until it is empty. Each intent must name a component, or getComponent returns
        // null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod searches only the concrete class, so that class must itself
            // declare onHandleIntent(Intent); setAccessible is needed because the method is not
            // public.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
            idle();
        }
    }

    static AudioCacheService createCacheService() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        // Kept so stopAll destroys it at the end of the test.
        services.add(service);
        return service.get();
    }
}
