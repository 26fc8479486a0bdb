/*
 * The start: runs the app in Robolectric, its host here, as Android would, with the stand-in server
 * answering for the app's servers. It does the host's part only (the Firebase provider of the
 * manifest, the launcher intent, the device's Wi-Fi, language and location permission, the boot
 * broadcast, a location fix) and prints what the app did. Run by `mvn -q test-compile exec:exec@start`.
 */
package com.telromex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telromex.telromex.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // the device speaks the language of the machine it starts on
        System.setProperty("start.language", Locale.getDefault().getLanguage());
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("+" + System.getProperty("start.language", "en"));
        writeSamples(Host.serve().toPath());
        Host.joinWifi(app);
        Host.enableLocation(app);

        Host.createProviders();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Host.launcherIntent(app)).setup();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.binding.webView);
        System.out.println("web view loaded " + web.getLastLoadedUrl());
        System.out.println("  with headers " + web.getLastAdditionalHttpHeaders());
        // Robolectric's main looper runs posted work only when it is idled, unlike Android's,
        // whose main thread runs it by itself. So this wait idles the looper every 100 ms, for at
        // most 10 s, until linksInternal grows past its one entry.
        for (int i = 0; i < 100 && activity.getLinksInternal().size() == 1; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("linksInternal " + activity.getLinksInternal());

        // On Android only the system may send ACTION_BOOT_COMPLETED, once after the device boots.
        // Here the app's own context sends it, after the activity is already running.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        printNotifications(app, "after boot and 5 s");

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8570);
        fix.setLongitude(2.3525);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications(app, "after a location fix at 48.8570, 2.3525");

        controller.pause().stop().destroy();
    }

    private static void printNotifications(Application app, String when) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("notification " + when + ": \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" opens "
                    + open.getComponent().getShortClassName() + " on " + open.getStringExtra("urlpush"));
        }
    }

    /** What the stand-in server answers: the shop's links, a push list and a location list. */
    private static void writeSamples(Path www) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        long now = System.currentTimeMillis();
        String opened = format.format(new Date(now - 3600_000L));
        String closes = format.format(new Date(now + 86400_000L));
        String later = format.format(new Date(now + 3600_000L));
        write(www.resolve("www.shop.example/api/app/links"), "[\"https://ios.shop.example\"]");
        write(www.resolve("mobi.push-host.example/geoloc/getPush.php"),
                "soldes;fr/soldes;Les soldes commencent;" + opened + ";" + closes + ";0;0;0<br>"
                + "noel;fr/noel;Joyeux Noel;" + later + ";" + closes + ";0;0;0");
        Path image = www.resolve("mobi.push-host.example/style/mobile/push.png");
        Files.createDirectories(image.getParent());
        Files.copy(Paths.get("src/main/res/drawable/logo.png"), image,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        write(www.resolve("www.geoalert.example/geoloc/getLocation.php"),
                "paris;48.8566;2.3522;500;1;0;fr/paris;Votre magasin de Paris est tout proche;"
                + opened + ";" + closes + "<br>"
                + "lyon;45.7640;4.8357;500;1;0;fr/lyon;Votre magasin de Lyon est tout proche;"
                + opened + ";" + closes);
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
