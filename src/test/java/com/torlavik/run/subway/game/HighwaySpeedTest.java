/*
 * Plays the game end to end through HighwaySpeed as a user would, with taps at screen fractions,
 * tilts, back keys and lifecycle calls from GameTestBase. It then checks what the next frame drew,
 * GameView's state fields, the activities started and the stored table. The same fraction names
 * different buttons on different screens: 0.4, 0.15 is Play on the menu and the motorcycle on the
 * vehicle screen. The ad tests drive ShowAd and the banner through their listeners, whose loaded
 * answer arrives only when the main looper idles.
 */
package com.torlavik.run.subway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** One test a job of the game, from HighwaySpeed on. */
public class HighwaySpeedTest extends GameTestBase {

	@Test
	public void startShowsTheMainMenu() throws Exception {
		// The layout is the content view's first child and holds the game view, and the wake lock
		// is held while the game runs.
		assertSame(activity.layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertSame(activity.layout, game.getParent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		frame();
		assertEquals(activity.getString(R.string.app_name), texts.get(0));
		assertTrue(bitmaps.contains(game.menuStreetImage));
		assertTrue(bitmaps.containsAll(List.of(game.playButton, game.highscoresButton,
				game.optionsButton, game.exitButton, game.musicOnButton, game.soundOnButton)));
		// The menu frame is saved as a PNG so it can be looked at after the run.
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A build whose banner unit id is empty. */
	public static class NoBannerUnitId extends HighwaySpeed {
		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.BannerAd_unit_id ? "" : super.getString(id);
				}
			};
		}
	}

