/*
 * Starts the podcast host, launches the launcher activity through AppHost with both services
 * created in advance, and waits for the list to hold three rows. It then checks the action bar
 * title and the rows, prints them as title, then one "title | date | total" line per row, and
 * draws the window into target/screen.png.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import podcasthost.PodcastHost;

/**
 * The app's start, as the launcher starts it, with the podcast host serving. Also the README's
 * start command: it saves the screen to target/screen.png and prints what the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private PodcastHost podcastHost;
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		podcastHost = PodcastHost.start();
	}

	@After
	public void tearDown() {
		// The host is closed before the server stops, so no screen or service is still working
		// against it.
		host.close();
		podcastHost.stop();
	}

	@Test
	public void theAppStartsOnTheFirstPodcastsEpisodes() throws Exception {
		// The services are created before launch so that the activity's bindService calls find
		// their binders.
		host = new AppHost(AudioCacheService.class, AudioService.class);
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Podcast_1580206522_110085d19a list = host.launch(launcher);
		RecyclerView recycler = list.findViewById(R.id.recycler);
		// The result of waitFor is not checked; a list that never fills fails at the asserts
		// below.
		host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3, 10000);
		// One more pass, so work posted after the adapter filled is done before the rows are read.
		host.run();

		assertEquals("Podcast 1", list.getSupportActionBar().getTitle());
		StringBuilder shown = new StringBuilder(list.getSupportActionBar().getTitle());
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			shown.append('\n').append(((TextView) row.findViewById(R.id.title_text)).getText())
					.append(" | ").append(((TextView) row.findViewById(R.id.date_text)).getText())
					.append(" | ").append(((TextView) row.findViewById(R.id.time_total)).getText());
		}
		System.out.println(shown);
		// Of the three rows, the first holds Episode 3.
		assertEquals("Episode 3", ((TextView) recycler.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals(3, recycler.getChildCount());

		// The decor view is drawn into a bitmap of its own size; NATIVE graphics mode makes the
		// drawing produce real pixels.
		View root = list.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
