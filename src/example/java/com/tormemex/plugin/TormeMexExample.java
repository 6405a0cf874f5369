package com.tormemex.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: loads the plugin as a Cordova app does, runs a few actions and prints what
 * each returns. Run it with: mvn -B test -Dtest=TormeMexExample
 */
@RunWith(RobolectricTestRunner.class)
public class TormeMexExample {
    @Test
    public void run() {
        CordovaHost host = new CordovaHost();
        // Each row holds an action name and the JSON argument array that cordova.exec would pass
        // with it.
        String[][] calls = {
            { "syncSettings", "[{\"priorityKeywords\":[\"urgent\"],\"notifSettings\":{\"sound\":\"default\"}}]" },
            { "ensureChannel", "[{\"channelId\":\"tormemex_messages\",\"vibrateCount\":2,\"highImportance\":true}]" },
            { "startListening", "[]" },
            { "checkPermission", "[]" },
            { "getDesktopSyncStatus", "[]" },
        };
        for (String[] call : calls) {
            System.out.println(call[0] + " " + call[1] + " -> " + host.call(call[0], call[1]).getMessage());
        }
        // Destroys the plugin manager, as happens when the app's WebView goes away.
        host.close();
    }
}
