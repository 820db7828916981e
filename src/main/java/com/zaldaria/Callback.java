/*
 * Receives an operation's outcome: a payload on success, or the payload plus error.
 */
package com.zaldaria;

public abstract interface Callback {
	public void onSuccess(Object payload);

	public void onError(Object payload, Throwable error);
}
