package com.pritafen.android.icomiks;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;

import org.json.JSONObject;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import bookstore.BookstoreServer;

/**
 * Runs the app's tests under Robolectric with the bookstore replacement (stubs/bookstore) started once
 * per JVM on 127.0.0.1 and the app pointed at it through icomiks.site_url, before any app class loads.
 * It also does the host's parts that Robolectric leaves out: waiting for Volley's answers on the main
 * looper and finishing the DownloadManager's downloads.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /** Holds the JVM's one server; left out of the sandboxes, so the tests see the runner's server, not their own. */
    public static final class Shared {
        public static BookstoreServer server;
    }

    public static synchronized BookstoreServer server() {
        if (Shared.server == null) {
            try {
                Shared.server = BookstoreServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("icomiks.site_url", Shared.server.url());
        }
        return Shared.server;
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The server is shared by the test JVM and every sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("bookstore").doNotAcquireClass(Shared.class.getName()).build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // The test's request queue would go on sending into the next test's cookie store: stop it
        try {
            Class<?> app = bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass("com.pritafen.android.icomiks.AppController");
            Object queue = ReflectionHelpers.getField(app.getMethod("getInstance").invoke(null), "mRequestQueue");
            if (queue != null) queue.getClass().getMethod("stop").invoke(queue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    /** Runs the main looper until the condition holds, as Volley's answers arrive; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The DownloadManager's part: fetches each queued link from the bookstore replacement, writes it to
     * the request's destination, marks it successful and broadcasts the completion. Returns the count.
     */
    public static int completeDownloads(Context context) throws Exception {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        int done = 0;
        for (long id = 0; id < shadow.getRequestCount(); id++) {   // the shadow numbers them from 0
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            URI link = URI.create(request.getUri().toString());
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = new URL(server().url() + link.getRawPath() + "?" + link.getRawQuery()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /**
     * Puts a book on the shelf as a finished download leaves it: its records (and its series'), a 12x18 cover
     * and, for a free book, its archive from the replacement in the books folder (a paid one gets none).
     */
    public static BookInfoEntry shelve(Context context, String bookId, String seriesId, int issue) throws Exception {
        DatabaseHandler db = new DatabaseHandler(context);
        JSONObject detail = new JSONObject(fetch("/ajax/book_detail_info?book_id=" + bookId)).getJSONObject("detail");
        BookInfoEntry book = new BookInfoEntry();
        book.setBookID(bookId);
        book.updateBookInfo(detail);
        if (seriesId != null) {
            BookInfoEntry series = new BookInfoEntry();
            series.SetSeriesID(seriesId);
            series.SetSeriesTitle(book.getBookTitle());
            db.AddSeries(series);
        }
        String cover = "cover-" + bookId + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(Utility.GetCoverDirectory(context), cover))) {
            Bitmap.createBitmap(12, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        book.SetBookLocalCoverFilePath(cover);
        try {
            JSONObject link = new JSONObject(fetch("/ajax/book_download_link?book_id=" + bookId));
            String file = "b" + bookId + link.getString("link").substring(link.getString("link").lastIndexOf('/') + 1);
            try (InputStream in = new URL(server().url() + link.getString("link") + "?key=" + link.getString("download_key")).openStream()) {
                Files.copy(in, new File(Utility.GetFileDirectory(context), file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            book.SetBookLocalFilePath(file);
        } catch (java.io.IOException refused) {
            // a paid book's archive: none without buying it
        }
        book.SetParentSeriesID(seriesId);
        book.SetBookIssueNumber(issue);
        book.SetReaderMode(0);
        db.AddBook(book);
        return db.GetBookRecord(bookId);
    }

    private static String fetch(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(server().url() + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
