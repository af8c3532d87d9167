package com.galnodor.schlock.android.util.animation;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A background thread that updates every animation about every 33 ms. With autoComplete set, it
 * ends once no animations remain.
 */
public class AnimationManager extends Thread {
	private Handler handler;
	private boolean running = true;
	private boolean autoComplete = false;
	// Synchronized, as the UI thread adds and clears animations while this thread updates them.
	private List<Animation> animations = Collections.synchronizedList(new ArrayList<Animation>());

	public AnimationManager(Handler handler, boolean autoComplete) {
		this.handler = handler;
		this.autoComplete = autoComplete;
	}

	public AnimationManager(Handler handler) {
		this(handler, false);
	}

	public void addAnimation(Animation animation) {
		animations.add(animation);
		// The thread starts on the first add. After the thread has ended, start() throws
		// IllegalThreadStateException.
		if(!super.isAlive())
			start();
	}

	public void removeAnimation(Animation animation) {
		if(animations.contains(animation))
			animations.remove(animation);
	}

	public void removeAllAnimations() {
		animations.clear();
	}

	public void cancel() {
		// The loop stops only after the current sleep and update pass.
		running = false;
	}

	public void run() {
		while(running) {
			try {
				Thread.sleep(33);

			}catch (Exception ex) { }

			List<Animation> completedAnimations = new ArrayList<Animation>();

			// Iterates a copy, so adds and clears from other threads can't break the loop.
			for(Animation ani : new ArrayList<Animation>(animations)) {
				ani.update(handler);
				if(ani.complete())
					completedAnimations.add(ani);
			}

			// Finished animations are removed after the loop.
			animations.removeAll(completedAnimations);

			if(autoComplete) {
				if(animations.isEmpty()) {
					running = false;
					return;
				}
			}
		}
	}
}
