package com.torlavik.run.subway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class HighwaySpeedTest extends GameTestBase {

	@Test
	public void startShowsTheMainMenu() throws Exception {
		assertSame(activity.layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertSame(activity.layout, game.getParent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		frame();
		assertEquals(activity.getString(R.string.app_name), texts.get(0));
		assertTrue(bitmaps.contains(game.menuStreetImage));
		assertTrue(bitmaps.containsAll(java.util.List.of(game.playButton, game.highscoresButton,
				game.optionsButton, game.exitButton, game.musicOnButton, game.soundOnButton)));
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
