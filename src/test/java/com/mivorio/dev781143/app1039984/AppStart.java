/*
 * Renders the launcher and every screen its list opens, under Robolectric with native graphics,
 * into target/screens. A local HTTP server serves a two-episode podcast feed. LocalManager maps
 * the feed's address to that server, and TestServices runs LocalManager in place of the playlist
 * manager. Each launcher row is clicked, and the activity it starts is built from that same
 * intent. The test waits until the screen's RecyclerView has rows, then saves it. save draws the
 * decor view into a PNG and falls back to a text dump of the view tree when drawing throws.
 */
package com.mivorio.dev781143.app1039984;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The README's start command (not part of `mvn test`): starts the app under Robolectric, opens the
 * launcher and each screen from it, and saves what each shows in target/screens as a PNG, or as
 * the view tree in text where it cannot draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File dir = new File("target/screens");

    @Test
    public void start() throws IOException, ClassNotFoundException {
        dir.mkdirs();
        TestServices services = new TestServices(RuntimeEnvironment.getApplication());
        // Audio620388's podcast feed is read from 127.0.0.1, not from its arrays' example.com.
        LocalHttpServer server = new LocalHttpServer();
        server.serve("/feed.xml", "application/rss+xml", 200, Audio620388Test.feed(server, "Episode 1", "Episode 2"));
        // LocalManager rewrites its arrays' entries through urls, so the feed's address reads from
        // the local server.
        Audio620388Test.LocalManager.urls.put("http://www.example.com/podcast/feed.xml", server.url("/feed.xml"));
        services.replace(Audio620388_PlaylistManager.class, Audio620388Test.LocalManager.class);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        save(launcher, "LauncherActivity");
        ListView list = ((LauncherActivity) launcher).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // Each click is expected to start an activity; its class is loaded by name so the same
            // intent can build it.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // An expandable list arrives from its manager's worker thread.
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // Started services are run on every check, because the list is expanded by a service
            // and stays empty until that service handles its intent.
            BroadcastLog.waitFor(() -> {
                services.run();
                return rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
            });
            save(activity, screen.getSimpleName());
            // Each screen is finished before the next row is clicked.
            activity.finish();
        }
        server.close();
    }

    private void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw IllegalArgumentException, which the catch below handles.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println(name + ": " + png);
        } catch (RuntimeException | LinkageError e) {
            // The partly written PNG is removed so only the text dump remains for this screen.
            png.delete();
            File text = new File(dir, name + ".txt");
            try (PrintWriter out = new PrintWriter(text, "UTF-8")) {
                // The dump is written in UTF-8 so that TextView text outside ASCII survives.
                dump(root, "", out);
            }
            System.out.println(name + ": " + text + " (cannot draw: " + e + ")");
        }
    }

    private static void dump(View view, String indent, PrintWriter out) {
        // The id is shown only when the view has one.
        String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A line reads like `  TextView #row_title "Silence" (hidden)`: two spaces of indent per
        // level, then the class, id, text and visibility.
        out.println(indent + view.getClass().getSimpleName() + id + text + (view.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
