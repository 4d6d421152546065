package com.torlavik.run.subway.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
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

	void tilt(float sideways) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { sideways, 0, 9.8f }).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
	}
}
