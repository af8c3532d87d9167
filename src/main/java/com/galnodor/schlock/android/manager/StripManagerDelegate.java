/*
 * Callbacks StripManager runs on its handler's thread, with either a parsed strip or a readable
 * error text.
 */
package com.galnodor.schlock.android.manager;

import com.galnodor.schlock.android.model.StripFull;

public interface StripManagerDelegate {
	
	public void stripLoaded (StripFull strip);
	
	public void stripLoadFailed (String errorDescription); 
	
}
