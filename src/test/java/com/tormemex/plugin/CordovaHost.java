package com.tormemex.plugin;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/**
 * The host's part, as a Cordova app does it: an activity, Cordova's own CordovaInterfaceImpl and
 * PluginManager with the plugin's entry. Only the app's WebView is a double, which records the
 * results sent to JS and the scripts evaluated in it.
 */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final PluginManager pluginManager;
    public final List<String> evaluatedJs = new CopyOnWriteArrayList<>();
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    /**
     * Only exec increments this, so ids are unique per host: TormeMexPlugin1, TormeMexPlugin2, and
     * so on.
     */
    private int nextCallbackId = 0;

    public CordovaHost() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity);
        // The engine is built first because the WebView double returns it from getEngine.
        final CordovaWebViewEngine engine = recorder(CordovaWebViewEngine.class, null);
        CordovaWebView webView = recorder(CordovaWebView.class, engine);
        pluginManager = new PluginManager(webView, cordova, Collections.singletonList(
                new PluginEntry("TormeMexPlugin", "com.tormemex.plugin.TormeMexPlugin", false)));
        cordova.onCordovaInit(pluginManager);
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type, final Object engine) {
        // One handler serves both interfaces and dispatches on the method name alone.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "sendPluginResult":
                    // args[0] is the result and args[1] the callback id. Results may come from
                    // plugin threads, which is why the collections are concurrent.
                    results.computeIfAbsent((String) args[1], k -> new CopyOnWriteArrayList<>()).add((PluginResult) args[0]);
                    return null;
                case "evaluateJavascript":
                    evaluatedJs.add((String) args[0]);
                    return null;
                case "getEngine":
                    return engine;
                case "getContext":
                    return activity;
                // Identity equality and hashing, so the proxies work as map keys.
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    Class<?> r = method.getReturnType();
                    // Other methods return false, 0 or null. Returning null for a primitive return
                    // type would make the proxy throw.
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
            }
        });
    }

    /** cordova.exec(ok, err, "TormeMexPlugin", action, args): returns the callback id. */
    public String exec(String action, String argsJson) {
        String callbackId = "TormeMexPlugin" + (++nextCallbackId);
        pluginManager.exec("TormeMexPlugin", action, callbackId, argsJson);
        return callbackId;
    }

    /** Every result sent so far to that callback, waiting up to 10 s for the first. */
    public List<PluginResult> results(String callbackId) {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms because actions may answer on another thread. It returns as soon as
        // the first result arrives.
        while (!results.containsKey(callbackId) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A copy, so the caller's list does not change as more results arrive.
        return new ArrayList<>(results.getOrDefault(callbackId, Collections.emptyList()));
    }

    /** Runs an action and returns its (first) result. */
    public PluginResult call(String action, String argsJson) {
        List<PluginResult> sent = results(exec(action, argsJson));
        // Nothing arrived within 10 s.
        if (sent.isEmpty()) throw new AssertionError("Tidak ada hasil untuk " + action);
        return sent.get(0);
    }

    public static boolean isOk(PluginResult result) {
        // getStatus returns an int, so it is compared with the ordinal.
        return result.getStatus() == PluginResult.Status.OK.ordinal();
    }

    /** The WebView goes away, as when the app closes. */
    public void close() {
        pluginManager.onDestroy();
    }
}
