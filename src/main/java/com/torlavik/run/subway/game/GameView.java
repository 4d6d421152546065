/*
 * Runs a tilt-steered, vertically scrolling road game and its menus inside one SurfaceView that
 * paints every screen itself on a background loop thread. run() calls updateGame and then
 * drawFrame whenever more than 25 ms have passed since the last frame. Meanwhile onTouch and
 * onSensorChanged, called on other threads, write the pressed flags and tilt readings that the
 * loop reads. gameState picks which screen drawFrame paints and which touch boxes onTouch tests:
 * main menu, vehicle choice, settings, highscores, playing and game over. During play,
 * scheduleWaves spawns obstacles into three parallel lists by distance travelled, updateGame
 * scrolls them and checks collisions, and finishGame hands a qualifying score to another activity.
 * The first drawn frame only measures the canvas and scales all bitmaps; pauseGame and resumeGame
 * stop and restart the loop thread and the sensor registration together.
 */
package com.torlavik.run.subway.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements Runnable so the same object is the body of gameThread; its fields are shared between
 * that thread and the UI and sensor callbacks with no synchronization in this class, only running
 * being volatile.
 */
public class GameView extends SurfaceView implements SensorEventListener,
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, Runnable {

	/**
	 * Static, so the chosen vehicle survives a new GameView; drawFrame maps 1 to the motorcycle, 2
	 * car, 3 bus and 4 truck drawables, and any other value falls back to the motorcycle.
	 */
	private static int vehicleType = 1;
	/**
	 * Loop flag for run(); volatile so that when pauseGame clears it on another thread, the loop
	 * sees the change, ends, and lets join return.
	 */
	volatile boolean running = false;

	boolean initialized = false;
	/**
	 * Replaced by a new thread on each resumeGame and set to null once pauseGame has joined it.
	 */
	Thread gameThread = null;
	/**
	 * Both stay -1 until the first drawFrame reads the canvas size; updateGame skips its movement
	 * step while either is still -1.
	 */
	int screenWidth = -1;
	int screenHeight = -1;
	
	/**
	 * Tilt readings stored as the zero point when the settings slider is released; steering and
	 * the slider knob use accelY minus calibrationY.
	 */
	float calibrationX = 0;
	float calibrationY = 0;
	/**
	 * When true, onSensorChanged reads the sensor's x and y values the other way round.
	 */
	boolean axesSwapped = false;

	/**
	 * Position of the fading star drawn after a passing car pays out; scorePopTimer counts its
	 * remaining frames from 20 down to 0.
	 */
	float scorePopX = 100;
	float scorePopY = 200;
	int scorePopTimer = 0;

	/**
	 * playerX is the horizontal centre of the vehicle and playerY its top edge, as drawFrame and
	 * the collision box both use them.
	 */
	float playerX;
	float playerY = 400;
	float playerVelocityX;
	float baseSpeed = 5;

	/**
	 * Pixels the road moves on each update; obstacles move by the same amount minus their per-type
	 * offset.
	 */
	float scrollSpeed = 0;
	/**
	 * Top y of each stacked street tile, sized in initScaledResources to cover the screen plus a
	 * tile above and a spare.
	 */
	float[] roadY;
	/**
	 * Multiplier in the top-speed formula; it starts at 1 and is overwritten by whichever wave
	 * spawns, to 8, 10 or 15.
	 */
	float difficulty = 1;

	/**
	 * Parallel lists of boxed Integer x centre, y centre and type index; entry i of all three
	 * describes one obstacle, so every add and remove must touch all three together.
	 */
	ArrayList obstacleX = new ArrayList();
	ArrayList obstacleY = new ArrayList();
	ArrayList obstacleType = new ArrayList();
	/**
	 * Indexed by the type constants below; the values 0 to 15 also index scoreDeltas, speedDeltas
	 * and laneTable, so a new type needs a slot in all four arrays.
	 */
	Bitmap[] obstacleBitmaps = new Bitmap[16];

	/**
	 * Obstacle type ids; the column actually used comes from laneTable, where the three Lane0
	 * stones have no entry and so fall to lane 0.
	 */
	final int stone1Lane0 = 0;
	final int car1Lane1 = 1;
	final int car1Lane2 = 2;
	final int car2Lane1 = 3;
	final int car2Lane2 = 4;
	final int treeLane5 = 5;
	final int starLane1 = 6;
	final int car4Lane3 = 7;
	final int car4Lane4 = 8;
	final int car3Lane3 = 9;
	final int car3Lane4 = 10;
	final int starLane3 = 11;
	final int stone2Lane0 = 12;
	final int stone3Lane0 = 13;
	final int stone2Lane5 = 14;
	final int stone3Lane5 = 15;

	/**
	 * Positive values are added when the obstacle scrolls off the bottom unhit; negative values,
	 * on the two star types, are collected on contact; types left at 0, the stones and the tree,
	 * give nothing and end the run when hit.
	 */
	int[] scoreDeltas = new int[16];
	{
		scoreDeltas[car1Lane1] = 2;
		scoreDeltas[car1Lane2] = 2;
		scoreDeltas[car2Lane1] = 4;
		scoreDeltas[car2Lane2] = 4;
		scoreDeltas[starLane1] = -10;
		scoreDeltas[car4Lane3] = 10;
		scoreDeltas[car4Lane4] = 10;
		scoreDeltas[car3Lane3] = 8;
		scoreDeltas[car3Lane4] = 8;
		scoreDeltas[starLane3] = -10;
	}

	// per-type offset subtracted from the scroll speed when moving obstacles
	int[] speedDeltas = new int[16];
	{
		// Multiplied by screenHeight * 0.0005 in updateGame: on an 800-pixel-tall screen car1 (40)
		// lags the road by 16 pixels a frame and car4 (-20) runs 8 pixels a frame faster than it,
		// while types at 0 move exactly with the road.
		speedDeltas[car1Lane1] = 40;
		speedDeltas[car1Lane2] = 40;
		speedDeltas[car2Lane1] = 30;
		speedDeltas[car2Lane2] = 30;
		speedDeltas[car4Lane3] = -20;
		speedDeltas[car4Lane4] = -20;
		speedDeltas[car3Lane3] = -1;
		speedDeltas[car3Lane4] = -1;
	}

	// lane index used when spawning each obstacle type
	int[] laneTable = new int[16];
	{
		// Values 0 to 5 pick a column in spawnObstacle; types with no entry here stay 0, the
		// leftmost column.
		laneTable[car1Lane1] = 1;
		laneTable[car1Lane2] = 2;
		laneTable[car2Lane1] = 1;
		laneTable[car2Lane2] = 2;
		laneTable[treeLane5] = 5;
		laneTable[starLane1] = 1;
		laneTable[car4Lane3] = 3;
		laneTable[car4Lane4] = 4;
		laneTable[car3Lane3] = 3;
		laneTable[car3Lane4] = 4;
		laneTable[starLane3] = 3;
		laneTable[stone2Lane5] = 5;
		laneTable[stone3Lane5] = 5;
	}

	/**
	 * distance counts running update frames, not pixels; it decides which wave spawns and when.
	 */
	int score = 0;
	int distance = 0;
	/**
	 * Screen states held in gameState; drawFrame and onTouch branch on it, and handleBack maps
	 * each one to the screen the back key leads to.
	 */
	final int stateNone = 0;
	final int statePlaying = 1;
	final int stateHighscores = 3;
	final int stateGameOver = 4;
	final int stateSettings = 5;
	final int stateVehicleSelect = 6;
	int gameState = stateNone;
	boolean paused = false;

	/**
	 * countdownStart is reset by the tap that hides the instructions, countdown holds the seconds
	 * left, and countdownDone lets the road start moving.
	 */
	boolean countdownDone = false;
	int countdown;
	long countdownStart;
	boolean showInstructions = false;

	/**
	 * lastFrameTime paces run(); currentTime is scratch space written both by run() and by the
	 * countdown in updateGame.
	 */
	long lastFrameTime;
	long currentTime = SystemClock.uptimeMillis();

	/**
	 * Most of these are configured in initScaledResources once the font asset is loaded;
	 * bonusPaint only gets its alpha set each frame for the score pop.
	 */
	Paint scorePaint = new Paint();
	Paint scoreStrokePaint = new Paint();
	Paint auxPaint = new Paint();
	Paint titlePaint = new Paint();
	Paint titleStrokePaint = new Paint();
	Paint instructionPaint = new Paint();
	Paint countdownPaint = new Paint();
	Paint highlightPaint = new Paint();
	Paint pauseOverlayPaint = new Paint();
	Paint sliderTrackPaint = new Paint();
	Paint sliderPaint = new Paint();
	Paint sliderActivePaint = new Paint();
	Paint accentPaint = new Paint();
	Paint bonusPaint = new Paint();

	/**
	 * Ten slots, filled with zeros and three dashes by the constructor and replaced from
	 * preferences by loadHighscores; finishGame treats slot 9 as the lowest.
	 */
	int highscores[] = new int[10];
	String highscoreNames[] = new String[10];

	/**
	 * Highlight flags set on ACTION_DOWN over a button and all cleared on ACTION_UP; while one is
	 * set, drawFrame swaps in the larger hover bitmap. The vehicle screen reuses playPressed,
	 * highscoresPressed, optionsPressed and exitPressed for its motorcycle, car, bus and truck
	 * buttons at the same positions.
	 */
	boolean sliderPressed = false;
	boolean playPressed = false;
	boolean optionsPressed = false;
	boolean exitPressed = false;
	boolean highscoresPressed = false;
	boolean homePressed = false;
	boolean menuPressed = false;
	/**
	 * Stays true from a press on the boost button until any finger lifts; while set it raises the
	 * speed cap, lifts the player up the screen and changes the cloud trail.
	 */
	boolean boostPressed = false;

	/**
	 * soundMuted gates every SoundPool play; musicMuted gates creating and starting the music
	 * player.
	 */
	boolean soundMuted = false;
	boolean musicMuted = false;

	/**
	 * One-based position in a wave array picked by the previous spawn; shared by all waves, so it
	 * compares positions, not obstacle types.
	 */
	int lastPick = 0;

	/**
	 * accelerometer stays null when the device lists none.
	 */
	SensorManager sensorManager;
	Sensor accelerometer;
	/**
	 * Latest tilt values written by onSensorChanged; of the two, only accelY steers the player and
	 * moves the slider.
	 */
	float accelX;
	float accelY;

	Bitmap playButton;
	Bitmap carButton;
	Bitmap busButton;
	Bitmap truckButton;
	Bitmap optionsButton;
	Bitmap highscoresButton;
	Bitmap exitButton;
	Bitmap homeButton;
	Bitmap pauseButton;
	Bitmap pausePlayButton;
	Bitmap boostButton;
	Bitmap boostButtonPressed;

	Bitmap instructionImage;
	Bitmap streetImage;
	Bitmap menuStreetImage;
	Bitmap motorcycleImage;
	Bitmap tiltedVehicle;
	Bitmap cloudImage;
	Bitmap starImage;

	Bitmap playButtonHover;
	Bitmap carButtonHover;
	Bitmap busButtonHover;
	Bitmap truckButtonHover;
	Bitmap optionsButtonHover;
	Bitmap highscoresButtonHover;
	Bitmap exitButtonHover;
	Bitmap homeButtonHover;

	Bitmap soundOnButton;
	Bitmap soundOffButton;
	Bitmap musicOnButton;
	Bitmap musicOffButton;

	/**
	 * Created with one stream, so a new effect can take over the channel from one still playing;
	 * each play is guarded by a nonzero load id.
	 */
	SoundPool soundPool;
	int scoreSoundId;
	int beepSoundId;
	MediaPlayer music;
	SurfaceHolder surfaceHolder;
	Context context;
	Activity activity;

	/**
	 * Multiplies by the display density and rounds: at density 2.0, 20 dp gives 40 px, and at 1.5,
	 * 15 dp gives 22.5, rounded to 23. It reads activity, so it works only after the constructor
	 * has assigned that field.
	 */
	public int dpToPx(int dp) {
		float density = activity.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Loads every bitmap and sound at its raw size, opens the accelerometer and starts a thread;
	 * scaling waits for the first frame because the canvas size is not known until then.
	 */
	public GameView(Context context, Activity activity) {
		super(context);
		// onTouch returns true, so the view's own click and long-click detection never runs and
		// the two empty click callbacks are not reached.
		setOnTouchListener(this);
		setOnClickListener(this);
		setOnLongClickListener(this);

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Takes the first listed accelerometer; with none, accelerometer stays null and no
		// listener is registered here.
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
			accelerometer = sensorManager.getSensorList(
					Sensor.TYPE_ACCELEROMETER).get(0);
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		// Each type gets its own decoded bitmap, even where two types share a drawable, because
		// initScaledResources replaces each slot in place.
		obstacleBitmaps[stone1Lane0] = BitmapFactory.decodeResource(
				getResources(), R.drawable.stone1);
		obstacleBitmaps[car1Lane1] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car1);
		obstacleBitmaps[car1Lane2] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car1);
		obstacleBitmaps[car2Lane1] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car2);
		obstacleBitmaps[car2Lane2] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car2);
		obstacleBitmaps[treeLane5] = BitmapFactory.decodeResource(
				getResources(), R.drawable.tree);
		obstacleBitmaps[starLane1] = BitmapFactory.decodeResource(
				getResources(), R.drawable.star);
		obstacleBitmaps[car4Lane3] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car4);
		obstacleBitmaps[car4Lane4] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car4);
		obstacleBitmaps[car3Lane3] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car3);
		obstacleBitmaps[car3Lane4] = BitmapFactory.decodeResource(
				getResources(), R.drawable.car3);
		obstacleBitmaps[starLane3] = BitmapFactory.decodeResource(
				getResources(), R.drawable.star);
		obstacleBitmaps[stone2Lane0] = BitmapFactory.decodeResource(
				getResources(), R.drawable.stone2);
		obstacleBitmaps[stone3Lane0] = BitmapFactory.decodeResource(
				getResources(), R.drawable.stone3);
		obstacleBitmaps[stone2Lane5] = BitmapFactory.decodeResource(
				getResources(), R.drawable.stone2);
		obstacleBitmaps[stone3Lane5] = BitmapFactory.decodeResource(
				getResources(), R.drawable.stone3);

		playButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_play);
		carButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_play2);
		busButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_play3);
		truckButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_play4);
		optionsButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_options);
		highscoresButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_highscores);
		exitButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_exit);
		homeButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_home);
		pauseButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause);
		pausePlayButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause_play);
		boostButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.boost);
		instructionImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.instruction);

		streetImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.street);
		menuStreetImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_street);
		motorcycleImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.motorcycle);
		cloudImage = BitmapFactory
				.decodeResource(getResources(), R.drawable.cloud);
		starImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.star);

		soundOnButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound);
		soundOffButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_mute);
		musicOnButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.music);
		musicOffButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.music_mute);

		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		scoreSoundId = soundPool.load(activity, R.raw.score, 1);
		beepSoundId = soundPool.load(activity, R.raw.beep, 1);
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// MediaPlayer.create returns a prepared player; elsewhere it is released and re-created
		// before each start, because a stopped player cannot start again without being prepared.
		music = MediaPlayer.create(activity, R.raw.music);

		surfaceHolder = getHolder();

		// running is still false here, so this thread leaves its loop on its first check unless
		// running has been set meanwhile; the thread started by resumeGame is the one that draws.
		gameThread = new Thread(this);
		gameThread.start();

		for (int i = 0; i < 10; i++) {
			highscores[i] = 0;
			highscoreNames[i] = "---";
		}

		this.context = context;
		this.activity = activity;
	}

	/**
	 * Starts a run: clears obstacles, recentres the player, resets score, distance and difficulty,
	 * builds a new cloud trail and switches to statePlaying with the instructions showing.
	 * tiltVehicleBitmap(0) must run before playerY is set, since the resting height comes from
	 * tiltedVehicle.
	 */
	private void resetGame() {
		// Removes from the front of all three lists together so they stay the same length.
		while (!obstacleX.isEmpty()) {
			obstacleX.remove(0);
			obstacleY.remove(0);
			obstacleType.remove(0);
		}

		countdownStart = SystemClock.uptimeMillis();
		countdownDone = false;

		playerX = screenWidth / 2;
		tiltVehicleBitmap(0);
		// The start speed is 2% of screen height, 16 pixels a frame on an 800-pixel screen.
		scrollSpeed = screenHeight * 0.02f;
		// Resting line: bottom minus 1.5 tilted heights; a 100-pixel sprite gives an untilted
		// height of 120, so the player rests 180 pixels above the bottom.
		playerY = (screenHeight - tiltedVehicle.getHeight() * 1.5f);

		showInstructions = true;
		paused = false;

		score = 0;
		distance = 0;
		difficulty = 1;

		cloud = new ParticleField(cloudImage, 1, 20, 180, 1, 1, 10);
		// The trail is anchored a quarter of the sprite height below the player's top edge;
		// updateGame moves it on every frame after that.
		cloud.offsetY = playerY + motorcycleImage.getHeight() / 4;
		cloud.offsetX = playerX;

		gameState = statePlaying;

		// A fresh player means each run starts at the beginning of the track; when muted, the old
		// player is left as it is.
		if (!musicMuted) {
			music.release();
			music = MediaPlayer.create(activity, R.raw.music);
			music.start();
			music.setLooping(true);
		}
		if (beepSoundId != 0 && !soundMuted) {
			soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
		}
	}

	/**
	 * Back-key navigation: a run goes to vehicle selection with the music stopped; vehicle
	 * selection, settings and highscores go to the main menu; game over goes through finishGame;
	 * and the main menu ends the process. Except for that last case, each step beeps unless sound
	 * is muted.
	 */
	public void handleBack() {
		if (gameState == statePlaying) {
			music.stop();
			gameState = stateVehicleSelect;
			if (beepSoundId != 0 && !soundMuted) {
				soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
			}
		}

		else if (gameState == stateVehicleSelect) {
			gameState = stateNone;
			if (beepSoundId != 0 && !soundMuted) {
				soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
			}
		}

		else if (gameState == stateSettings) {
			gameState = stateNone;
			if (beepSoundId != 0 && !soundMuted) {
				soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
			}
		}

		else if (gameState == stateHighscores) {
			gameState = stateNone;
			if (beepSoundId != 0 && !soundMuted) {
				soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
			}
		}

		else if (gameState == stateNone) {
			System.exit(0);
			activity.finish();
		}

		else if (gameState == stateGameOver) {
			finishGame();
			if (beepSoundId != 0 && !soundMuted) {
				soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
			}
		}
	}

	/**
	 * Rebuilds tiltedVehicle as motorcycleImage rotated by tiltDegrees, whatever vehicleType is,
	 * on a canvas enlarged by the sine and cosine of the angle so the corners fit. At 0 degrees
	 * the canvas is 1.2 sprite heights tall and one sprite width wide; at 30 degrees a 60 by 100
	 * sprite gets 86.6 + 20 = 106 in height and 50 + 54 = 104 in width. updateGame reads the
	 * result for the hitbox, the resting line and the cloud position.
	 */
	public void tiltVehicleBitmap(float tiltDegrees) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		// A blank 5 by 5 ARGB bitmap scaled to the needed size gives a transparent surface to draw
		// the rotated sprite into.
		Bitmap b = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

		int newHeight = (int) (motorcycleImage.getHeight() * Math.abs(Math
				.cos(tiltDegrees * (Math.PI / 180))));
		// The zero check catches only a cosine so small that the product truncates to 0, near 90
		// degrees; then the plain sprite height is used.
		if (newHeight == 0) {
			newHeight = motorcycleImage.getHeight();
		} else {
			newHeight = (int) (motorcycleImage.getHeight()
					* Math.abs(Math.cos(tiltDegrees * (Math.PI / 180))) + motorcycleImage
					.getHeight() * 0.2f);
		}

		// Width grows with the sine of the tilt, measured against the sprite height, since a
		// leaning sprite spreads its length sideways; at 0 degrees the product is 0 and the plain
		// width is kept.
		int newWidth = (int) (motorcycleImage.getHeight() * Math.abs(Math
				.sin(tiltDegrees * (Math.PI / 180))));
		if (newWidth == 0) {
			newWidth = motorcycleImage.getWidth();
		} else {
			newWidth = (int) (motorcycleImage.getHeight()
					* Math.abs(Math.sin(tiltDegrees * (Math.PI / 180))) + motorcycleImage
					.getWidth() * 0.9f);
		}

		tiltedVehicle = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

		// Rotating about the centre and then drawing the sprite centred gives the rotated image;
		// the second rotate undoes the first on this throwaway canvas.
		Canvas c = new Canvas(tiltedVehicle);
		c.rotate(tiltDegrees, tiltedVehicle.getWidth() / 2,
				tiltedVehicle.getHeight() / 2);
		c.drawBitmap(motorcycleImage,
				tiltedVehicle.getWidth() / 2 - motorcycleImage.getWidth() / 2,
				tiltedVehicle.getHeight() / 2 - motorcycleImage.getHeight() / 2,
				p);
		c.rotate(-tiltDegrees, tiltedVehicle.getWidth() / 2,
				tiltedVehicle.getHeight() / 2);
	}

	/**
	 * Particle trail behind the vehicle, re-created each time a run is set up and fed the player
	 * position by updateGame.
	 */
	ParticleField cloud;

	/**
	 * Adds one obstacle in the column laneTable gives its type, at a random offset of up to a
	 * twelfth of the screen width. Columns start at 0, 1/6, 1/3, 1/2, 2/3 and 11/12 of the width,
	 * so on a 1080-wide screen lane 3 puts x between 540 and 629. Random.nextInt throws for a
	 * bound of 0 or less, so the width must be at least 12.
	 */
	public void spawnObstacle(int type) {
		// Obstacles start 100 pixels above the top and are dropped only when 100 pixels past the
		// bottom, so they enter and leave above and below the visible area.
		obstacleY.add(-100);
		if (laneTable[type] == 0) {
			obstacleX.add(new Random().nextInt((screenWidth / 12)));
		}
		if (laneTable[type] == 1) {
			obstacleX.add((screenWidth / 6)
					+ new Random().nextInt((screenWidth / 12)));
		}
		if (laneTable[type] == 2) {
			obstacleX.add((screenWidth * 1 / 3)
					+ new Random().nextInt((screenWidth / 12)));
		}
		if (laneTable[type] == 3) {
			obstacleX.add((screenWidth * 1 / 2)
					+ new Random().nextInt((screenWidth / 12)));
		}
		if (laneTable[type] == 4) {
			obstacleX.add((screenWidth * 2 / 3)
					+ new Random().nextInt((screenWidth / 12)));
		}
		if (laneTable[type] == 5) {
			obstacleX.add((screenWidth * 11 / 12)
					+ new Random().nextInt((screenWidth / 12)));
		}
		obstacleType.add(type);
	}

	/**
	 * Spawns at most one obstacle per call when distance lies in [from, until), or from `from`
	 * onwards when until is -1. With density 80 the test distance % 20 == 0 fires every 20 frames,
	 * with 70 every 30; density must stay below 100 because 100 - density is the divisor. The
	 * wave's diff becomes the global difficulty each time it spawns.
	 */
	public void spawnWave(int from, int until, int[] obstacles, int density,
			int diff) {
		if (((distance >= from) && (until == -1))
				|| ((distance >= from) && (distance < until))) {
			if (distance % (100 - density) == 0) {
				int pick;
				// Draws a 1-based position until it differs from the previous spawn's, so the same
				// slot never comes twice in a row; this needs at least two entries in obstacles
				// once lastPick falls within its range.
				do {
					pick = (int) (Math.random() * obstacles.length) + 1;
				} while (pick == lastPick);
				lastPick = pick;
				spawnObstacle(obstacles[pick - 1]);
				difficulty = diff;
			}
		}
	}

	/**
	 * Paints one frame for the current gameState. The first call only records the canvas size and
	 * scales resources, drawing nothing; later calls start each screen with a full-size
	 * background, so no clearing is needed.
	 */
	public void drawFrame(Canvas canvas) {
		if (!initialized) {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			initScaledResources();
		}

		else {
			// Main menu: tiled background, a title whose outline is drawn first and filled over,
			// the music and sound toggles, and four buttons whose centres match the boxes onTouch
			// tests.
			if (gameState == stateNone) {
				// One more tile than fits whole, so a partial tile covers the right edge: 1080 /
				// 400 + 1 gives 3 tiles covering 1200 pixels.
				for (int i = 0; i < screenWidth / menuStreetImage.getWidth() + 1; i++) {
					canvas.drawBitmap(menuStreetImage,
							menuStreetImage.getWidth() * i, 0, null);
				}

				canvas.drawText(context.getString(R.string.app_name),
						screenWidth / 2 - titleStrokePaint
								.measureText(context
										.getString(R.string.app_name)) / 2, screenHeight / 2
								+ screenHeight / 40,
						titleStrokePaint);
				canvas.drawText(context.getString(R.string.app_name),
						screenWidth / 2
								- titlePaint.measureText(context
										.getString(R.string.app_name)) / 2, screenHeight / 2
								+ screenHeight / 40, titlePaint);

				if (musicMuted) {
					canvas.drawBitmap(musicOffButton, screenWidth * 0.95f
							- musicOffButton.getWidth() / 2,
							musicOffButton.getHeight() * 0.12f, null);
				} else {
					canvas.drawBitmap(musicOnButton, screenWidth * 0.95f
							- musicOnButton.getWidth() / 2,
							musicOnButton.getHeight() * 0.12f, null);
				}
				if (soundMuted) {
					canvas.drawBitmap(soundOffButton, screenWidth * 0.86f
							- soundOffButton.getWidth() / 2,
							soundOffButton.getHeight() * 0.12f, null);
				} else {
					canvas.drawBitmap(soundOnButton, screenWidth * 0.86f
							- soundOnButton.getWidth() / 2,
							soundOnButton.getHeight() * 0.12f, null);
				}

				if (playPressed) {
					canvas.drawBitmap(playButtonHover, screenWidth * 0.4f
							- playButtonHover.getWidth() / 2, screenHeight
							* 0.15f - playButtonHover.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(playButton, screenWidth * 0.4f
							- playButton.getWidth() / 2, screenHeight * 0.15f
							- playButton.getHeight() / 2, null);
				}

				if (highscoresPressed) {
					canvas.drawBitmap(
							highscoresButtonHover,
							screenWidth * 0.6f - highscoresButtonHover.getWidth()
									/ 2,
							screenHeight * 0.4f
									- highscoresButtonHover.getHeight() / 2,
							null);
				} else {
					canvas.drawBitmap(highscoresButton, screenWidth * 0.6f
							- highscoresButton.getWidth() / 2, screenHeight
							* 0.4f - highscoresButton.getHeight() / 2, null);
				}

				if (optionsPressed) {
					canvas.drawBitmap(optionsButtonHover, screenWidth
							* 0.35f - optionsButtonHover.getWidth() / 2,
							screenHeight * 0.65f
									- optionsButtonHover.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(optionsButton, screenWidth * 0.35f
							- optionsButton.getWidth() / 2, screenHeight * 0.65f
							- optionsButton.getHeight() / 2, null);
				}

				if (exitPressed)
					canvas.drawBitmap(exitButtonHover, screenWidth * 0.8f
							- exitButtonHover.getWidth() / 2, screenHeight
							* 0.85f - exitButtonHover.getHeight() / 2, null);
				else
					canvas.drawBitmap(exitButton, screenWidth * 0.8f
							- exitButton.getWidth() / 2, screenHeight * 0.85f
							- exitButton.getHeight() / 2, null);
			}
			
					
			// Vehicle selection reuses the menu layout, with the same positions and pressed flags,
			// placing car, bus and truck images in the highscores, options and exit slots.
			if (gameState == stateVehicleSelect) {
				for (int i = 0; i < screenWidth / menuStreetImage.getWidth() + 1; i++) {
					canvas.drawBitmap(menuStreetImage,
							menuStreetImage.getWidth() * i, 0, null);
				}

				canvas.drawText("MENU",
						screenWidth / 2 - titleStrokePaint.measureText("MENU") / 2, screenHeight / 2
								+ screenHeight / 40,
						titleStrokePaint);
				canvas.drawText("MENU",
						screenWidth / 2 - titlePaint.measureText("MENU") / 2, screenHeight / 2
								+ screenHeight / 40, titlePaint);

				if (musicMuted) {
					canvas.drawBitmap(musicOffButton, screenWidth * 0.95f
							- musicOffButton.getWidth() / 2,
							musicOffButton.getHeight() * 0.12f, null);
				} else {
					canvas.drawBitmap(musicOnButton, screenWidth * 0.95f
							- musicOnButton.getWidth() / 2,
							musicOnButton.getHeight() * 0.12f, null);
				}
				if (soundMuted) {
					canvas.drawBitmap(soundOffButton, screenWidth * 0.86f
							- soundOffButton.getWidth() / 2,
							soundOffButton.getHeight() * 0.12f, null);
				} else {
					canvas.drawBitmap(soundOnButton, screenWidth * 0.86f
							- soundOnButton.getWidth() / 2,
							soundOnButton.getHeight() * 0.12f, null);
				}

				if (playPressed) {
					canvas.drawBitmap(playButtonHover, screenWidth * 0.4f
							- playButtonHover.getWidth() / 2, screenHeight
							* 0.15f - playButtonHover.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(playButton, screenWidth * 0.4f
							- playButton.getWidth() / 2, screenHeight * 0.15f
							- playButton.getHeight() / 2, null);
				}

				if (highscoresPressed) {
					canvas.drawBitmap(
							carButtonHover,
							screenWidth * 0.6f - carButtonHover.getWidth()
									/ 2,
							screenHeight * 0.4f
									- carButtonHover.getHeight() / 2,
							null);
				} else {
					canvas.drawBitmap(carButton, screenWidth * 0.6f
							- carButton.getWidth() / 2, screenHeight
							* 0.4f - carButton.getHeight() / 2, null);
				}

				if (optionsPressed) {
					canvas.drawBitmap(busButtonHover, screenWidth
							* 0.35f - busButtonHover.getWidth() / 2,
							screenHeight * 0.65f
									- busButtonHover.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(busButton, screenWidth * 0.35f
							- busButton.getWidth() / 2, screenHeight * 0.65f
							- busButton.getHeight() / 2, null);
				}

				if (exitPressed)
					canvas.drawBitmap(truckButtonHover, screenWidth * 0.8f
							- truckButtonHover.getWidth() / 2, screenHeight
							* 0.85f - truckButtonHover.getHeight() / 2, null);
				else
					canvas.drawBitmap(truckButton, screenWidth * 0.8f
							- truckButton.getWidth() / 2, screenHeight * 0.85f
							- truckButton.getHeight() / 2, null);
			}

			if (gameState == stateSettings) {
				for (int i = 0; i < screenWidth / menuStreetImage.getWidth() + 1; i++) {
					canvas.drawBitmap(menuStreetImage,
							menuStreetImage.getWidth() * i, 0, null);
				}
				canvas.drawText(context.getString(R.string.settings_title),
						screenWidth / 2 - titleStrokePaint
								.measureText(context
										.getString(R.string.settings_title)) / 2, screenHeight / 7,
						titleStrokePaint);
				canvas.drawText(context.getString(R.string.settings_title),
						screenWidth / 2 - titlePaint.measureText(context
								.getString(R.string.settings_title)) / 2, screenHeight / 7,
						titlePaint);

				// The slider track is half the screen width wide and a tenth of it tall, centred;
				// onTouch's calibration box uses the same numbers.
				canvas.drawRect(screenWidth / 2 - screenWidth / 4, screenHeight
						/ 2 - screenWidth / 20, screenWidth / 2 + screenWidth
						/ 4, screenHeight / 2 + screenWidth / 20,
						sliderTrackPaint);
				// The knob moves 15 pixels left per unit of tilt beyond the calibrated zero:
				// accelY 2.0 against a calibration of 0.5 puts it 22.5 pixels left of centre.
				if (sliderPressed) {
					canvas.drawCircle(screenWidth / 2 - (accelY - calibrationY)
							* 15, screenHeight / 2, screenWidth / 30,
							sliderActivePaint);
				} else {
					canvas.drawCircle(screenWidth / 2 - (accelY - calibrationY)
							* 15, screenHeight / 2, screenWidth / 30,
							sliderPaint);
				}

				canvas.drawText(context
						.getString(R.string.calibrate_instructions),
						screenWidth / 2 - instructionPaint.measureText(context
								.getString(R.string.calibrate_instructions)) / 2,
						screenHeight * 0.65f, instructionPaint);

				if (homePressed) {
					canvas.drawBitmap(homeButtonHover, screenWidth * 0.8f
							- homeButtonHover.getWidth() / 2,
							screenHeight * 0.85f - homeButtonHover.getHeight()
									/ 2, null);
				} else {
					canvas.drawBitmap(homeButton, screenWidth * 0.8f
							- homeButton.getWidth() / 2, screenHeight * 0.85f
							- homeButton.getHeight() / 2, null);
				}
			}

			if (gameState == stateGameOver) {
				for (int i = 0; i < screenWidth / menuStreetImage.getWidth() + 1; i++) {
					canvas.drawBitmap(menuStreetImage,
							menuStreetImage.getWidth() * i, 0, null);
				}
				canvas.drawText(context.getString(R.string.game_over),
						screenWidth / 2 - titleStrokePaint
								.measureText(context
										.getString(R.string.game_over)) / 2, screenHeight / 2
								+ screenHeight / 40,
						titleStrokePaint);
				canvas.drawText(context.getString(R.string.game_over),
						screenWidth / 2 - titlePaint.measureText(context
								.getString(R.string.game_over)) / 2, screenHeight / 2
								+ screenHeight / 40, titlePaint);
				canvas.drawText(context
						.getString(R.string.game_over_continue), screenWidth / 2
						- instructionPaint.measureText(context
								.getString(R.string.game_over_continue)) / 2, screenHeight / 2
						+ titlePaint.getTextSize(), instructionPaint);
			}
			if (gameState == stateHighscores) {
				for (int i = 0; i < screenWidth / menuStreetImage.getWidth() + 1; i++) {
					canvas.drawBitmap(menuStreetImage,
							menuStreetImage.getWidth() * i, 0, null);
				}
				canvas.drawText(context.getString(R.string.highscore_title),
						screenWidth / 2 - titleStrokePaint.measureText(context
								.getString(R.string.highscore_title)) / 2, screenHeight / 7,
						titleStrokePaint);
				canvas.drawText(context.getString(R.string.highscore_title),
						screenWidth / 2 - titlePaint.measureText(context
								.getString(R.string.highscore_title)) / 2, screenHeight / 7,
						titlePaint);

				if (homePressed) {
					canvas.drawBitmap(homeButtonHover, screenWidth * 0.8f
							- homeButtonHover.getWidth() / 2,
							screenHeight * 0.85f - homeButtonHover.getHeight()
									/ 2, null);
				} else {
					canvas.drawBitmap(homeButton, screenWidth * 0.8f
							- homeButton.getWidth() / 2, screenHeight * 0.85f
							- homeButton.getHeight() / 2, null);
				}

				// Rows are 1.5 text heights apart, starting at screenHeight / 2 - screenHeight /
				// 3.5; names sit at the left quarter and scores a sixth of the width right of
				// centre.
				for (int i = 0; i < 10; i++) {
					canvas.drawText(highscoreNames[i], screenWidth / 2
							- screenWidth / 4, screenHeight / 2 - screenHeight
							/ 3.5f + i * instructionPaint.getTextSize() * 1.5f,
							instructionPaint);
					canvas.drawText("" + highscores[i], screenWidth / 2
							+ screenWidth / 6, screenHeight / 2 - screenHeight
							/ 3.5f + i * instructionPaint.getTextSize() * 1.5f,
							instructionPaint);
				}
			}

			// Draw order sets what covers what: road, cloud trail, obstacles, player, HUD, and
			// last the instruction, countdown and pause overlays.
			if (gameState == statePlaying) {

				for (int i = 0; i < roadY.length; i++) {
					canvas.drawBitmap(streetImage, 0, roadY[i], null);
				}
				cloud.draw(canvas);

				// Obstacles are stored by centre, so half the bitmap size is subtracted to get the
				// top-left corner.
				for (int i = 0; i <= obstacleX.size() - 1; i++) {
					canvas.drawBitmap(
							obstacleBitmaps[(Integer) obstacleType.get(i)],
							(Integer) obstacleX.get(i)
									- obstacleBitmaps[(Integer) obstacleType
											.get(i)].getWidth() / 2,
							(Integer) obstacleY.get(i)
									- obstacleBitmaps[(Integer) obstacleType
											.get(i)].getHeight() / 2, null);
				}

				// The chosen vehicle's drawable is decoded and scaled on each frame to 13% of the
				// screen width, the same width as motorcycleImage, from which tiltedVehicle and
				// the hitbox are built.
				Bitmap source;
				switch (vehicleType) {
				case 1:
					source = BitmapFactory.decodeResource(getResources(),
							R.drawable.motorcycle);
					break;
				case 2:
					source = BitmapFactory.decodeResource(getResources(),
							R.drawable.car);
					break;
				case 3:
					source = BitmapFactory.decodeResource(getResources(),
							R.drawable.bus);
					break;
				case 4:
					source = BitmapFactory.decodeResource(getResources(),
							R.drawable.truck);
					break;
				default:
					source = BitmapFactory.decodeResource(getResources(),
							R.drawable.motorcycle);
				}
				source = Bitmap.createScaledBitmap(source,
						(int) (screenWidth * 0.13f),
						(int) (screenWidth * 0.13f / source.getWidth() * source
								.getHeight()), true);
				// playerY is the sprite's top edge and playerX its centre.
				canvas.drawBitmap(source, playerX - source.getWidth() / 2,
						playerY, null);

				canvas.drawBitmap(starImage, screenWidth * 0.01f,
						screenHeight * 0.015f, null);
				canvas.drawText("" + score, screenWidth * 0.15f,
						screenHeight * 0.07f, scoreStrokePaint);
				canvas.drawText("" + score, screenWidth * 0.15f,
						screenHeight * 0.07f, scorePaint);

				// Alpha falls linearly with the timer: 20 frames left gives 255, 10 gives 127.
				if (scorePopTimer > 0) {
					bonusPaint.setAlpha((int) ((scorePopTimer / 20f) * 255));
					canvas.drawBitmap(starImage, scorePopX, scorePopY,
							bonusPaint);
				}

				if (paused) {
					canvas.drawBitmap(pausePlayButton, screenWidth * 0.74f
							- pausePlayButton.getWidth() / 2,
							pausePlayButton.getHeight() * 0.2f, null);
				} else {
					canvas.drawBitmap(pauseButton, screenWidth * 0.74f
							- pauseButton.getWidth() / 2,
							pauseButton.getHeight() * 0.2f, null);
				}

				if (boostPressed) {
					canvas.drawBitmap(boostButtonPressed, screenWidth * 0.88f
							- boostButtonPressed.getWidth() / 2, screenHeight
							* 0.88f - boostButtonPressed.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(boostButton, screenWidth * 0.88f
							- boostButton.getWidth() / 2, screenHeight * 0.88f
							- boostButton.getHeight() / 2, null);
				}

				if (musicMuted) {
					canvas.drawBitmap(musicOffButton, screenWidth * 0.95f
							- musicOffButton.getWidth() / 2,
							musicOffButton.getHeight() * 0.12f, null);
				} else {
					canvas.drawBitmap(musicOnButton, screenWidth * 0.95f
							- musicOnButton.getWidth() / 2,
							musicOnButton.getHeight() * 0.12f, null);
				}
				if (soundMuted) {
					canvas.drawBitmap(soundOffButton, screenWidth * 0.86f
							- soundOffButton.getWidth() / 2,
							soundOffButton.getHeight() * 0.12f, null);
				} else {
					canvas.drawBitmap(soundOnButton, screenWidth * 0.86f
							- soundOnButton.getWidth() / 2,
							soundOnButton.getHeight() * 0.12f, null);
				}

				// The text is wrapped by a centred StaticLayout 1/1.6 of the screen wide; because
				// StaticLayout draws at the origin, the canvas is translated to the block's
				// position and back.
				if (showInstructions) {
					StaticLayout sl = new StaticLayout(
							context.getString(R.string.instructions),
							new TextPaint(instructionPaint),
							(int) (screenWidth / 1.6),
							Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);

					canvas.translate(screenWidth / 2 - screenWidth / 3.3f,
							screenHeight / 2 + screenHeight / 30);
					sl.draw(canvas);
					canvas.translate(-(screenWidth / 2 - screenWidth / 3.3f),
							-(screenHeight / 2 + screenHeight / 30));

					canvas.drawText(context
							.getString(R.string.instructions_continue),
							screenWidth
									/ 2
									- instructionPaint.measureText(context
											.getString(R.string.instructions_continue)) / 2,
							screenHeight / 2 + screenHeight / 3,
							instructionPaint);

					canvas.drawBitmap(instructionImage, screenWidth / 2
							- instructionImage.getWidth() / 2, screenHeight
							* 0.4f - instructionImage.getHeight() / 2, null);
				} else if (!countdownDone) {
					// Shown until countdownDone; the number itself is computed by updateGame, not
					// here.
					canvas.drawText(context.getString(R.string.Prepare),
							screenWidth / 2 - countdownPaint.measureText(context
									.getString(R.string.Prepare)) / 2, screenHeight
									/ 2 - countdownPaint.getTextSize() / 2,
							countdownPaint);
					canvas.drawText("" + countdown, screenWidth / 2
							- countdownPaint.measureText("" + countdown) / 2,
							screenHeight / 2 + countdownPaint.getTextSize(),
							countdownPaint);
				}
				// The overlay darkens everything drawn before it, including the instructions or
				// countdown.
				if (paused) {
					canvas.drawRect(0, 0, screenWidth, screenHeight,
							pauseOverlayPaint);
					canvas.drawText(context.getString(R.string.Pause),
							screenWidth / 2 - countdownPaint.measureText(context
									.getString(R.string.Pause)) / 2, screenHeight
									/ 2 - countdownPaint.getTextSize() / 2,
							countdownPaint);
				}
			}
		}
	}

	/**
	 * Uses strict comparisons, so a point exactly on an edge is outside: for a box at 100,200
	 * sized 50 by 30, point 100,210 misses and 101,210 hits.
	 */
	public boolean pointInRect(int rx, int ry, int rw, int rh, int px, int py) {
		return ((px > rx) && (py > ry) && (px < (rx + rw)) && (py < (ry + rh)));
	}

	/**
	 * Builds both rectangles from a corner and a size; Rect.intersect returns true only for a
	 * non-empty overlap, so rectangles that merely touch do not collide. It also shrinks r1 to the
	 * overlap, which has no effect outside because both are local.
	 */
	public boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x,
			int r2y, int r2w, int r2h) {
		Rect r1 = new Rect(r1x, r1y, r1x + r1w, r1y + r1h);
		Rect r2 = new Rect(r2x, r2y, r2x + r2w, r2y + r2h);

		return r1.intersect(r2);
	}

	/**
	 * Reads ten score and name pairs under the keys score0 to score9 and name0 to name9 from the
	 * default preferences, defaulting to 0 and three dashes; nothing in this class writes them.
	 */
	public void loadHighscores() {
		SharedPreferences highscore = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		for (int i = 0; i < 10; i++) {
			highscores[i] = highscore.getInt("score" + i, 0);
			highscoreNames[i] = highscore.getString("name" + i, "---");
		}
	}

	/**
	 * Ends a finished run: reloads the saved table, starts the highscore entry screen with the
	 * score when it qualifies, then returns to the main menu.
	 */
	public void finishGame() {
		// offer highscore entry if the score beats the lowest saved one
		loadHighscores();
		// Slot 9 is treated as the lowest, so the saved table is expected to run highest first; a
		// score equal to it does not qualify.
		if (score > highscores[9]) {
			try {
				// The activity is looked up by name in the app's package at run time; if no such
				// class exists, the error is printed and the game still returns to the menu.
				Class c = Class
						.forName(context.getPackageName() + ".EnterHiscore");
				Intent i = new Intent(context, c).putExtra("score", score);
				context.startActivity(i);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// go back to main menu
		gameState = stateNone;
		// The score is cleared only after it has been copied into the Intent extra.
		score = 0;
	}

	/**
	 * Starts the activity named ShowAd in the app's package if it exists; updateGame calls it at
	 * the moment of a deadly hit.
	 */
	public void showAd() {
		try {
			Class c = Class.forName(context.getPackageName() + ".ShowAd");
			Intent i = new Intent(context, c);
			context.startActivity(i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once per running frame, after distance advances. The ranges do not overlap, so at
	 * most one wave acts per frame: the first spawns every 30 frames and the rest every 20.
	 * Difficulty is 8 up to 4000, 10 from there and 15 from 10000. With frames more than 25 ms
	 * apart, reaching distance 500 takes at least 12.5 seconds.
	 */
	public void scheduleWaves() {
		spawnWave(0, 500, new int[] { car1Lane1, car1Lane2, car3Lane3,
				car3Lane4, stone2Lane5, treeLane5, stone2Lane0, stone3Lane5 },
				70, 8);
		spawnWave(500, 1000, new int[] { car1Lane1, car2Lane2, car3Lane3,
				car3Lane4, starLane1, stone2Lane0, stone3Lane5 }, 80, 8);
		spawnWave(1000, 2000, new int[] { car2Lane1, car2Lane2, car3Lane4,
				starLane3, stone2Lane5, treeLane5, stone2Lane0 }, 80, 8);
		spawnWave(2000, 3000, new int[] { car2Lane1, car2Lane2, car3Lane4,
				car3Lane3, starLane3, stone2Lane5, treeLane5, stone2Lane0,
				stone3Lane5 }, 80, 8);
		spawnWave(3000, 4000, new int[] { car1Lane1, car2Lane2, car4Lane4,
				car3Lane3, starLane3, starLane1, stone2Lane5, treeLane5,
				stone2Lane0 }, 80, 8);
		spawnWave(4000, 5000, new int[] { car2Lane1, car2Lane2, car4Lane4,
				car4Lane3, starLane3, stone2Lane5, treeLane5, stone2Lane0 }, 80,
				10);
		spawnWave(5000, 6000, new int[] { car2Lane1, car2Lane2, car4Lane4,
				car4Lane3, stone2Lane5, treeLane5, stone2Lane0 }, 80, 10);
		spawnWave(6000, 7000, new int[] { car2Lane1, car2Lane2, car3Lane4,
				car3Lane3, starLane3, stone2Lane5, treeLane5, stone2Lane0 }, 80,
				10);
		spawnWave(7000, 8000, new int[] { car1Lane1, car2Lane2, car4Lane4,
				car3Lane3, stone2Lane5, treeLane5, stone2Lane0 }, 80, 10);
		spawnWave(8000, 9000, new int[] { car2Lane1, car2Lane2, car4Lane4,
				car4Lane3, starLane1, stone2Lane5, treeLane5, stone2Lane0 }, 80,
				10);
		spawnWave(9000, 10000, new int[] { car2Lane1, car2Lane2, car4Lane4,
				car4Lane3, starLane1, starLane3, stone2Lane5, treeLane5,
				stone2Lane0, stone3Lane5 }, 80, 10);
		// until -1 makes this last wave open-ended.
		spawnWave(10000, -1, new int[] { car2Lane1, car2Lane2, car4Lane4,
				car4Lane3, starLane1, starLane3, stone2Lane5, treeLane5,
				stone2Lane0, stone3Lane5 }, 80, 15);
	}

	/**
	 * Scales each loaded bitmap to a share of the screen width, keeping its aspect ratio, builds
	 * the road tile positions and sets up the paints, then marks the view initialized. It needs
	 * screenWidth and screenHeight from the canvas. On a 1080-wide screen, obstacles and the
	 * motorcycle become 140 pixels wide, menu buttons 432 and their hover copies 540.
	 */
	public void initScaledResources() {
		// Height follows the aspect ratio: a 200 by 300 source scaled to 140.4 wide gets 210.6,
		// truncated to 210.
		for (int i = 0; i < obstacleBitmaps.length; i++) {
			obstacleBitmaps[i] = Bitmap.createScaledBitmap(
					obstacleBitmaps[i],
					(int) (screenWidth * 0.13f),
					(int) (screenWidth * 0.13f / obstacleBitmaps[i].getWidth() * obstacleBitmaps[i]
							.getHeight()), true);
		}

		playButton = Bitmap.createScaledBitmap(playButton,
				(int) (screenWidth * 0.4f), (int) (screenWidth * 0.4f
						/ playButton.getWidth() * playButton.getHeight()), true);
		carButton = Bitmap.createScaledBitmap(carButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / carButton.getWidth() * carButton
						.getHeight()), true);
		busButton = Bitmap.createScaledBitmap(busButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / busButton.getWidth() * busButton
						.getHeight()), true);
		truckButton = Bitmap.createScaledBitmap(truckButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / truckButton.getWidth() * truckButton
						.getHeight()), true);
		optionsButton = Bitmap.createScaledBitmap(optionsButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / optionsButton.getWidth() * optionsButton
						.getHeight()), true);
		highscoresButton = Bitmap.createScaledBitmap(highscoresButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / highscoresButton.getWidth() * highscoresButton
						.getHeight()), true);
		exitButton = Bitmap.createScaledBitmap(exitButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / exitButton.getWidth() * exitButton
						.getHeight()), true);
		homeButton = Bitmap.createScaledBitmap(homeButton,
				(int) (screenWidth * 0.4f),
				(int) (screenWidth * 0.4f / homeButton.getWidth() * homeButton
						.getHeight()), true);

		// Hover copies are scaled from the buttons just scaled above, to 1.25 times their width.
		playButtonHover = Bitmap.createScaledBitmap(playButton,
				(int) (screenWidth * 0.5f), (int) (screenWidth * 0.5f
						/ playButton.getWidth() * playButton.getHeight()), true);
		carButtonHover = Bitmap.createScaledBitmap(carButton, (int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / carButton.getWidth() * carButton
						.getHeight()), true);
		busButtonHover = Bitmap.createScaledBitmap(busButton, (int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / busButton.getWidth() * busButton
						.getHeight()), true);
		truckButtonHover = Bitmap.createScaledBitmap(truckButton,
				(int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / truckButton.getWidth() * truckButton
						.getHeight()), true);
		optionsButtonHover = Bitmap.createScaledBitmap(optionsButton,
				(int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / optionsButton.getWidth() * optionsButton
						.getHeight()), true);
		highscoresButtonHover = Bitmap.createScaledBitmap(highscoresButton,
				(int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / highscoresButton.getWidth() * highscoresButton
						.getHeight()), true);
		exitButtonHover = Bitmap.createScaledBitmap(exitButton,
				(int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / exitButton.getWidth() * exitButton
						.getHeight()), true);
		homeButtonHover = Bitmap.createScaledBitmap(homeButton, (int) (screenWidth * 0.5f),
				(int) (screenWidth * 0.5f / homeButton.getWidth() * homeButton
						.getHeight()), true);

		boostButton = Bitmap.createScaledBitmap(boostButton,
				(int) (screenWidth * 0.1f),
				(int) (screenWidth * 0.1f / boostButton.getWidth() * boostButton
						.getHeight()), true);
		// The pressed boost image is the normal one enlarged from 10% to 13% of the screen width.
		boostButtonPressed = Bitmap.createScaledBitmap(boostButton,
				(int) (screenWidth * 0.13f),
				(int) (screenWidth * 0.13f / boostButton.getWidth() * boostButton
						.getHeight()), true);

		pauseButton = Bitmap.createScaledBitmap(pauseButton,
				(int) (screenWidth * 0.07f),
				(int) (screenWidth * 0.07f / pauseButton.getWidth() * pauseButton
						.getHeight()), true);
		pausePlayButton = Bitmap.createScaledBitmap(pausePlayButton,
				(int) (screenWidth * 0.07f),
				(int) (screenWidth * 0.07f / pausePlayButton.getWidth() * pausePlayButton
						.getHeight()), true);
		cloudImage = Bitmap.createScaledBitmap(cloudImage,
				(int) (screenWidth * 0.02f),
				(int) (screenWidth * 0.02f / cloudImage.getWidth() * cloudImage
						.getHeight()), true);

		instructionImage = Bitmap.createScaledBitmap(
				instructionImage,
				(int) (screenWidth * 0.25f),
				(int) (screenWidth * 0.25f / instructionImage.getWidth() * instructionImage
						.getHeight()), true);

		soundOnButton = Bitmap.createScaledBitmap(soundOnButton,
				(int) (screenWidth * 0.09f),
				(int) (screenWidth * 0.09f / soundOnButton.getWidth() * soundOnButton
						.getHeight()), true);
		soundOffButton = Bitmap.createScaledBitmap(soundOffButton,
				(int) (screenWidth * 0.09f),
				(int) (screenWidth * 0.09f / soundOffButton.getWidth() * soundOffButton
						.getHeight()), true);
		musicOnButton = Bitmap.createScaledBitmap(musicOnButton,
				(int) (screenWidth * 0.09f),
				(int) (screenWidth * 0.09f / musicOnButton.getWidth() * musicOnButton
						.getHeight()), true);
		musicOffButton = Bitmap.createScaledBitmap(musicOffButton,
				(int) (screenWidth * 0.09f),
				(int) (screenWidth * 0.09f / musicOffButton.getWidth() * musicOffButton
						.getHeight()), true);

		starImage = Bitmap.createScaledBitmap(starImage,
				(int) (screenWidth * 0.1f),
				(int) (screenWidth * 0.1f / starImage.getWidth() * starImage
						.getHeight()), true);

		// The street tile spans the full width; the menu tile below spans the full height instead
		// and is tiled sideways by drawFrame.
		streetImage = Bitmap.createScaledBitmap(streetImage, screenWidth,
				(int) (screenWidth * 1f / streetImage.getWidth() * streetImage
						.getHeight()), true);

		menuStreetImage = Bitmap.createScaledBitmap(menuStreetImage,
				(int) (screenHeight * 1f / menuStreetImage.getHeight() * menuStreetImage.getWidth()), screenHeight, true);

		motorcycleImage = Bitmap
				.createScaledBitmap(
						motorcycleImage,
						(int) (screenWidth * 0.13f),
						(int) (screenWidth * 0.13f / motorcycleImage.getWidth() * motorcycleImage
								.getHeight()), true);

		// As many tiles as fit, plus two: an 800-pixel screen with 300-pixel tiles gives 800 / 300
		// + 2 = 4 tiles, starting at -300, 0, 300 and 600, so one begins above the top edge.
		roadY = new float[(screenHeight / streetImage.getHeight()) + 2];
		for (int i = 0; i < roadY.length; i++) {
			roadY[i] = (streetImage.getHeight() * i) - streetImage.getHeight();
		}

		// Loaded from the app's assets; the same Typeface is set on every text paint.
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"forte.ttf");

		scorePaint.setARGB(255, 222, 222, 222);
		scorePaint.setTypeface(font);
		scorePaint.setTextSize(dpToPx(20));
		scorePaint.setAntiAlias(true);

		scoreStrokePaint.setARGB(255, 40, 40, 40);
		scoreStrokePaint.setTypeface(font);
		scoreStrokePaint.setTextSize(dpToPx(15));
		scoreStrokePaint.setAntiAlias(true);
		scoreStrokePaint.setStyle(Paint.Style.STROKE);
		scoreStrokePaint.setStrokeWidth(7);

		titlePaint.setTypeface(font);
		titlePaint.setARGB(255, 230, 230, 230);
		titlePaint.setTextSize(dpToPx(30));
		titlePaint.setAntiAlias(true);

		titleStrokePaint.setTypeface(font);
		titleStrokePaint.setTextSize(dpToPx(30));
		titleStrokePaint.setARGB(255, 0, 0, 0);
		titleStrokePaint.setStyle(Paint.Style.STROKE);
		titleStrokePaint.setStrokeWidth(4);
		titleStrokePaint.setAntiAlias(true);

		instructionPaint.setTypeface(font);
		instructionPaint.setARGB(255, 222, 222, 222);
		instructionPaint.setTextSize(dpToPx(16));
		instructionPaint.setAntiAlias(true);

		countdownPaint.setTypeface(font);
		countdownPaint.setAntiAlias(true);
		countdownPaint.setTextSize(dpToPx(20));
		countdownPaint.setARGB(255, 222, 222, 222);

		highlightPaint.setARGB(80, 222, 222, 222);
		pauseOverlayPaint.setARGB(150, 0, 0, 0);
		sliderActivePaint.setARGB(150, 255, 218, 94);
		accentPaint.setARGB(255, 38, 134, 181);
		sliderPaint.setARGB(255, 40, 40, 40);
		sliderTrackPaint.setARGB(255, 222, 222, 222);

		// Set last, so drawFrame keeps calling this method until a call completes.
		initialized = true;
	}

	/**
	 * Advances one frame of play and does nothing outside statePlaying or while the instructions
	 * or the pause overlay are up. During the countdown it only recomputes the seconds left. After
	 * that, each call steers the player, adjusts speed, scrolls and recycles road tiles, advances
	 * distance, spawns obstacles, moves them, and handles scoring and collisions. Speeds are per
	 * call, so movement depends on how often run() calls it.
	 */
	public void updateGame() {
		if (gameState == statePlaying) {
			if (showInstructions) {
				// waiting for the player to dismiss the instructions
			}

			else if (paused) {

			}

			else if (!countdownDone) {
				currentTime = SystemClock.uptimeMillis();

				// Whole seconds since countdownStart count down from 3: after 2500 ms it reads 3 -
				// 2 = 1, and at 3000 ms it reaches 0 and ends the countdown.
				countdown = 3 - (int) ((currentTime - countdownStart) / 1000);

				if (countdown <= 0) {
					countdownDone = true;
				}

			}

			else {
				if ((screenWidth != -1) && (screenHeight != -1)) {
					// Top speed grows with difficulty and is truncated to whole dp before
					// conversion. With screenHeight 800 and difficulty 8, base 0.8 gives 6.4, then
					// 6 dp, which is 12 px at density 2; boost gives 9.6, 9 dp, 18 px. minSpeed on
					// the same screen is also 6 dp. Before a wave sets difficulty, 0.8 truncates
					// to 0.
					float base = screenHeight * 0.001f;
					float maxSpeed = dpToPx((int) ((base * difficulty) * (boostPressed ? 1.5f : 1f)));
					float minSpeed = dpToPx((int) (screenHeight * 0.008f));

					// The trail follows a point 0.7 tilted heights below the player's top edge.
					// Boosting raises its speed from 10 to 40 and lowers lifeBase from 7 to 5, and
					// its angle leans with the tilt.
					cloud.update(playerX, playerY
							+ tiltedVehicle.getHeight() * 0.7f);
					cloud.speed = boostPressed ? 40 : 10;
					cloud.lifeBase = boostPressed ? 5 : 7;
					cloud.angle = (int) (accelY * 5) + 180;

					// Sideways input is proportional to tilt beyond the calibration and to screen
					// height: on 800 pixels a difference of 1 gives 5.6. Dividing road speed by
					// screenHeight / 15 (integer, 53) means that at the start speed of 16, one
					// unit of tilt moves the player about 1.7 pixels a frame.
					float accelerationX = (boostPressed ? 1.0008f : 1f) * (screenHeight * ((accelY - calibrationY) * 0.007f));
					// sideways step scaled by the current scroll speed
					float bend = scrollSpeed / (screenHeight / 15) * accelerationX;

					// Keeps the player between 18% and 75% of the width; the clamp runs before
					// this frame's bend is added, so the position can sit up to one bend past a
					// limit until the next call.
					if (playerX > screenWidth * 0.75f) {
						playerVelocityX = -Math.abs(playerVelocityX / 20);
						playerX = screenWidth * 0.75f;
					}

					if (playerX < screenWidth * 0.18f) {
						playerVelocityX = Math.abs(playerVelocityX / 20);
						playerX = screenWidth * 0.18f;
					}					
					
					// Rebuilt every frame with the bend taken as degrees, so the hitbox and the
					// resting line follow the lean.
					tiltVehicleBitmap(bend);
					
					// Above the resting line the player drifts down 1.01 pixels a frame, or rises
					// 1.001 while boosting unless within one sprite height of the top. At or below
					// the line, boosting lifts it 1.002 and otherwise it holds. Letting go of
					// boost therefore lets the player sink back to the line.
					if (playerY < screenHeight - tiltedVehicle.getHeight() * 1.5f) {
						if (playerY > tiltedVehicle.getHeight()) {
							playerY += boostPressed ? -1.001f : 1.01f;
						} else {
							playerY += 1.01f;
						}
					}
					
					else {
						playerY -= boostPressed ? 1.002f : 0f;
					}

					// Boost adds 2 pixels a frame of speed while under the cap.
					if (scrollSpeed < maxSpeed) {
						scrollSpeed += (boostPressed ? 2 : 0);
					}

					playerX += bend;

					// Turning costs speed: the margin screenHeight * 0.007 minus the absolute bend
					// (5.6 minus bend on 800 pixels) is added at a tenth per frame. A bend of 8
					// gives -2.4, slowing by 0.24 a frame while above minSpeed; a bend of 2 gives
					// +3.6, speeding up by 0.36 while below maxSpeed.
					if ((scrollSpeed > minSpeed)
							&& (((screenHeight * 0.007f) - Math
									.abs(bend)) < 0)) {
						scrollSpeed += ((screenHeight * 0.007f) - Math
								.abs(bend)) / 10;
					}

					if ((scrollSpeed < maxSpeed)
							&& (((screenHeight * 0.007f) - Math
									.abs(bend)) > 0)) {
						scrollSpeed += ((screenHeight * 0.007f) - Math
								.abs(bend)) / 10;
					}

					// Boost adds one extra pixel to the road's scroll but not to the obstacles.
					for (int i = 0; i < roadY.length; i++) {
						roadY[i] += scrollSpeed + (boostPressed ? 1 : 0);
					}

					// A tile that has gone below the screen moves to just above the topmost one;
					// lowest ends up as the smallest y, that of the highest tile, and 100000 only
					// seeds the search. With tiles at -300, 0, 300 and 820 on an 800-pixel screen,
					// the last moves to -600.
					for (int i = 0; i < roadY.length; i++) {
						if (roadY[i] > screenHeight) {
							float lowest = 100000;
							for (int j = 0; j < roadY.length; j++) {
								if (roadY[j] < lowest) {
									lowest = roadY[j];
								}
							}
							roadY[i] = lowest - streetImage.getHeight();
						}
					}

					// distance advances before scheduleWaves, so the wave tests see this frame's
					// value.
					distance++;

					scheduleWaves();

					for (int i = 0; i <= obstacleX.size() - 1; i++) {
						// The new position is truncated back into a boxed Integer, so the fraction
						// of each step is dropped. At the start speed of 16 on an 800-pixel
						// screen, car1's offset of 16 cancels the road speed and the car holds its
						// place on screen.
						obstacleY
								.set(i,
										(int) ((Integer) obstacleY.get(i)
												+ scrollSpeed
												- speedDeltas[(Integer) obstacleType
														.get(i)]
														* screenHeight
														* 0.0005f));

						// Once an obstacle is 100 pixels past the bottom it is dropped; a positive
						// scoreDelta pays out with the score sound and the rising star at its
						// column near the bottom edge.
						if (((Integer) obstacleY.get(i)) > screenHeight + 100) {
							if (scoreDeltas[(Integer) obstacleType.get(i)] > 0) {
								score += scoreDeltas[(Integer) obstacleType
										.get(i)];
								if (scoreSoundId != 0 && !soundMuted) {
									soundPool.play(scoreSoundId, 1, 1, 0, 0, 0);
								}
								scorePopTimer = 20;
								scorePopX = (Integer) obstacleX.get(i)
										- obstacleBitmaps[(Integer) obstacleType
												.get(i)].getWidth() / 2;
								scorePopY = screenHeight - screenHeight / 30;
							}

							obstacleX.remove(i);
							obstacleY.remove(i);
							obstacleType.remove(i);
						}

						else {
							// The player's box is the middle half of the tilted sprite's width and
							// the top half of its height, starting at playerY; obstacles use their
							// full bitmap centred on their stored point.
							if (rectsOverlap(
									(Integer) obstacleX.get(i)
											- obstacleBitmaps[(Integer) obstacleType
													.get(i)].getWidth() / 2,
									(Integer) obstacleY.get(i)
											- obstacleBitmaps[(Integer) obstacleType
													.get(i)].getHeight() / 2,
									obstacleBitmaps[(Integer) obstacleType
											.get(i)].getWidth(),
									obstacleBitmaps[(Integer) obstacleType
											.get(i)].getHeight(),
									(int) playerX - tiltedVehicle.getWidth()
											/ 4, (int) playerY,
									tiltedVehicle.getWidth() / 2,
									tiltedVehicle.getHeight() / 2)) {
								// Hitting a type with a negative score delta counts as a pickup:
								// subtracting the negative delta raises the score, e.g. starLane1
								// with delta -10 adds 10. Any other type ends the run.
								if (scoreDeltas[(Integer) obstacleType.get(i)] < 0) {
									score -= scoreDeltas[(Integer) obstacleType
											.get(i)];
									if (scoreSoundId != 0 && !soundMuted) {
										soundPool.play(scoreSoundId, 1, 1, 0,
												0, 0);
									}
								}

								else {
									// A deadly hit switches to the game-over screen, stops the
									// music and starts the ad screen; the obstacle is still
									// removed below and the rest of this pass still runs.
									gameState = stateGameOver;
									music.stop();
									showAd();
								}

								obstacleX.remove(i);
								obstacleY.remove(i);
								obstacleType.remove(i);
							}
						}
					}
					// The pop lasts 20 frames and rises 4 pixels on each, 80 in all.
					if (scorePopTimer > 0) {
						scorePopTimer--;
						scorePopY -= 4;
					}
				}
			}
		}
	}

	/**
	 * Stops the loop thread and waits for it to end, stops the music during a run, and unregisters
	 * the sensor. Only a run that is past its instructions and countdown is marked paused, so it
	 * comes back under the pause overlay; earlier phases are left unpaused.
	 */
	public void pauseGame() {
		running = false;
		if (gameState == statePlaying) {
			music.stop();
		}

		if ((gameState == statePlaying) && countdownDone && !showInstructions) {
			paused = true;
		}

		try {
			gameThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Cleared so that the next thread resumeGame creates is the only one referenced.
		gameThread = null;
		sensorManager.unregisterListener(this);
	}

	/**
	 * Counterpart of pauseGame: sets running before starting the new thread, so the loop condition
	 * holds on its first check, and registers the accelerometer again.
	 */
	public void resumeGame() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onLongClick(View v) {

		return false;
	}

	/**
	 * Stores tilt for the loop thread. By default accelY is the negated second sensor value and
	 * accelX the first; with axesSwapped, accelX takes the second and accelY the negated first.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (axesSwapped) {
			accelX = event.values[1];
			accelY = -event.values[0];
		} else {
			this.accelY = -event.values[1];
			this.accelX = event.values[0];
		}
	}

	/**
	 * Handles all input by action. ACTION_DOWN sets highlight flags and boost and flips the music
	 * and sound toggles; ACTION_UP clears every flag and then performs the button action for the
	 * current screen. Hit boxes repeat the centre-based positions drawFrame uses, sized by the
	 * unhovered bitmaps, and other actions such as moves change nothing. Returning true keeps the
	 * gesture's later events coming here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		float touchX = event.getX();
		float touchY = event.getY();

		// Flags are cleared before any action, so a release anywhere ends boost and every hover
		// highlight.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			sliderPressed = false;
			playPressed = false;
			optionsPressed = false;
			exitPressed = false;
			highscoresPressed = false;
			homePressed = false;
			menuPressed = false;
			boostPressed = false;

			if (gameState == stateSettings) {
				// Same box as the drawn slider track; releasing over it stores the current tilt as
				// the new zero.
				if (pointInRect(screenWidth / 2 - screenWidth / 4, screenHeight
						/ 2 - screenWidth / 20, screenWidth / 2,
						screenWidth / 10, (int) touchX, (int) touchY)) {
					calibrationX = this.accelX;
					calibrationY = this.accelY;
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}

				if (pointInRect((int) (screenWidth * 0.8f) - homeButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - homeButton
						.getHeight() / 2), homeButton.getWidth(),
						homeButton.getHeight(), (int) touchX, (int) touchY)) {
					gameState = stateNone;
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}
			}

			else if (gameState == stateHighscores) {
				if (pointInRect((int) (screenWidth * 0.8f) - homeButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - homeButton
						.getHeight() / 2), homeButton.getWidth(),
						homeButton.getHeight(), (int) touchX, (int) touchY)) {
					gameState = stateNone;
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}
			}

			else if (gameState == stateNone) {
				// Play on the main menu prepares a run the same way resetGame does, but goes to
				// vehicle selection first; resetGame repeats all of it when a vehicle is picked.
				if (pointInRect((int) (screenWidth * 0.4f) - playButton
						.getWidth() / 2, (int) (screenHeight * 0.15f - playButton
						.getHeight() / 2), playButton.getWidth(),
						playButton.getHeight(), (int) touchX, (int) touchY)) {
					while (!obstacleX.isEmpty()) {
						obstacleX.remove(0);
						obstacleY.remove(0);
						obstacleType.remove(0);
					}

					countdownStart = SystemClock.uptimeMillis();
					countdownDone = false;

					playerX = screenWidth / 2;
					tiltVehicleBitmap(0);
					scrollSpeed = screenHeight * 0.02f;
					playerY = (screenHeight - tiltedVehicle.getHeight() * 1.5f);

					showInstructions = true;

					score = 0;
					distance = 0;
					difficulty = 1;

					cloud = new ParticleField(cloudImage, 1, 20, 180, 1, 1, 10);
					cloud.offsetY = playerY + motorcycleImage.getHeight() / 4;
					cloud.offsetX = playerX;

					gameState = stateVehicleSelect;

					// Music already starts on the vehicle screen; picking a vehicle restarts it
					// through resetGame.
					if (!musicMuted) {
						music.release();
						music = MediaPlayer.create(activity, R.raw.music);
						music.start();
						music.setLooping(true);
					}
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}

				if (pointInRect((int) (screenWidth * 0.6f) - highscoresButton
						.getWidth() / 2, (int) (screenHeight * 0.4f - highscoresButton
						.getHeight() / 2), highscoresButton.getWidth(),
						highscoresButton.getHeight(), (int) touchX, (int) touchY)) {
					gameState = stateHighscores;
					loadHighscores();
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}

				if (pointInRect((int) (screenWidth * 0.35f) - optionsButton
						.getWidth() / 2, (int) (screenHeight * 0.65f - optionsButton
						.getHeight() / 2), optionsButton.getWidth(),
						optionsButton.getHeight(), (int) touchX, (int) touchY)) {
					gameState = stateSettings;
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}

				if (pointInRect((int) (screenWidth * 0.8f) - exitButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - exitButton
						.getHeight() / 2), exitButton.getWidth(),
						exitButton.getHeight(), (int) touchX, (int) touchY)) {
					System.exit(0);
					activity.finish();
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
				}
			}

			else if (gameState == stateVehicleSelect) {
				// Each vehicle button starts a run through resetGame and then records the type;
				// ACTION_DOWN on the same button has already set it, so drawFrame sees the right
				// type either way.
				if (pointInRect((int) (screenWidth * 0.4f) - playButton
						.getWidth() / 2, (int) (screenHeight * 0.15f - playButton
						.getHeight() / 2), playButton.getWidth(),
						playButton.getHeight(), (int) touchX, (int) touchY)) {
					resetGame();
					vehicleType = 1;
				}

				if (pointInRect((int) (screenWidth * 0.6f) - carButton
						.getWidth() / 2, (int) (screenHeight * 0.4f - carButton
						.getHeight() / 2), carButton.getWidth(),
						carButton.getHeight(), (int) touchX, (int) touchY)) {
					resetGame();
					vehicleType = 2;
				}

				if (pointInRect((int) (screenWidth * 0.35f) - busButton
						.getWidth() / 2, (int) (screenHeight * 0.65f - busButton
						.getHeight() / 2), busButton.getWidth(),
						busButton.getHeight(), (int) touchX, (int) touchY)) {
					resetGame();
					vehicleType = 3;
				}

				if (pointInRect((int) (screenWidth * 0.8f) - truckButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - truckButton
						.getHeight() / 2), truckButton.getWidth(),
						truckButton.getHeight(), (int) touchX, (int) touchY)) {
					resetGame();
					vehicleType = 4;
				}
			}

			 else if (gameState == statePlaying) {
				// The first tap of a run hides the instructions from anywhere on screen and
				// restarts the countdown clock from that moment.
				if (showInstructions) {
					if (beepSoundId != 0 && !soundMuted) {
						soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
					}
					showInstructions = false;
					countdownStart = SystemClock.uptimeMillis();
				}

				else if (countdownDone) {
					// After the countdown the pause button toggles pause, and while paused a tap
					// anywhere else also resumes; taps during the countdown do nothing.
					if (pointInRect((int) (screenWidth * 0.74f - pauseButton
							.getWidth() / 2),
							(int) (pauseButton.getHeight() * 0.2f),
							pauseButton.getWidth(), pauseButton.getHeight(),
							(int) touchX, (int) touchY)) {
						if (paused) {
							paused = false;
							if (!musicMuted) {
								music.release();
								music = MediaPlayer.create(activity,
										R.raw.music);
								music.start();
								music.setLooping(true);
							}
						} else {
							paused = true;
							music.stop();
						}

						if (beepSoundId != 0 && !soundMuted) {
							soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
						}
					}

					else if (paused) {
						if (beepSoundId != 0 && !soundMuted) {
							soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
						}
						paused = false;
						if (!musicMuted) {
							music.release();
							music = MediaPlayer.create(activity, R.raw.music);
							music.start();
							music.setLooping(true);
						}
					}
				}
			}

			 else if (gameState == stateGameOver) {
				// On the game-over screen any release goes through finishGame.
				finishGame();
				if (beepSoundId != 0 && !soundMuted) {
					soundPool.play(beepSoundId, 1, 1, 0, 0, 0);
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (gameState == stateSettings) {
				if (pointInRect(screenWidth / 2 - screenWidth / 4, screenHeight
						/ 2 - screenWidth / 20, screenWidth / 2,
						screenWidth / 10, (int) touchX, (int) touchY)) {
					sliderPressed = true;
				}

				if (pointInRect((int) (screenWidth * 0.8f) - homeButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - homeButton
						.getHeight() / 2), homeButton.getWidth(),
						homeButton.getHeight(), (int) touchX, (int) touchY)) {
					homePressed = true;
				}
			}

			else if (gameState == stateHighscores) {
				if (pointInRect((int) (screenWidth * 0.8f) - homeButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - homeButton
						.getHeight() / 2), homeButton.getWidth(),
						homeButton.getHeight(), (int) touchX, (int) touchY)) {
					homePressed = true;
				}
			}

			else if (gameState == stateNone) {
				if (pointInRect((int) (screenWidth * 0.4f) - playButton
						.getWidth() / 2, (int) (screenHeight * 0.15f - playButton
						.getHeight() / 2), playButton.getWidth(),
						playButton.getHeight(), (int) touchX, (int) touchY)) {
					playPressed = true;
				}

				if (pointInRect((int) (screenWidth * 0.6f) - highscoresButton
						.getWidth() / 2, (int) (screenHeight * 0.4f - highscoresButton
						.getHeight() / 2), highscoresButton.getWidth(),
						highscoresButton.getHeight(), (int) touchX, (int) touchY)) {
					highscoresPressed = true;
				}

				if (pointInRect((int) (screenWidth * 0.35f) - optionsButton
						.getWidth() / 2, (int) (screenHeight * 0.65f - optionsButton
						.getHeight() / 2), optionsButton.getWidth(),
						optionsButton.getHeight(), (int) touchX, (int) touchY)) {
					optionsPressed = true;
				}

				if (pointInRect((int) (screenWidth * 0.8f) - exitButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - exitButton
						.getHeight() / 2), exitButton.getWidth(),
						exitButton.getHeight(), (int) touchX, (int) touchY)) {
					exitPressed = true;
				}
			}
			
			else if (gameState == stateVehicleSelect) {
				if (pointInRect((int) (screenWidth * 0.4f) - playButton
						.getWidth() / 2, (int) (screenHeight * 0.15f - playButton
						.getHeight() / 2), playButton.getWidth(),
						playButton.getHeight(), (int) touchX, (int) touchY)) {
					playPressed = true;
					vehicleType = 1;
				}

				if (pointInRect((int) (screenWidth * 0.6f) - highscoresButton
						.getWidth() / 2, (int) (screenHeight * 0.4f - highscoresButton
						.getHeight() / 2), highscoresButton.getWidth(),
						highscoresButton.getHeight(), (int) touchX, (int) touchY)) {
					highscoresPressed = true;
					vehicleType = 2;
				}

				if (pointInRect((int) (screenWidth * 0.35f) - optionsButton
						.getWidth() / 2, (int) (screenHeight * 0.65f - optionsButton
						.getHeight() / 2), optionsButton.getWidth(),
						optionsButton.getHeight(), (int) touchX, (int) touchY)) {
					optionsPressed = true;
					vehicleType = 3;
				}

				if (pointInRect((int) (screenWidth * 0.8f) - exitButton
						.getWidth() / 2, (int) (screenHeight * 0.85f - exitButton
						.getHeight() / 2), exitButton.getWidth(),
						exitButton.getHeight(), (int) touchX, (int) touchY)) {
					exitPressed = true;
					vehicleType = 4;
				}
			}
			 else if (gameState == statePlaying) {
				// Boost lasts only while the pressing finger stays down; the next ACTION_UP clears
				// it.
				if (pointInRect(
						(int) (screenWidth * 0.88f - boostButton.getWidth() / 2),
						(int) (screenHeight * 0.88f - boostButton.getHeight() / 2),
						boostButton.getWidth(), boostButton.getHeight(),
						(int) touchX, (int) touchY)) {
					boostPressed = true;
				}
			}

			// Music and sound toggles act on press rather than release, and only on the screens
			// that draw them.
			if ((gameState == statePlaying) || (gameState == stateNone) || (gameState == stateVehicleSelect)) {
				if (pointInRect((int) (screenWidth * 0.95f
						- musicOffButton.getWidth() / 2), (int) (musicOffButton
						.getHeight() * 0.12f), musicOffButton.getWidth(),
						musicOffButton.getHeight(), (int) touchX, (int) touchY)) {
					if (musicMuted) {
						musicMuted = false;
						// Unmuting during play restarts the track only if nothing is playing; on
						// the menus it stays silent until the vehicle screen or a run starts it.
						if ((gameState == statePlaying) && !music.isPlaying()) {
							music.release();
							music = MediaPlayer.create(activity, R.raw.music);
							music.start();
							music.setLooping(true);
						}
					} else {
						musicMuted = true;
						music.stop();
					}
				}

				if (pointInRect((int) (screenWidth * 0.86f)
						- soundOffButton.getWidth() / 2, (int) (soundOffButton
						.getHeight() * 0.12f), soundOffButton.getWidth(),
						soundOffButton.getHeight(), (int) touchX, (int) touchY)) {
					soundMuted = !soundMuted;
				}
			}
		}

		return true;
	}

	/**
	 * Loop body of gameThread: while running and the surface is valid, it updates and draws once
	 * when more than 25 ms have passed, and otherwise loops back to check the clock.
	 */
	@Override
	public void run() {
		while (running) {
			if (surfaceHolder.getSurface().isValid()) {
				currentTime = SystemClock.uptimeMillis();
				if ((currentTime - lastFrameTime) > 25) {
					updateGame();
					// lockCanvas can return null on this thread if the surface goes away between
					// the validity check and the lock; that frame is then not drawn.
					Canvas c = surfaceHolder.lockCanvas();
					if (c != null) {
						drawFrame(c);
						surfaceHolder.unlockCanvasAndPost(c);
					}
					// Taken after posting, so the 25 ms gap is measured from the end of the
					// previous frame, not from its start.
					lastFrameTime = SystemClock.uptimeMillis();
				}
			}
		}
	}
}
