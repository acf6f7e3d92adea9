/*
 * Callback reporting whether an operation finished, as a boolean flag.
 */
package com.selsaro.ling2dworld.interfaced;

public interface IFinish {
	public void finish(boolean finished);
}
