/*
 * Cubic ease-out from start at time zero to start+end at duration.
 */
package com.valtalix.scotti.component.imageview;

public class Cubic
{
	public static float easeOut(float time, float start, float end, float duration)
	{
		return end*((time=time/duration-1)*time*time + 1) + start;
	}
}
