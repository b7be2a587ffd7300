package com.yh.dunno.uiObjects;

import android.graphics.Bitmap;

/**
 * One choice shown in a selection query.
 */
public class SelectionOption {

	//What to send back to server on vote
	public String optionId;

	//Resource Of bitmap. 
	public Bitmap resource;
}
