package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Audio620388 as the launcher opens it, playing through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620388Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServices services;
    private ActivityController<Audio620388> controller;
    private Audio620388 screen;

    @Before
    public void setUp() {
        // Every track lasts 5 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        services = new TestServices(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio620388.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio620388.class, intent).setup();
        screen = controller.get();
        services.run();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        services.run();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void opensWithTheRowsOfItsArrays() {
        assertEquals("Audio 620388", screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio620388_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio620388_track_descriptions);
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        click(row(0));
        AudioService service = services.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Silence", service.getCurrentItem().title);
        View root = screen.getWindow().getDecorView();
        assertEquals("Silence", text(root, R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:05", text(root, R.id.time_total));
        assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.row_title)).getTypeface().getStyle());

        // The controls read the position each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000 && progress < 2500);
        assertEquals("0:02", text(root, R.id.time_current));
    }

    @Test
    public void playPauseStopPrevAndNext() {
        click(row(0));
        AudioService service = services.get(AudioService.class);
        View root = screen.getWindow().getDecorView();

        click(view(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        click(view(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Silence", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(view(R.id.next));
        assertEquals("Sample file", service.getCurrentItem().title);
        assertEquals("Sample file", text(root, R.id.track_title));

        click(view(R.id.prev));
        assertEquals("Silence", service.getCurrentItem().title);
        assertEquals("Silence", text(root, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(root, R.id.track_title));
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycle() {
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev781143.app1039984.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        ImageButton play = (ImageButton) view(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        for (int i = 0; i < modes.length; i++) {
            click(repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertSame(modes[i], services.get(AudioService.class).getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void rotationKeepsTheState() {
        click(row(0));
        click(view(R.id.indicator_shuffle));
        controller.recreate();
        screen = controller.get();
        services.run();

        View root = screen.getWindow().getDecorView();
        assertEquals("Silence", text(root, R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        assertSame(services.get(AudioService.class).getPlaylist().getItem(0), adapter.getItem(0));
        assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(), ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
    }
}