	@Test
	public void withoutABannerUnitIdTheGameStartsWithNoBanner() {
		// With an empty id no banner is created, yet the game view still joins the layout.
		HighwaySpeed noBanner = Robolectric.buildActivity(NoBannerUnitId.class).setup().get();
		assertNull(noBanner.adView);
		assertSame(noBanner.layout, noBanner.gameView.getParent());
		assertSame(noBanner.layout, ((ViewGroup) noBanner.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void pressingPlayOnTheMenuDrawsItLarger() {
		// A press on Play draws its larger image; lifting far from it brings the normal image
		// back.
		touch(MotionEvent.ACTION_DOWN, WIDTH * 0.4f, HEIGHT * 0.15f);
		frame();
		assertTrue(bitmaps.contains(game.playButtonHover));
		assertFalse(bitmaps.contains(game.playButton));
		touch(MotionEvent.ACTION_UP, 10, HEIGHT - 10);
		frame();
		assertTrue(bitmaps.contains(game.playButton));
	}

	@Test
	public void bannerJoinsTheLayoutOnceAtTheBottomLeft() {
		// The banner joins only after the looper idles; a second load and idle leave two children,
		// the game view and one banner.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.layout, activity.adView.getParent());
		int[] rules = ((RelativeLayout.LayoutParams) activity.adView.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
		activity.adView.loadAd(new AdRequest.Builder().build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.layout.getChildCount());
	}

	@Test
	public void eachVehicleButtonStartsARunWithThatVehicle() {
		// Play opens the vehicle screen, which shows MENU.
		tapAt(0.4f, 0.15f);
		frame();
		assertTrue(texts.contains("MENU"));
		float[][] buttons = { { 0.4f, 0.15f }, { 0.6f, 0.4f }, { 0.35f, 0.65f }, { 0.8f, 0.85f } };
		int[] vehicles = { R.drawable.motorcycle, R.drawable.car, R.drawable.bus, R.drawable.truck };
		for (int i = 0; i < 4; i++) {
			tapAt(buttons[i][0], buttons[i][1]);
			frame();
			assertTrue(texts.contains(activity.getString(R.string.instructions_continue)));
			assertTrue(texts.contains("0"));
			assertTrue(drew(vehicles[i]));
			// Back from each run returns to the vehicle screen for the next pick.
			game.handleBack();
		}
	}

	@Test
	public void aRunScrollsSpawnsSteersBoostsAndScores() {
		pickVehicle(0.4f, 0.15f);
		// The tap dismisses the instructions, the next update shows 3, and three seconds later the
		// countdown is over.
		tap(WIDTH / 2, HEIGHT / 2);
		game.updateGame();
		frame();
		assertTrue(texts.contains("3"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		game.updateGame();
		float road = game.roadY[0];
		game.updateGame();
		float step = game.roadY[0] - road;
		assertTrue(step > 0);
		// Nothing spawns before distance 29; the following update adds the first obstacle.
		while (game.distance < 29) {
			game.updateGame();
		}
		assertTrue(game.obstacleX.isEmpty());
		game.updateGame();
		assertEquals(1, game.obstacleX.size());

		float x = game.playerX;
		// A positive sideways tilt moves the vehicle left; tilt(0) levels it again for the later
		// steps.
		tilt(3);
		game.updateGame();
		assertTrue(game.playerX < x);
		tilt(0);

		float y = game.playerY;
		// Holding the lower-right corner boosts: the road moves further than a normal step, and
		// over ten updates the vehicle rises.
		touch(MotionEvent.ACTION_DOWN, WIDTH * 0.88f, HEIGHT * 0.88f);
		road = game.roadY[0];
		game.updateGame();
		assertTrue(game.roadY[0] - road > step);
		for (int i = 0; i < 10; i++) {
			game.updateGame();
		}
		assertTrue(game.playerY < y);
		touch(MotionEvent.ACTION_UP, WIDTH * 0.88f, HEIGHT * 0.88f);

		// An obstacle moved past the bottom is passed, which scores 8.
		game.spawnObstacle(game.car3Lane4);
		game.obstacleY.set(game.obstacleY.size() - 1, HEIGHT + 90);
		game.updateGame();
		assertEquals(8, game.score);

		float speed = game.scrollSpeed;
		tilt(6);
		game.updateGame();
		assertTrue(game.scrollSpeed < speed);
	}

	@Test
	public void aStarAddsTenAndAStoneEndsTheRun() {
		// The vehicle screen's player is kept so the test can check that it stops too.
		tapAt(0.4f, 0.15f);
		MediaPlayer vehicleScreenMusic = game.music;
		tapAt(0.4f, 0.15f);
		startCountdownAndWait();
		placeOnVehicle(game.starLane1);
		game.updateGame();
		assertEquals(10, game.score);
		assertEquals(game.statePlaying, game.gameState);
		placeOnVehicle(game.stone2Lane0);
		game.updateGame();
		frame();
		assertTrue(texts.contains(activity.getString(R.string.game_over)));
		assertFalse(game.music.isPlaying());
		assertFalse(vehicleScreenMusic.isPlaying());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowAd.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theFullScreenAdShowsOnceLoadedAndEveryAnswerClosesIt() {
		ShowAd showAd = Robolectric.buildActivity(ShowAd.class).create().get();
		boolean[] shown = { false };
		// The recorder replaces the field before the looper idles, so the show call that
		// ShowAdListener makes on the loaded answer reaches it.
		showAd.interstitial = new InterstitialAd(showAd) {
			@Override
			public void a() {
				shown[0] = true;
			}
		};
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown[0]);
		assertTrue(showAd.isFinishing());
		// A failure and each of a, b and c also close a fresh ShowAd.
		for (Consumer<AdListener> answer : List.<Consumer<AdListener>>of(listener -> listener.onAdFailedToLoad(3),
				AdListener::a, AdListener::b, AdListener::c)) {
			ShowAd other = Robolectric.buildActivity(ShowAd.class).create().get();
			answer.accept(new ShowAdListener(other));
			assertTrue(other.isFinishing());
		}
	}

	@Test
	public void aHighscoreIsEnteredAtItsRank() {
		// Four stored ranks and a run worth 10 from the star, which ranks fifth; the tap after
		// game over starts the entry screen and resets the score.
		storeTable(50, 40, 30, 20);
		startRace();
		crashAfterAStar();
		tap(WIDTH / 2, HEIGHT / 2);
		Intent entry = shadowOf(activity).getNextStartedActivity();
		assertEquals(10, entry.getIntExtra("score", 0));
		assertEquals(0, game.score);
		frame();
		assertEquals(activity.getString(R.string.app_name), texts.get(0));
		EnterHiscore enterHiscore = Robolectric.buildActivity(EnterHiscore.class, entry).setup().get();
		enterHiscore.nameBox.setText("Ann");
		enterHiscore.findViewById(R.id.save).performClick();
		assertTrue(enterHiscore.isFinishing());
		SharedPreferences table = PreferenceManager.getDefaultSharedPreferences(activity);
		// Saving leaves 20 at index 3 and writes the new entry at index 4.
		assertEquals(20, table.getInt("score3", 0));
		assertEquals(10, table.getInt("score4", 0));
		assertEquals("Ann", table.getString("name4", null));
	}

	@Test
	public void theHighscoresShowTheTableInRankOrder() {
		storeTable(300, 200);
		tapAt(0.6f, 0.4f);
		frame();
		// From the third text on, each rank draws its name, then its score; the third rank is
		// empty and shows "---" and 0.
		assertEquals(List.of("n300", "300", "n200", "200", "---", "0"), texts.subList(2, 8));
		tapAt(0.8f, 0.85f);
		frame();
		assertEquals(activity.getString(R.string.app_name), texts.get(0));
	}

	@Test
	public void calibratingMakesTheHeldTiltTheRest() {
		// The tilt of 4 is held through calibration and the race, and with no new sensor event the
		// vehicle stays where it is.
		tilt(4);
		tapAt(0.35f, 0.65f);
		frame();
		assertTrue(texts.contains(activity.getString(R.string.calibrate_instructions)));
		tapAt(0.5f, 0.5f);
		tapAt(0.8f, 0.85f);
		startRace();
		float x = game.playerX;
		game.updateGame();
		assertEquals(x, game.playerX, 0);
	}

	@Test
	public void pauseStopsTheRaceAndTheLoop() {
		startRace();
		// The pause button sits near the top; while paused an update leaves the road still, and a
		// centre tap resumes.
		tap(WIDTH * 0.74f, 23);
		float[] road = game.roadY.clone();
		game.updateGame();
		assertEquals(road[0], game.roadY[0], 0);
		frame();
		assertTrue(texts.contains(activity.getString(R.string.Pause)));
		tap(WIDTH / 2, HEIGHT / 2);
		game.updateGame();
		assertTrue(game.roadY[0] != road[0]);

		// A lifecycle pause stops the loop and releases the wake lock; resume restarts the loop
		// and takes the lock again.
		controller.pause();
		assertTrue(game.paused);
		assertFalse(game.running);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(game.running);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Five seconds pass during a lifecycle pause in the countdown; after resume the game is
		// not paused and two updates bring distance to only 1.
		game.handleBack();
		tapAt(0.4f, 0.15f);
		tap(WIDTH / 2, HEIGHT / 2);
		controller.pause();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		controller.resume();
		assertFalse(game.paused);
		game.updateGame();
		game.updateGame();
		assertEquals(1, game.distance);
	}

	@Test
	public void theLoopSkipsAFrameWhoseSurfaceWentAwayBeforeTheLock() {
		Surface valid = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};
		// The holder gives a valid surface but clears running and returns null from every other
		// call, such as lockCanvas, so run must cope with a null canvas and then stop.
		game.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("getSurface")) {
						return valid;
					}
					game.running = false; // lockCanvas finds the surface gone and gives no canvas
					return null;
				});
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		game.running = true;
		game.run();
		assertFalse(game.running);
	}

	@Test
	public void theTogglesSilenceMusicAndSound() {
		// The music toggle switches off on the press; the lift far away presses nothing, and the
		// race music then stays silent.
		touch(MotionEvent.ACTION_DOWN, WIDTH * 0.95f, 26);
		touch(MotionEvent.ACTION_UP, 10, HEIGHT - 10);
		frame();
		assertTrue(bitmaps.contains(game.musicOffButton));
		startRace();
		assertFalse(game.music.isPlaying());

		shadowOf(game.soundPool).clearPlayed();
		// handleBack beeps while sound is on; a press alone on the sound toggle turns it off, and
		// the next back is silent.
		game.handleBack();
		assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.beep));
		touch(MotionEvent.ACTION_DOWN, WIDTH * 0.86f, 26);
		shadowOf(game.soundPool).clearPlayed();
		game.handleBack();
		assertFalse(shadowOf(game.soundPool).wasResourcePlayed(R.raw.beep));
	}

	@Test
	public void backGoesOneScreenUp() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back during a run returns false and goes to the vehicle screen with its music stopped;
		// back from the vehicle, options and highscore screens each reaches the menu.
		startRace();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		frame();
		assertTrue(texts.contains("MENU"));
		assertFalse(game.music.isPlaying());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(game.stateNone, game.gameState);
		tapAt(0.35f, 0.65f);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(game.stateNone, game.gameState);
		tapAt(0.6f, 0.4f);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(game.stateNone, game.gameState);

		startRace();
		crashAfterAStar();
		// With no stored table the 10 beats the empty ranks, so back on game over starts the entry
		// screen and returns to the menu.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(EnterHiscore.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(game.stateNone, game.gameState);
	}
}
