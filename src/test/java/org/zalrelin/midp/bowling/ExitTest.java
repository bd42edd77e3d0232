/*
 * Starts its own emulator, begins a game, idles its thread and sends Exit, then checks that the
 * canvas drops the thread, the game reaches state 7, the thread ends within two seconds and the
 * MIDlet is no longer current.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/* Job 9: the Exit command stops the game thread and ends the MIDlet */
public class ExitTest
{
    @Test
    public void exitStopsTheGameThreadAndEndsTheMIDlet() throws Exception
    {
	MIDlet midlet = Emulator.start();
	DisplayAccess display = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
	Object canvas = Emulator.get( midlet, "canvas" );
	display.commandAction( (Command) Emulator.get( midlet, "newGameCommand" ) );
	// Held here because Exit clears the canvas's field.
	Thread thread = (Thread) Emulator.get( canvas, "thread" );
	assertTrue( thread.isAlive() );

	/* idles the game thread, as 2.0.1's serviceRepaints wakes one waiter only */
	Emulator.call( canvas, "hideNotify" );
	Thread.sleep( 250 );
	display.commandAction( (Command) Emulator.get( midlet, "exitCommand" ) );
	// The field is cleared and the state set before commandAction returns; the thread itself may
	// take longer, hence the join.
	assertNull( Emulator.get( canvas, "thread" ) );
	assertEquals( 7, Emulator.integer( Emulator.get( canvas, "game" ), "state" ) );
	thread.join( 2000 );
	assertFalse( thread.isAlive() );
	assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
    }
}
