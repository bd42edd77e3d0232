/*
 * Starts a fresh emulator with the options a subclass picks, then checks that the canvas chose the
 * named palette array, the game waits in state 0, the lane has no pin or ball down its middle and
 * the score sheet is drawn. Subclasses override options and palette only.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/* Jobs 1 and 10: the host starts the MIDlet, which shows the empty lane and
   the score sheet in the palette of the display's depth (colour here) */
public class StartTest
{
    String[] options()
    {
	return new String[ 0 ];
    }

    String palette()
    {
	return "COLOR_PALETTE";
    }

    @Test
    public void startShowsTheEmptyLaneAndTheScoreSheet() throws Exception
    {
	MIDlet midlet = Emulator.start( options() );
	Object canvas = Emulator.get( midlet, "canvas" );
	Object game = Emulator.get( canvas, "game" );
	assertSame( Emulator.get( canvas, palette() ), Emulator.get( canvas, "palette" ) );
	assertEquals( 0, Emulator.integer( game, "state" ) );

	/* no pin nor ball down the middle of the lane */
	int middle = Emulator.integer( canvas, "margin" ) + Emulator.integer( canvas, "iconWidth" ) / 2;
	// Rows 1 to iconHeight - 2 skip the lane's top and bottom edges.
	for ( int y = 1; y < Emulator.integer( canvas, "iconHeight" ) - 1; y++ )
	    assertEquals( Emulator.color( canvas, "PALETTE_ICON_FILL" ), Emulator.pixel( canvas, "backBuffer", middle, y ) );
	// A pixel just inside the score sheet's bottom-right corner.
	assertEquals( Emulator.color( canvas, "PALETTE_FRAME_FILL" ), Emulator.pixel( canvas, "backBuffer",
		      Emulator.integer( canvas, "framesX" ) + Emulator.integer( canvas, "framesWidth" ) - 2,
		      Emulator.integer( canvas, "framesHeight" ) - 2 ) );
    }
}
