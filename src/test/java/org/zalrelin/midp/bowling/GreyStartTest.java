/*
 * Reruns StartTest's check on the grey device, expecting the canvas to have picked GRAY_PALETTE.
 */
package org.zalrelin.midp.bowling;

/* Job 10: a 4-level grey display gets the grey palette */
public class GreyStartTest extends StartTest
{
    String[] options()
    {
	return new String[] { "--device", "org/microemu/device/default/grey.xml" };
    }

    String palette()
    {
	return "GRAY_PALETTE";
    }
}
