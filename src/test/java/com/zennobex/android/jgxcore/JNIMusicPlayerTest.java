/*
 * Tests JNIMusicPlayer on Robolectric's MediaPlayer shadow. setUp saves a 100-byte cache entry for
 * URL, collects every created player in players, and gives each source a 1000 ms length. The file
 * descriptor transform turns the source into "at <offset>", so a test can see where in the cache
 * file the player was opened.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.MediaPlayer;
import com.zennobex.android.IGAPlatform.JSMainActivity;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JNIMusicPlayerTest {
	private static final String URL = "http://h.example/snd/bgm.mp3";
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<JSMainActivity> c;
	private JNIMusicPlayer m;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(mp));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		c = Robolectric.buildActivity(JSMainActivity.class).setup();
		JNIApp.sharedInstance().mFileLoader.saveDataAsCache(new byte[100], URL);
		m = JNIApp.sharedInstance().mMusicPlayer;
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	private static void play(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void playsCachedMusicOnceWithVolumeAndPause() {
		assertEquals(0, m.play(URL, 0));
		ShadowMediaPlayer p = shadowOf(players.get(0));
		assertEquals(STARTED, p.getState());
		// For this 28-character URL the expected offset is 2 + 28 + 2 + 3 + 8 + 8 + 4 = 55.
		assertEquals(DataSource.toDataSource("at " + (2 + URL.length() + 2 + 3 + 8 + 8 + 4)), p.getDataSource());
		assertEquals(1f, p.getLeftVolume(), 0);
		// Volume 128 maps to 0.5 on the player.
		m.setVolume(128);
		assertEquals(0.5f, p.getRightVolume(), 0);
		m.pause();
		assertEquals(PAUSED, p.getState());
		m.resume();
		play(1000);
		assertEquals(END, p.getState());
		m.checkDone();
	}

	@Test
	public void loopCountsLifecycleAndSources() {
		// A count of 1 plays the 1000 ms clip twice: still started after one second, ended after
		// two. The -1 below loops without end.
		assertEquals(0, m.play(URL, 1));
		play(1000);
		assertEquals(STARTED, shadowOf(players.get(0)).getState());
		play(1000);
		assertEquals(END, shadowOf(players.get(0)).getState());
		JNIApp.sharedInstance().mFileLoader.mDKTPath = "http://h.example/";
		assertEquals(0, m.play("dkt://snd/bgm.mp3", -1));
		ShadowMediaPlayer p = shadowOf(players.get(1));
		play(5000);
		assertTrue(players.get(1).isLooping() && p.getState() == STARTED);
		m.setVolume(64);
		// While paused the volume stays 0 whatever setVolume gets, and resume applies the last
		// value set, 128.
		c.pause();
		assertEquals(0f, p.getLeftVolume(), 0);
		m.setVolume(128);
		assertEquals(0f, p.getLeftVolume(), 0);
		c.resume();
		assertEquals(0.5f, p.getLeftVolume(), 0);
		assertTrue(players.get(1).isLooping());
		m.stop();
		assertEquals(END, p.getState());
		assertEquals(0, m.play("http://h.example/snd/none.mp3", 0));
		assertEquals(1, m.play("res://snd/none.mp3?v=1", 0));
		JNIApp.sharedInstance().mFileLoader.mDKTPath = null;
		assertEquals(1, m.play("dkt://snd/bgm.mp3", 0));
		assertEquals(2, players.size());
	}
}
