/*
 * Animates one numeric property of an object from a start value to a target value over a fixed
 * number of frames. The constructors find the property's setter by reflection, and one of them
 * also reads the start value from the getter. Each update call moves one frame on, works out the
 * eased value and posts the setter call to the given Handler, and also invalidates the object if
 * it is a View. complete reports when the frames are used up or there is nothing to change, so a
 * caller keeps calling update until then.
 */
package com.galnodor.schlock.android.util.animation;

import android.os.Handler;
import android.view.View;

import java.lang.reflect.Method;

public class Animation {
	/**
	 * Counts update calls, not milliseconds.
	 */
	private int frameDuration = 30;
	private int currentFrame = 0;
	private float currentValue;
	private float targetValue;
	private float startValue;
	/**
	 * Cached target minus start; zero makes the animation count as complete before any frame runs.
	 */
	private float difference;
	private Object object;
	private Method method;
	/**
	 * Chooses an int setter and rounds each value before passing it.
	 */
	private boolean intValues = false;

	public enum AnimationEasing { Linear, QuadIn, QuadOut, QuadInOut, CubicIn, CubicOut, CubicInOut }
	private AnimationEasing easing = AnimationEasing.Linear;

	public Animation(Object object, String propertyName, float startValue, float targetValue, boolean isInt) {
		this.object = object;
		this.startValue = startValue;
		this.currentValue = startValue;
		this.targetValue = targetValue;
		this.difference = targetValue - startValue;
		this.intValues = isInt;

		// A property named zoomScale becomes setZoomScale; an empty name makes substring throw.
		String methodName = "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
		Class<?> objectClass = object.getClass();

		try {
			if(isInt)
				method = objectClass.getMethod(methodName, int.class);
			else
				method = objectClass.getMethod(methodName, float.class);

		}catch(Exception ex) {
			throw new IllegalArgumentException("Could not find setter " + methodName + " on class " + objectClass.getName());
		}
	}

	public Animation(Object object, String propertyName, float startValue, float targetValue) {
		this(object, propertyName, startValue, targetValue, false);
	}

	public Animation(Object object, String propertyName, float targetValue) {
		// Delegates with a start of 0 so the setter is found first, then overwrites start, current
		// value and difference from the getter.
		this(object, propertyName, 0, targetValue);

		// Start value is read from the property's getter
		String methodName = "get" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
		Class<?> objectClass = object.getClass();
		Method getterMethod;

		try {
			getterMethod = objectClass.getMethod(methodName);
			// A getter that returns neither float nor Float fails this cast and is reported as a
			// missing getter.
			this.startValue = (Float)getterMethod.invoke(object);
			this.currentValue = this.startValue;
			this.difference = targetValue - this.startValue;

		}catch(Exception ex) {
			throw new IllegalArgumentException("Could not find getter " + methodName + " on class " + objectClass.getName());
		}
	}

	public boolean complete() {
		return currentFrame >= frameDuration || difference == 0;
	}

	public void update(Handler handler) {
		if(currentFrame >= frameDuration || difference == 0)
			return;

		currentFrame++;

		// The last frame takes the target exactly, so easing rounding never leaves the value
		// short.
		if(currentFrame >= frameDuration) {
			currentValue = targetValue;
		} else {
			switch (easing) {
			case Linear:
				currentValue = linearAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			case QuadIn:
				currentValue = quadInAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			case QuadOut:
				currentValue = quadOutAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			case QuadInOut:
				currentValue = quadInOutAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			case CubicIn:
				currentValue = cubicInAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			case CubicOut:
				currentValue = cubicOutAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			case CubicInOut:
				currentValue = cubicInOutAtFrame(currentFrame, startValue, difference, frameDuration);
				break;
			default:
				break;
			}
		}

		// The setter runs on the handler's thread and reads currentValue at that moment, not at
		// posting time.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Math.round of a float gives an int, which matches the int setter found in
					// the constructor.
					if(intValues)
						method.invoke(object, Math.round(currentValue));
					else
						method.invoke(object, currentValue);

					if(object instanceof View)
						((View)object).invalidate();

				}catch(Exception ex) {
					throw new IllegalArgumentException("Can't execute setter " + method.getName());
				}
			}
		});
	}

	/**
	 * t is the frame, b the start, c the change and d the frame count; start 0, target 60, 30
	 * frames: frame 15 gives 60*15/30+0 = 30.
	 */
	private float linearAtFrame(float t, float b, float c, float d) {
		return c * t / d + b;
	}

	private float quadInAtFrame(float t, float b, float c, float d) {
		t = t / d;
		return c * t * t + b;
	}

	private float quadOutAtFrame(float t, float b, float c, float d) {
		t = t / d;
		return -c * t * (t - 2) + b;
	}

	private float quadInOutAtFrame(float t, float b, float c, float d) {
		t = t / (d/2);
		if(t < 1) {
			return c / 2 * t * t + b;
		}else {
			t = t - 1;
			return -c / 2 * (t * (t - 2) - 1) + b;
		}
	}

	private float cubicInAtFrame(float t, float b, float c, float d) {
		t = t / d;
		return c * t * t * t + b;
	}

	/**
	 * With start 0, target 100 and 10 frames, frame 5 gives t = 0.5-1 = -0.5, so 100*(-0.125+1) =
	 * 87.5.
	 */
	private float cubicOutAtFrame(float t, float b, float c, float d) {
		t = t / d;
		t = t - 1;
		return c * (t * t * t + 1) + b;
	}

	private float cubicInOutAtFrame(float t, float b, float c, float d) {
		t = t / (d/2);
		if(t<1) {
			return c / 2 * t*t*t + b;
		}else {
			t = t - 2;
			return c / 2 * (t*t*t + 2) + b;
		}
	}

	public void setEasing(AnimationEasing easing) {
		this.easing = easing;
	}

	public void setFrameDuration(int frameDuration) {
		this.frameDuration = frameDuration;
	}
}
