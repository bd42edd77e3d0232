/*
 * Plays the MIDlet through the emulator's key and command dispatch and checks the game's and
 * canvas's private fields and pixels by reflection. Some tests let the game thread run and watch
 * it with sleeps; the others idle it first and step the game with updateGame themselves, so no
 * thread moves it under the asserts. The emulator, canvas and game are shared by all tests, so
 * each sets up what it needs through New Game or rack.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/* Jobs 2 to 5, 7 and 8, played through the emulator's own key and command
   dispatch on the MIDlet that it started */
public class BowlingTest
{
    private static MIDlet midlet;
    private static DisplayAccess display;
    private static Canvas canvas;
    private static Object game;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
	midlet = Emulator.start();
	display = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
	canvas = (Canvas) Emulator.get( midlet, "canvas" );
	game = Emulator.get( canvas, "game" );
    }

    /* Idles the game thread, as 2.0.1's serviceRepaints wakes one waiter only */
    @Before
    public void idle() throws Exception
    {
	Emulator.call( canvas, "hideNotify" );
	// The pause gives the game thread time to act on hideNotify before the test sends input.
	Thread.sleep( 250 );
    }

    private void command( String name ) throws Exception
    {
	// Sends the MIDlet's own Command, found by field name, through the display as a soft key
	// would.
	display.commandAction( (Command) Emulator.get( midlet, name ) );
    }

    private void key( int gameAction ) throws Exception
    {
	// Goes by game action, so the test works whatever key the device maps to it.
	display.keyPressed( canvas.getKeyCode( gameAction ) );
    }

    private int value( String name ) throws Exception
    {
	return Emulator.integer( game, name );
    }

    private boolean hasMessage() throws Exception
    {
	return ( (Boolean) Emulator.call( canvas, "hasMessage" ) ).booleanValue();
    }

    /* A new rack with the game thread idle, so that the test moves the game on */
    private void rack() throws Exception
    {
	Emulator.call( game, "resetFrames" );
	// Key 0 is spent on clearing any message, which a key does instead of its usual action, so the
	// arrow and fire keys that follow reach the aim.
	display.keyPressed( Canvas.KEY_NUM0 );
    }

    private void tick() throws Exception
    {
	Emulator.call( game, "updateGame" );
    }

    /* Moves the game on until it reaches the state */
    private void tickUntil( int state ) throws Exception
    {
	// At most 100 steps, so a game that never gets there fails the assert instead of hanging.
	for ( int i = 0; i < 100 && value( "state" ) != state; i++ )
	    tick();
	assertEquals( state, value( "state" ) );
    }

    /* Whether the aim sweeps within a second */
    private boolean sweeps() throws Exception
    {
	int direction = value( "direction" );
	// Polls every 50 ms, 20 times, so it needs the game thread running rather than tick.
	for ( int i = 0; i < 20 && direction == value( "direction" ); i++ )
	    Thread.sleep( 50 );
	return direction != value( "direction" );
    }

    /* The colour of the popup's bar at its x */
    private int bar( int x ) throws Exception
    {
	return Emulator.pixel( canvas, "popupImage", x, ( Emulator.integer( canvas, "popupHeight" ) >> 1 ) + 3 );
    }

    @Test
    public void newGameRacksTenPinsClearsTheScoreSheetAndBeginsAiming() throws Exception
    {
	command( "newGameCommand" );
	idle();
	// The thread and arrays are taken before the second New Game, which must clear these same
	// arrays in place and let this thread end.
	Thread old = (Thread) Emulator.get( canvas, "thread" );
	int[] pins = (int[]) Emulator.get( game, "pinStates" );
	int[] marks = (int[]) Emulator.get( game, "frameMarks" );
	int[] rolls = (int[]) Emulator.get( game, "pinsRolledA" );
	int[] totals = (int[]) Emulator.get( game, "runningScores" );
	pins[ 3 ] = 0;
	marks[ 0 ] = 2;
	rolls[ 0 ] = 7;
	totals[ 0 ] = 7;
	command( "newGameCommand" );
	for ( int i = 0; i < 10; i++ )
	    assertEquals( 1, pins[ i ] );
	assertEquals( 0, marks[ 0 ] + rolls[ 0 ] + totals[ 0 ] + value( "frameIndex" ) );
	assertTrue( hasMessage() );
	assertEquals( 1, value( "state" ) );
	/* the new game's thread runs it, and the old one ends */
	Thread.sleep( 250 );
	assertFalse( old.isAlive() );
	assertTrue( ( (Thread) Emulator.get( canvas, "thread" ) ).isAlive() );
    }

    @Test
    public void aimSweepsTheKeysMoveTheBallAndSetTheSpeedAndFireLocksIt() throws Exception
    {
	command( "newGameCommand" );
	display.keyPressed( Canvas.KEY_NUM0 );
	assertTrue( sweeps() );
	idle();

	int ball = Emulator.color( canvas, "PALETTE_BALL_ARC" );
	// The point one ball step right of the ball, with lane units divided by unitX and unitY and y
	// counted down from 3000; the ball's colour shows there only after RIGHT.
	int right = Emulator.integer( canvas, "margin" ) + ( value( "ballX" ) + 150 ) / value( "unitX" );
	int below = ( 3000 - value( "ballY" ) ) / value( "unitY" ) + 3;
	assertNotEquals( ball, Emulator.pixel( canvas, "backBuffer", right, below ) );
	int x = value( "ballX" );
	key( Canvas.RIGHT );
	assertEquals( x + 150, value( "ballX" ) );
	assertEquals( ball, Emulator.pixel( canvas, "backBuffer", right, below ) );
	key( Canvas.LEFT );
	assertEquals( x, value( "ballX" ) );
	assertNotEquals( ball, Emulator.pixel( canvas, "backBuffer", right, below ) );
	// From 750, ten steps of 150 left hold at 0 and twenty right hold at 1500.
	for ( int i = 0; i < 10; i++ )
	    key( Canvas.LEFT );
	assertEquals( 0, value( "ballX" ) );
	for ( int i = 0; i < 20; i++ )
	    key( Canvas.RIGHT );
	assertEquals( 1500, value( "ballX" ) );

	/* the bar reaches the popup's right end at full speed only */
	int end = Emulator.integer( canvas, "popupWidth" ) - 4;
	int fill = Emulator.color( canvas, "PALETTE_BAR_FILL" );
	key( Canvas.UP );
	assertEquals( 152, value( "speed" ) );
	assertEquals( fill, bar( end ) );
	key( Canvas.DOWN );
	assertEquals( 95, value( "speed" ) );
	assertNotEquals( fill, bar( end ) );
	// DOWN from 152 gives 95; five more hold at 57 and five UPs return to 152, the two ends of the
	// speed.
	for ( int i = 0; i < 5; i++ )
	    key( Canvas.DOWN );
	assertEquals( 57, value( "speed" ) );
	for ( int i = 0; i < 5; i++ )
	    key( Canvas.UP );
	assertEquals( 152, value( "speed" ) );

	key( Canvas.FIRE );
	assertEquals( 2, value( "state" ) );
	// After FIRE moves to state 2, a tick must leave the direction as it was.
	int direction = value( "direction" );
	tick();
	assertEquals( direction, value( "direction" ) );
    }

    @Test
    public void spinFollowsLeftAndRightAndFireRollsTheBallWithIt() throws Exception
    {
	rack();
	key( Canvas.FIRE );
	int fill = Emulator.color( canvas, "PALETTE_BAR_FILL" );
	// Ten LEFTs hold the spin at -150, which fills the bar at x 3; one RIGHT moves it 18 to -132
	// and twenty more hold it at 150.
	for ( int i = 0; i < 10; i++ )
	    key( Canvas.LEFT );
	assertEquals( -150, value( "spin" ) );
	assertEquals( fill, bar( 3 ) );
	key( Canvas.RIGHT );
	assertEquals( -132, value( "spin" ) );
	assertNotEquals( fill, bar( 3 ) );
	for ( int i = 0; i < 20; i++ )
	    key( Canvas.RIGHT );
	assertEquals( 150, value( "spin" ) );
	// UP and DOWN leave the spin alone but still move the speed.
	key( Canvas.UP );
	key( Canvas.DOWN );
	assertEquals( 150, value( "spin" ) );
	assertEquals( 95, value( "speed" ) );

	key( Canvas.FIRE );
	assertEquals( 3, value( "state" ) );
	tick();
	// The roll's first tick sets the direction to 9000 less the spin; at spin 150 the ball drifts
	// right, past 750, within five ticks.
	assertEquals( 9000 - 150, value( "direction" ) );
	for ( int i = 0; i < 5; i++ )
	    tick();
	assertTrue( value( "ballX" ) > 750 );
    }

    @Test
    public void rollKnocksPinsOrRunsIntoAGutterAndASecondRollGoesAtThePinsLeft() throws Exception
    {
	int[] pins = (int[]) Emulator.get( game, "pinStates" );
	int[] first = (int[]) Emulator.get( game, "pinsRolledA" );
	int[] second = (int[]) Emulator.get( game, "pinsRolledB" );
	rack();
	/* straight down the right side, at the last pin only */
	for ( int i = 0; i < 4; i++ )
	    key( Canvas.RIGHT );
	// The first FIRE locks the aim at 1350 and the second the spin; one tick then adds 95 to ballY
	// and leaves ballX as it was.
	key( Canvas.FIRE );
	key( Canvas.FIRE );
	tick();
	assertEquals( 1350, value( "ballX" ) );
	assertEquals( 93 + 95, value( "ballY" ) );
	// In state 5 only pin 9 is struck (2); the next tick records one pin for the first roll, shows
	// a message and takes pin 9 down to 0.
	tickUntil( 5 );
	for ( int i = 0; i < 10; i++ )
	    assertEquals( i == 9 ? 2 : 1, pins[ i ] );
	tick();
	assertEquals( 1, first[ 0 ] );
	assertTrue( hasMessage() );
	assertEquals( 0, pins[ 9 ] );

	/* down the middle, at the nine pins left */
	display.keyPressed( Canvas.KEY_NUM0 );
	// The second roll goes from the middle, and its count must fall within the nine still
	// standing.
	key( Canvas.FIRE );
	key( Canvas.FIRE );
	tickUntil( 5 );
	assertEquals( 0, pins[ 9 ] );
	tick();
	assertTrue( second[ 0 ] > 0 && second[ 0 ] <= 9 );
	assertEquals( 1, value( "frameIndex" ) );

	/* into the gutter at either edge */
	for ( int edge = 0; edge <= 1500; edge += 1500 ) {
	    // One tick takes a ball aimed at an edge into state 4 without moving it sideways; both
	    // balls of the frame score 0.
	    display.keyPressed( Canvas.KEY_NUM0 );
	    for ( int i = 0; i < 10; i++ )
		key( edge == 0 ? Canvas.LEFT : Canvas.RIGHT );
	    key( Canvas.FIRE );
	    key( Canvas.FIRE );
	    tick();
	    assertEquals( 4, value( "state" ) );
	    assertEquals( edge, value( "ballX" ) );
	    tickUntil( 5 );
	    tick();
	    assertTrue( hasMessage() );
	}
	assertEquals( 0, first[ 1 ] + second[ 1 ] );
	assertEquals( 2, value( "frameIndex" ) );
    }

    @Test
    public void messageScrollsAndAnyKeyClearsItAndDoesNothingElse() throws Exception
    {
	command( "newGameCommand" );
	int start = Emulator.integer( canvas, "messageX" );
	Thread.sleep( 300 );
	assertTrue( Emulator.integer( canvas, "messageX" ) < start );
	assertTrue( hasMessage() );
	key( Canvas.RIGHT );
	assertFalse( hasMessage() );
	assertEquals( 750, value( "ballX" ) );

	/* a sub-message follows once the message has scrolled off */
	Emulator.call( canvas, "setMessages", "a", "b" );
	// Waits up to five seconds for the first message to scroll off and the second to replace it.
	for ( int i = 0; i < 50 && "a".equals( Emulator.get( canvas, "message" ) ); i++ )
	    Thread.sleep( 100 );
	assertEquals( "b", Emulator.get( canvas, "message" ) );
    }

    @Test
    public void helpRulesAndScoresShowTheirAlertsWhileTheGamePauses() throws Exception
    {
	String[] names = { "help", "rules", "scores" };
	command( "newGameCommand" );
	display.keyPressed( Canvas.KEY_NUM0 );
	for ( int i = 0; i < names.length; i++ ) {
	    command( names[ i ] + "Command" );
	    // While each alert is up the aim stops sweeping; dismissing it brings back the canvas and
	    // the sweep.
	    assertSame( Emulator.get( midlet, names[ i ] + "Alert" ), display.getCurrent() );
	    assertFalse( sweeps() );
	    display.commandAction( Alert.DISMISS_COMMAND );
	    assertSame( canvas, display.getCurrent() );
	    assertTrue( sweeps() );
	}
    }
}
