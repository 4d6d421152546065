package com.torlavik.run.subway.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts HighwaySpeed as the host does, with an accelerometer and music the host can play, and
 * drives its GameView as the view's own loop and the screen do: frames on a Canvas that records
 * what it is given, updates, touches and sensor events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {

	static final int WIDTH = 480, HEIGHT = 800;

	ActivityController<HighwaySpeed> controller;
	HighwaySpeed activity;
	GameView game;
	SensorManager sensors;
	final List<String> texts = new ArrayList<>();
	final List<Bitmap> bitmaps = new ArrayList<>();
	final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	/**
	 * Records each text and bitmap and still draws it, so frames keep their pixels.
	 */
	final Canvas canvas = new Canvas(screen) {
		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			bitmaps.add(bitmap);
			super.drawBitmap(bitmap, left, top, paint);
		}
	};

	@Before
	public void startGame() {
		// Robolectric's media player cannot take a source without media info; every source here
		// lasts 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Added before setup, so the activity finds an accelerometer when it starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(HighwaySpeed.class).setup();
		activity = controller.get();
		game = activity.gameView;
		game.drawFrame(canvas); // the first frame sizes and scales
	}

	/** Draws one frame and keeps only what it drew. */
	void frame() {
		texts.clear();
		bitmaps.clear();
		game.drawFrame(canvas);
	}

	void touch(int action, float x, float y) {
		game.onTouch(game, MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Taps at a fraction of the screen, where the game centres its buttons. */
	void tapAt(float fx, float fy) {
		tap(WIDTH * fx, HEIGHT * fy);
	}

	/** Play on the menu, then the vehicle at that place on the vehicle screen. */
	void pickVehicle(float fx, float fy) {
		tapAt(0.4f, 0.15f);
		tapAt(fx, fy);
	}

	/** A tap dismisses the instructions, and the 3-2-1 countdown runs out. */
	void startCountdownAndWait() {
		tap(WIDTH / 2, HEIGHT / 2);
		// Three seconds is the whole countdown; the update after it starts the race.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		game.updateGame();
	}

	/** A motorcycle run past its countdown. */
	void startRace() {
		// 0.4, 0.15 is the motorcycle, in the same place as Play on the menu.
		pickVehicle(0.4f, 0.15f);
		startCountdownAndWait();
	}

	/** Puts an obstacle of that type where the vehicle is. */
	void placeOnVehicle(int type) {
		game.spawnObstacle(type);
		// spawnObstacle appends, so the new obstacle is the last; moved onto the vehicle, it
		// collides on the next update.
		int last = game.obstacleX.size() - 1;
		game.obstacleX.set(last, (int) game.playerX);
		game.obstacleY.set(last, (int) game.playerY);
	}

	/** Picks up a star, then runs into a stone; the full-screen ad that the crash starts is taken. */
	void crashAfterAStar() {
		placeOnVehicle(game.starLane1);
		game.updateGame();
		placeOnVehicle(game.stone2Lane0);
		game.updateGame();
		// Takes the ad's intent off the queue, so the next started activity a test reads is what
		// follows the crash.
		shadowOf(activity).getNextStartedActivity();
	}

	/** Whether the last frame drew that drawable, as the game scales it. */
	boolean drew(int drawable) {
		Bitmap source = BitmapFactory.decodeResource(activity.getResources(), drawable);
		for (Bitmap drawn : bitmaps) {
			// The game draws scaled copies, so the resource is scaled to each drawn size before
			// pixels are compared.
			if (Bitmap.createScaledBitmap(source, drawn.getWidth(), drawn.getHeight(), true).sameAs(drawn)) {
				return true;
			}
		}
		return false;
	}

	void storeTable(int... scores) {
		SharedPreferences.Editor table = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		for (int i = 0; i < scores.length; i++) {
			// Names are "n" and the score, so tests can tell rows apart.
			table.putInt("score" + i, scores[i]).putString("name" + i, "n" + scores[i]);
		}
		table.commit();
	}

	void tilt(float sideways) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Sideways tilt goes on x, with gravity on z as for a phone lying flat.
		SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { sideways, 0, 9.8f }).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
	}
}
