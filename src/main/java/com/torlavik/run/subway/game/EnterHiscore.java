/*
 * Records a finished game's score in a ten-entry high-score table kept in the default shared
 * preferences. onCreate reads the score from the launching intent and wires the save button to a
 * SaveClickListener, which passes that score and the typed name to addScore. addScore reloads the
 * table, inserts the entry in descending order, writes all ten entries back and closes the screen.
 * The scores and names arrays are the state those steps share.
 */
package com.torlavik.run.subway.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class EnterHiscore extends Activity {
	
	/**
	 * Parallel arrays where entry i is scores[i] with names[i], kept highest first, so index 0 is
	 * the top score and index 9 the lowest kept.
	 */
	int[] scores = new int[10];
	String[] names = new String[10];
	/**
	 * Set in onCreate and read by SaveClickListener, so the name is taken from the box when save
	 * is pressed.
	 */
	EditText nameBox;
	int score;
	
	// Loads the scores from preferences
	public void loadScores()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	for (int i=0; i<10; i++)
    	{
    		// Keys run score0..score9 and name0..name9. Slots never saved read as 0 and "---", so
    		// on a fresh install any positive score makes the list.
    		scores[i] = prefs.getInt("score"+i, 0);
    		names[i] = prefs.getString("name"+i, "---");
    	}	
	}
	
	// Inserts the score into the list if it is high enough, then saves the list and closes the screen
	public void addScore(int newScore, String name)
	{
		System.out.println("ll" + newScore + name);
		// Reloading first makes the insert work on the stored table, not on whatever the arrays
		// held before.
		loadScores();
		boolean added = false;
		// Each block below tests one slot k, where newScore beats scores[k] but not scores[k-1].
		// It shifts slots k..8 down one, dropping the old slot 9, and writes the entry at k. Ties
		// go below the existing entry. Example: with a table of 50, 40, 30 then zeros, newScore 35
		// fails slots 0 and 1 and lands at slot 2, pushing 30 to slot 3.
		if (newScore > scores[0])
		{
			scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = scores[5]; names[6] = names[5];
			scores[5] = scores[4]; names[5] = names[4];
			scores[4] = scores[3]; names[4] = names[3];
			scores[3] = scores[2]; names[3] = names[2];
			scores[2] = scores[1]; names[2] = names[1];
			scores[1] = scores[0]; names[1] = names[0];
			scores[0] = newScore; names[0] = name; added = true;
		}
		
		// The added check is needed because after an insert the shifted array can pass a later
		// test again. With 60 inserted over 50, slot 1 would test 60 > 50 and 60 <= 60 and write
		// it twice.
		if ((newScore > scores[1]) && (newScore <= scores[0]) && (added == false))
		{
			scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = scores[5]; names[6] = names[5];
			scores[5] = scores[4]; names[5] = names[4];
			scores[4] = scores[3]; names[4] = names[3];
			scores[3] = scores[2]; names[3] = names[2];
			scores[2] = scores[1]; names[2] = names[1];
			scores[1] = newScore; names[1] = name; added = true;
		}
	    
	    if ((newScore > scores[2]) && (newScore <= scores[1]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = scores[5]; names[6] = names[5];
			scores[5] = scores[4]; names[5] = names[4];
			scores[4] = scores[3]; names[4] = names[3];
			scores[3] = scores[2]; names[3] = names[2];
			scores[2] = newScore; names[2] = name; added = true;
	    }
	    
	    if ((newScore > scores[3]) && (newScore <= scores[2]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = scores[5]; names[6] = names[5];
			scores[5] = scores[4]; names[5] = names[4];
			scores[4] = scores[3]; names[4] = names[3];
			scores[3] = newScore; names[3] = name; added = true;
	    }
	    
	    if ((newScore > scores[4]) && (newScore <= scores[3]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = scores[5]; names[6] = names[5];
			scores[5] = scores[4]; names[5] = names[4];
			scores[4] = newScore; names[4] = name; added = true;
	    }
	    
	    if ((newScore > scores[5]) && (newScore <= scores[4]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = scores[5]; names[6] = names[5];
			scores[5] = newScore; names[5] = name; added = true;
	    }
	    
	    if ((newScore > scores[6]) && (newScore <= scores[5]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = scores[6]; names[7] = names[6];
			scores[6] = newScore; names[6] = name; added = true;
	    }
	    
	    if ((newScore > scores[7]) && (newScore <= scores[6]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = scores[7]; names[8] = names[7];
			scores[7] = newScore; names[7] = name; added = true;
	    }
	    
	    if ((newScore > scores[8]) && (newScore <= scores[7]) && (added == false))
	    {
	    	scores[9] = scores[8]; names[9] = names[8];
			scores[8] = newScore; names[8] = name; added = true;
	    }
	    
	    if ((newScore > scores[9]) && (newScore <= scores[8]) && (added == false))
	    {
	    	scores[9] = newScore; names[9] = name;
	    }
	    
	    // Runs whether or not the score was inserted, so a score not above scores[9] still closes
	    // the screen after saving an unchanged table.
	    saveScores(); finish();
	}
	
	// Saves the current score list to preferences
	public void saveScores()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor pEditor = prefs.edit();
    	for (int i=0; i<10; i++)
		{
			pEditor.putInt("score"+i, scores[i]);
			pEditor.putString("name"+i, names[i]);
		}
    	// commit writes all twenty keys together and returns once stored. The reload then
    	// refreshes the arrays from what was written.
    	pEditor.commit(); loadScores();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Fullscreen
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.enterhiscore);
		score = getIntent().getIntExtra("score", 0);
		nameBox = (EditText)findViewById(R.id.namebox);
		Button saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveClickListener(this));
	}
}
