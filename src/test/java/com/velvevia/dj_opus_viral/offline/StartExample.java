/*
 * Registers AudioCacheService with AndroidSystem before the activity exists, then builds the
 * activity and blocks on AndroidSystem.await until the track list holds child views. After that it
 * prints the title, followed by one indented line per row.
 */
package com.velvevia.dj_opus_viral.offline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: launches the player activity under Robolectric, lets the playlist appear
 * and prints what the screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        AndroidSystem system = new AndroidSystem();
        system.service(AudioCacheService.class);
        // setup() runs create, start and resume and makes the activity visible, so its views exist
        // for findViewById.
        Audioplayer_1593586829_138ccaa2c9 activity =
                Robolectric.buildActivity(Audioplayer_1593586829_138ccaa2c9.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.track_list);
        system.await(() -> grid.getChildCount() > 0);
        System.out.println(activity.getTitle());
        // getChildCount counts only laid-out rows, so tracks scrolled off screen are not printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.track_title);
            TextView description = grid.getChildAt(i).findViewById(R.id.track_description);
            System.out.println("  " + title.getText() + " - " + description.getText());
        }
    }
}
