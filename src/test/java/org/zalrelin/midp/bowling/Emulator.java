/*
 * Starts MicroEmulator on the bowling MIDlet and gives the tests field reads, method calls, and
 * pixel and colour checks that work past the emulator's own class loader. start must come first;
 * the other helpers take objects reached from the MIDlet it returns.
 */
package org.zalrelin.midp.bowling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.device.j2se.J2SEMutableImage;

/* Starts the MIDlet in MicroEmulator as its users do. The emulator loads the
   MIDlet's classes through a class loader of its own, which these classes
   can't name, so the tests reach into them by reflection. */
class Emulator
{
    static MIDlet start( String... options ) throws Exception
    {
	String[] args = new String[ options.length + 1 ];
	System.arraycopy( options, 0, args, 0, options.length );
	// The MIDlet's class name goes last, after any device options.
	args[ options.length ] = "org.zalrelin.midp.bowling.Bowling";
	Main.main( args );
	// Polls for up to 20 seconds, 200 times 100 ms, until this MIDlet is current and its display
	// shows its canvas.
	for ( int wait = 0; wait < 200; wait++ ) {
	    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
	    if ( midlet != null && midlet.getClass().getName().equals( args[ options.length ] )
		 && Display.getDisplay( midlet ).getCurrent() == get( midlet, "canvas" ) )
		return midlet;
	    Thread.sleep( 100 );
	}
	throw new IllegalStateException( "the MIDlet did not start" );
    }

    static Object get( Object target, String name ) throws Exception
    {
	// getDeclaredField sees fields of the object's own class only, not those it inherits.
	Field field = target.getClass().getDeclaredField( name );
	field.setAccessible( true );
	return field.get( target );
    }

    static int integer( Object target, String name ) throws Exception
    {
	return ( (Integer) get( target, name ) ).intValue();
    }

    static Object call( Object target, String name, Object... args ) throws Exception
    {
	Method[] methods = target.getClass().getDeclaredMethods();
	for ( int i = 0; i < methods.length; i++ )
	    if ( methods[ i ].getName().equals( name ) && methods[ i ].getParameterTypes().length == args.length ) {
		methods[ i ].setAccessible( true );
		return methods[ i ].invoke( target, args );
	    }
	throw new NoSuchMethodException( name );
    }

    /* The colour of a pixel of one of the canvas's images */
    static int pixel( Object canvas, String image, int x, int y ) throws Exception
    {
	return pixel( (Image) get( canvas, image ), x, y );
    }

    private static int pixel( Image image, int x, int y )
    {
	int[] rgb = new int[ 1 ];
	( (J2SEMutableImage) image ).getRGB( rgb, 0, 1, x, y, 1, 1 );
	// The mask drops the alpha byte, leaving 0xRRGGBB.
	return rgb[ 0 ] & 0xffffff;
    }

    /* The colour that the display draws for a colour of the canvas's
       palette, given by the name of its index */
    static int color( Object canvas, String index ) throws Exception
    {
	// Draws the palette colour on a 1 by 1 image and reads it back, so the value is what a grey or
	// mono display turns it into, comparable with pixel.
	Image image = Image.createImage( 1, 1 );
	Graphics graphics = image.getGraphics();
	graphics.setColor( ( (int[]) get( canvas, "palette" ) )[ integer( canvas, index ) ] );
	graphics.fillRect( 0, 0, 1, 1 );
	return pixel( image, 0, 0 );
    }
}
