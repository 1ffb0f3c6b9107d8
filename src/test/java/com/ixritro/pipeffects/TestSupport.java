package com.ixritro.pipeffects;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import makerserver.MakerServer;

final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the maker's server stand-in with the given tab-separated apps, and the sample icons
     * beside them, and points the app's URLs at it.
     */
    static MakerServer serve(String apps) throws Exception {
        Path folder = Files.createTempDirectory("server");
        Files.write(folder.resolve("apps.tsv"), apps.getBytes("UTF-8"));
        // The server looks for icons/ beside apps.tsv, and this path is relative, so tests must
        // run from the project root.
        Files.createSymbolicLink(folder.resolve("icons"), Paths.get("stubs/server/icons").toAbsolutePath());
        // Port 0 lets the system pick a free port.
        MakerServer server = new MakerServer(0, folder.resolve("apps.tsv"));
        // All plain-http URLs of the app now reach this server; these properties are never
        // cleared.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** FileProvider keeps each authority's roots for good; each test has its own external storage. */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper while background threads (AsyncTask, Glide, the server) catch up. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds, before timing out.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
