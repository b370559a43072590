/*
 * Starts the app the way the launcher does. The package manager supplies the launch intent, its
 * component class is loaded by name and checked to be a MainActivity, and Robolectric runs that
 * activity through setup. The start test then prints what the web view with id 100 last loaded.
 */
package com.brarolin.go;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: starts the app from the launcher intent, as Android does, and prints the URL its web view loaded. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.brarolin.go");
    }

    static MainActivity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the launcher component is not a MainActivity,
        // so every test runs whatever class the manifest declares as launcher rather than a
        // hard-coded one.
        Class<? extends MainActivity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        WebView webView = launch(launcherIntent()).findViewById(100);
        // The shadow records the URL of the most recent load call; nothing is fetched over the
        // network.
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    }
}
