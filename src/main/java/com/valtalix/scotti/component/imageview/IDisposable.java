/*
 * Single-method contract for objects that let callers release them via dispose.
 */
package com.valtalix.scotti.component.imageview;

public interface IDisposable
{	
	void dispose();
}
