/*
 * log prints to standard output only while the constant debugEnabled is true.
 */
package org.zalrelin.midp.bowling;

class DebugLog
{
    final static boolean debugEnabled = false;
    public static int counter;
    
    public static void log( String message )
    {
	if ( debugEnabled )
	    System.out.println( message );
    }
}
