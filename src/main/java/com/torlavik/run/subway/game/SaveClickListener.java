/*
 * Passes the stored score and the name box's current text to the activity's addScore when save is
 * clicked.
 */
package com.torlavik.run.subway.game;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
	
	SaveClickListener(EnterHiscore enterHiscore)
	{
		this.hiscore = enterHiscore;
	}

	@Override
	public void onClick(View v) {
		hiscore.addScore(hiscore.score, hiscore.nameBox.getText().toString());
	}
	
	final EnterHiscore hiscore;
}
