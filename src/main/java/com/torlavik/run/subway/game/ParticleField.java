package com.torlavik.run.subway.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A fixed pool of 100 particles that respawn when they die and are drawn relative to a moving
 * origin.
 */
public class ParticleField {
	
	/**
	 * count must be set before the arrays below, because their sizes are read from it when the
	 * fields are initialised.
	 */
	int count = 100;
	
	float[] xs = new float[count];
	float[] ys = new float[count];
	float[] angles = new float[count];
	float[] lives = new float[count];
	float[] seeds = new float[count];
	Paint paint = new Paint();
	Bitmap bitmap;	
	
	int interval = 2; // Number of frames between particle updates
	int frameCounter = 0; // Counts frames to determine when to update the particles    
    int angle = -1; // The moving direction of the particles in degrees, -1 for a random direction per particle
    float offsetX, offsetY; // The position the particles are drawn around
    int speed = 1; // The moving speed of the particles
    int spreadX = 70, spreadY = 40; // Particle area range
    int lifeBase;
    
	public ParticleField(Bitmap bitmap, int interval, int speed, int angle, int spreadX, int spreadY, int lifeBase) {
		this.bitmap = bitmap;
		this.interval = interval;
		this.speed = speed;
		this.angle = angle;
		this.spreadX = spreadX;
		this.spreadY = spreadY;
		this.lifeBase = lifeBase;
    	
    	// Initialisation
    	for(int i=0; i<count; i++) {
    		// Set position as random
    		xs[i] = (float)(Math.random() * spreadX - Math.random() * spreadX);
    		// The difference of two random values gives an offset in (-spread, spread), more often
    		// near 0.
    		ys[i] = (float)(Math.random() * spreadY - Math.random() * spreadY);
    		// If angle is not set, set random angle for 360-degree coverage
    		if(angle == -1)
    			angles[i] = (int)(Math.random() * 360);
    		else // otherwise set to certain range
    			angles[i] = (float)((int)(Math.random() * 15) - Math.random() * 15 + angle);
    		// Sets a random life span, also used as alpha when drawing
    		lives[i] = (int)(Math.random() * lifeBase) + lifeBase;
    		// Sets a random seed per particle
    		seeds[i] = (int)(Math.random() * 100);
    	}    	
	}
	
	/**
	 * With interval 2, the particles move on every third call, because the counter has to exceed
	 * the interval.
	 */
	public void update(float x, float y) {
		offsetX = x;
		offsetY = y;
		frameCounter ++;
		if(frameCounter > interval) { // Only update particles every interval frames
			frameCounter = 0;
			for(int i=0; i<count; i++) {
				// Decrease particle life
				lives[i] --;
				if(lives[i] > 0) {
					// Move the particle a random step along its angle
					xs[i] += Math.cos(-((angles[i] * Math.PI / 180) - Math.PI / 2)) * (Math.random() * speed);
					ys[i] -= Math.sin(-((angles[i] * Math.PI / 180) - Math.PI / 2)) * (Math.random() * speed);
				}
				else {
					xs[i] = (float)(Math.random() * spreadX - Math.random() * spreadX);
		    		ys[i] = (float)(Math.random() * spreadY - Math.random() * spreadY);
					if(angle == -1)
		    			angles[i] = (int)(Math.random() * 360);
		    		else
		    			angles[i] = (float)((int)(Math.random() * 15) - Math.random() * 15 + angle);
					// A respawned particle gets a new position, angle and a life in [lifeBase,
					// 2*lifeBase); its seed is left unchanged.
					lives[i] = lifeBase + (int)(Math.random() * lifeBase);
				}
			}
		}
	}
	
	public void draw(Canvas canvas) {
		for(int i=0; i<count; i++) {
			// The remaining life is used directly as alpha, so a particle fades out as its life
			// drops toward 0.
			paint.setAlpha((int)lives[i]); // Update alpha value so particles do fade out
			canvas.drawBitmap(bitmap, offsetX + xs[i], offsetY + ys[i], paint);
		}
	}

}
