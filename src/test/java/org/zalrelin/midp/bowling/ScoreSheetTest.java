/*
 * Feeds the game whole rolls by marking pins struck and calling its own end-of-roll update, then
 * checks the frame marks, frame scores and running totals, and the message the game ends on. The
 * emulator is shared, so each test first resets the frames; the game thread plays no part, only
 * direct calls.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* Job 6: the score sheet, kept by the game's own updateGame as each roll
   ends (STATE_NEXT) with the pins it struck */
public class ScoreSheetTest
{
    private static Object canvas;
    private static Object game;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
	canvas = Emulator.get( Emulator.start(), "canvas" );
	game = Emulator.get( canvas, "game" );
    }

    @Before
    public void newGame() throws Exception
    {
	Emulator.call( game, "resetFrames" );
    }

    /* Strikes that many of the standing pins and ends the roll */
    private void rolls( int... pins ) throws Exception
    {
	for ( int roll = 0; roll < pins.length; roll++ ) {
	    int[] states = (int[]) Emulator.get( game, "pinStates" );
	    // Marks standing pins (1) as struck (2) in pin order; the count must not exceed the pins
	    // left, and 0 marks none but still ends the roll.
	    for ( int pin = 0, left = pins[ roll ]; left > 0; pin++ )
		if ( states[ pin ] == 1 ) {
		    states[ pin ] = 2;
		    left--;
		}
	    Emulator.call( game, "setState", 5 );
	    Emulator.call( game, "updateGame" );
	}
    }

    private int[] sheet( String name ) throws Exception
    {
	return (int[]) Emulator.get( game, name );
    }

    /* The message that the game ends with, once the last roll's has gone */
    private Object finalMessage() throws Exception
    {
	// Only the game-over state 6 gets here; with both messages set to null, the next update shows
	// the final message.
	assertEquals( 6, Emulator.integer( game, "state" ) );
	Emulator.call( canvas, "setMessages", null, null );
	Emulator.call( game, "updateGame" );
	return Emulator.get( canvas, "message" );
    }

    @Test
    public void openFramesAndAFrameOfNoPinsAddUp() throws Exception
    {
	rolls( 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 );
	// The first frame of no pins scores 0 and still gets the open mark 2.
	assertArrayEquals( new int[] { 0, 6, 12, 18, 24, 30, 36, 42, 48, 54 }, sheet( "runningScores" ) );
	assertEquals( 2, sheet( "frameMarks" )[ 0 ] );
	assertEquals( "54", finalMessage() );
    }

    @Test
    public void sparesAndStrikesWaitForTheirBonusAndFrameTenStrikeGetsTwoBalls() throws Exception
    {
	rolls( 3, 4, 5, 5 );
	// The spare of 5 and 5 waits for its next ball, so only the first frame has a total yet.
	assertArrayEquals( new int[] { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, sheet( "runningScores" ) );
	rolls( 10, 2, 3, 0, 0, 10, 10, 10, 9, 1, 10 );
	// After the frame-ten strike the index passes 9, and after one bonus strike the game goes back
	// to aiming (state 1) for the second.
	assertEquals( 10, Emulator.integer( game, "frameIndex" ) );
	rolls( 10 );
	assertEquals( 1, Emulator.integer( game, "state" ) );
	rolls( 10 );
	assertArrayEquals( new int[] { 2, 3, 4, 2, 2, 4, 4, 4, 3, 4, 2 }, sheet( "frameMarks" ) );
	// Frame 2, a spare, is 10 + 10 = 20; frame 3, a strike, is 10 + 2 + 3 = 15; frame 7 is 10 + 10
	// + 9 = 29.
	assertArrayEquals( new int[] { 7, 20, 15, 5, 0, 30, 29, 20, 20, 30 }, sheet( "frameScores" ) );
	assertArrayEquals( new int[] { 7, 27, 42, 47, 47, 77, 106, 126, 146, 176 }, sheet( "runningScores" ) );
	assertEquals( "176", finalMessage() );
    }

    @Test
    public void spareInFrameTenGetsOneBonusBall() throws Exception
    {
	rolls( 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 5 );
	assertEquals( 1, Emulator.integer( game, "state" ) );
	rolls( 7 );
	// Nine frames of 2 make 18, and 5 + 5 + 7 make 17, for 35.
	assertEquals( 35, sheet( "runningScores" )[ 9 ] );
	assertEquals( "35", finalMessage() );
    }

    @Test
    public void perfectGameEndsWithItsOwnMessage() throws Exception
    {
	rolls( 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 );
	assertEquals( 300, sheet( "runningScores" )[ 9 ] );
	// The game's own decryptString gives the expected text from MSG_PERFECT, in place of the
	// score.
	assertEquals( Emulator.call( game, "decryptString", Emulator.get( game, "MSG_PERFECT" ) ), finalMessage() );
    }
}
