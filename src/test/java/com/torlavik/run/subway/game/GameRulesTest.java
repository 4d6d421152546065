/*
 * Checks single game rules by calling GameView, EnterHiscore and ParticleField directly rather
 * than through taps: ranking in the ten-place table, when waves spawn, where obstacles land, the
 * road bounds, hit tests, particle timing and the game-over path. Each test starts from the menu
 * that GameTestBase opens. Table tests first write preferences with storeTable, which names each
 * entry "n" plus its score, so a name assertion shows which entry moved.
 */
package com.torlavik.run.subway.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules that the jobs rest on, through the game's own methods. */
public class GameRulesTest extends GameTestBase {

	/**
	 * Ten scores fill every rank, so each new score that is placed pushes the 10 out.
	 */
	static final int[] TABLE = { 100, 90, 80, 70, 60, 50, 40, 30, 20, 10 };

	@Test
	public void aScoreTakesItsRankInTheHighscoreTable() {
		storeTable(TABLE);
		EnterHiscore entry = Robolectric.buildActivity(EnterHiscore.class).setup().get();
		entry.addScore(150, "top");
		assertArrayEquals(new int[] { 150, 100, 90, 80, 70, 60, 50, 40, 30, 20 }, entry.scores);
		assertEquals("top", entry.names[0]);
		assertEquals("n20", entry.names[9]);

		// addScore reads the table back from preferences, so the table is rewritten to reset the
		// same entry for each case.
		storeTable(TABLE);
		// A tie goes below the equal score: n90 keeps rank 1 and the new 90 takes rank 2.
		entry.addScore(90, "tie");
		assertArrayEquals(new int[] { 100, 90, 90, 80, 70, 60, 50, 40, 30, 20 }, entry.scores);
		assertEquals("n90", entry.names[1]);
		assertEquals("tie", entry.names[2]);

		storeTable(TABLE);
		// 15 beats only the 10, so it takes the last rank.
		entry.addScore(15, "last");
		assertArrayEquals(new int[] { 100, 90, 80, 70, 60, 50, 40, 30, 20, 15 }, entry.scores);
		assertEquals("last", entry.names[9]);
	}

	@Test
	public void aScoreNotAboveTheTenthIsNotStoredYetTheTableIsSavedAndTheScreenCloses() {
		// Only three ranks are stored, so the other seven read back as score 0 and name "---".
		storeTable(30, 20, 10);
		EnterHiscore entry = Robolectric.buildActivity(EnterHiscore.class).setup().get();
		// 0 only equals the empty ranks, so it is not placed, yet the whole table is still written
		// back and the screen finishes.
		entry.addScore(0, "none");
		assertArrayEquals(new int[] { 30, 20, 10, 0, 0, 0, 0, 0, 0, 0 }, entry.scores);
		assertEquals("---", entry.names[3]);
		SharedPreferences table = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("---", table.getString("name9", null));
		assertTrue(entry.isFinishing());
	}

	@Test
	public void wavesSpawnOnlyInsideTheirRangeOnTheirBeat() {
		int[] stones = { game.stone2Lane0, game.stone3Lane0 };
		// Each row holds distance, from, until and the expected obstacle count: from is inclusive
		// (30 spawns), until is exclusive (60 does not), and with until -1 a distance of 9000
		// still spawns while 9001, off the beat, does not.
		int[][] distanceFromUntilSpawns = { { 30, 30, 60, 1 }, { 60, 30, 60, 0 }, { 0, 30, 60, 0 },
				{ 9000, 30, -1, 1 }, { 9001, 30, -1, 0 } };
		for (int[] wave : distanceFromUntilSpawns) {
			// Clearing the lists makes the size count this wave only.
			game.obstacleX.clear();
			game.obstacleY.clear();
			game.obstacleType.clear();
			game.distance = wave[0];
			game.spawnWave(wave[1], wave[2], stones, 70, 8);
			assertEquals(Arrays.toString(wave), wave[3], game.obstacleX.size());
		}
		// Twenty waves on a 30 beat from distance 0 with no end; with two stone types, neighbours
		// that always differ means the types alternate.
		for (int i = 0; i < 20; i++) {
			game.distance = 30 * i;
			game.spawnWave(0, -1, stones, 70, 8);
		}
		for (int i = 1; i < game.obstacleType.size(); i++) {
			assertNotEquals(game.obstacleType.get(i - 1), game.obstacleType.get(i));
		}
	}

