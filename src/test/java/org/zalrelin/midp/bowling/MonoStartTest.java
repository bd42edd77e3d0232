/*
 * Reruns StartTest's check on the black-and-white device, expecting MONO_PALETTE.
 */
package org.zalrelin.midp.bowling;

/* Job 10: a black-and-white display gets the mono palette */
public class MonoStartTest extends StartTest
{
    String[] options()
    {
	return new String[] { "--device", "org/microemu/device/default/mono.xml" };
    }

    String palette()
    {
	return "MONO_PALETTE";
    }
}