	@Test
	public void eachObstacleLandsInItsLaneAboveTheScreen() {
		// Left edges of the six lanes; an obstacle must land within one twelfth of the screen (40
		// px at 480) of its lane's edge, e.g. lane 2 spans 160 to 199.
		int[] bands = { 0, WIDTH / 6, WIDTH / 3, WIDTH / 2, WIDTH * 2 / 3, WIDTH * 11 / 12 };
		// The obstacle lists are empty on the menu, so the obstacle that type adds sits at index
		// type.
		for (int type = 0; type < 16; type++) {
			game.spawnObstacle(type);
			int x = (Integer) game.obstacleX.get(type);
			int band = bands[game.laneTable[type]];
			assertTrue("type " + type + " at " + x, x >= band && x < band + WIDTH / 12);
			assertEquals(-100, game.obstacleY.get(type));
		}
	}

	@Test
	public void theVehicleStaysOnTheRoadAndTheRoadStaysWhole() {
		// Steering past either side is clamped on the next update: 0.9 of the width becomes 0.75
		// (360 px), and 0.1 becomes 0.18 (86.4 px).
		startRace();
		game.playerX = WIDTH * 0.9f;
		game.updateGame();
		assertEquals(WIDTH * 0.75f, game.playerX, 0.001f);
		game.playerX = WIDTH * 0.1f;
		game.updateGame();
		assertEquals(WIDTH * 0.18f, game.playerX, 0.001f);

		// A road tile pushed below the screen is restacked exactly one street image above the
		// other, so no gap opens.
		game.roadY[1] = HEIGHT + 1;
		game.updateGame();
		assertEquals(game.roadY[0] - game.streetImage.getHeight(), game.roadY[1], 0.001f);
	}

	@Test
	public void edgesAreOutsideAndTouchingRectanglesDoNotOverlap() {
		// Arguments are the rectangle's x, y, width and height, then the point; points on the
		// edges at 10 and 30 count as outside.
		assertTrue(game.pointInRect(10, 10, 20, 20, 15, 15));
		assertFalse(game.pointInRect(10, 10, 20, 20, 10, 15));
		assertFalse(game.pointInRect(10, 10, 20, 20, 30, 15));
		assertFalse(game.pointInRect(10, 10, 20, 20, 15, 10));
		assertFalse(game.pointInRect(10, 10, 20, 20, 15, 30));
		// An overlap of one pixel counts, while rectangles that only meet at 10 do not.
		assertTrue(game.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
		assertFalse(game.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(game.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
	}

	@Test
	public void cloudParticlesMoveEveryThirdUpdateAndRespawnWithinTheSpread() {
		// The bounds checked below show the field spreading particles within 70 and 40 of the
		// origin and giving lives from 10 up to 20.
		ParticleField field = new ParticleField(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 2, 1, -1, 70, 40, 10);
		float[] xs = field.xs.clone();
		// The first two updates of every three change nothing.
		field.update(0, 0);
		field.update(0, 0);
		assertArrayEquals(xs, field.xs, 0);
		// Lives of 1 run out on the third update, so every particle respawns.
		Arrays.fill(field.lives, 1);
		field.update(0, 0);
		for (int i = 0; i < field.count; i++) {
			assertTrue(Math.abs(field.xs[i]) < 70 && Math.abs(field.ys[i]) < 40);
			assertTrue(field.lives[i] >= 10 && field.lives[i] < 20);
		}
		float[] lives = field.lives.clone();
		// Two more idle updates, then the third takes exactly one from each life.
		field.update(0, 0);
		field.update(0, 0);
		assertArrayEquals(lives, field.lives, 0);
		field.update(0, 0);
		for (int i = 0; i < field.count; i++) {
			assertEquals(lives[i] - 1, field.lives[i], 0);
		}
	}

	@Test
	public void gameOverOffersNoEntryForAScoreEqualToTheTenthAndReturnsToTheMenu() {
		// A score of 10 only equals the tenth rank, so no entry screen starts, and the game
		// returns to the menu with the score reset.
		storeTable(TABLE);
		game.gameState = game.stateGameOver;
		game.score = 10;
		game.finishGame();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(game.stateNone, game.gameState);
		assertEquals(0, game.score);
	}
}
