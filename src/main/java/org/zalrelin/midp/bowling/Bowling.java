/*
 * Runs the bowling game as a MIDlet: a BowlingCanvas is shown when the framework starts the app,
 * and five commands attached to it are routed through commandAction. Exit stops the canvas and
 * ends the MIDlet, new game starts the canvas, and help, rules and scores switch the display to
 * alerts that stay until dismissed. Every command label and alert text passes through decode,
 * which XORs each character with a key that repeats every five positions.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Bowling extends MIDlet implements CommandListener
{
    private static final String placeholderA = "";
    private static final String placeholderB = "";
    private static final String placeholderC = "";

    private Command newGameCommand = new Command( decode( placeholderA ), Command.SCREEN, 0 );
    private Command exitCommand    = new Command( decode( placeholderA ), Command.EXIT, 1 );   
    private Command helpCommand    = new Command( decode( placeholderA ), Command.HELP, 2 );
    private Command rulesCommand   = new Command( decode( placeholderA ), Command.SCREEN, 2 );
    private Command scoresCommand  = new Command( decode( placeholderA ), Command.SCREEN, 2 );

    private BowlingCanvas canvas;
    private Alert helpAlert   = new Alert( decode( placeholderA ), decode( placeholderA ), null, AlertType.INFO );
    private Alert rulesAlert  = new Alert( decode( placeholderA ), decode( placeholderA ), null, AlertType.INFO );
    private Alert scoresAlert = new Alert( decode( placeholderA ), decode( placeholderA ), null, AlertType.INFO );


 
    /**
     * Alerts get no timeout, so the user must dismiss them; the listener must be set, or command
     * selections never reach commandAction.
     */
    public Bowling()
    {
	/* Prevent Alerts from expiring */
	helpAlert.setTimeout( Alert.FOREVER );
	rulesAlert.setTimeout( Alert.FOREVER );
	scoresAlert.setTimeout( Alert.FOREVER );

	/* Create BowlingCanvas, add commands to Canvas and  set listener */
	canvas = new BowlingCanvas(Display.getDisplay( this ));
	
	canvas.addCommand( newGameCommand );
	canvas.addCommand( exitCommand );    
	canvas.addCommand( rulesCommand );
	canvas.addCommand( scoresCommand );
	canvas.addCommand( helpCommand );
	canvas.setCommandListener( this );
    }

    /* This method will be called by framework */
    public void startApp()
    {
	/* Set the current display */
	Display.getDisplay( this ).setCurrent( canvas );
    }

    /* This method is kept empty */
    public void pauseApp() 
    {
    }

    /* This method will be called by framework */
    public void destroyApp( boolean unconditional )
    {
	/* Stop game */
	canvas.stop();
    }
    
    /* Handle events */
    public void commandAction( Command c, Displayable s )
    {
	// Exit is matched by command type rather than by identity, so any EXIT command ends the app;
	// destroyApp stops the canvas before notifyDestroyed hands control back to the framework.
	if ( c.getCommandType() == Command.EXIT ) {
	    destroyApp( true );
	    notifyDestroyed();
	} else if ( c == newGameCommand )
	    canvas.start();
	else if ( c == helpCommand )
	    Display.getDisplay( this ).setCurrent( helpAlert );
	else if ( c == rulesCommand ) 
	    Display.getDisplay( this ).setCurrent( rulesAlert );
	else if ( c == scoresCommand) 
	    Display.getDisplay( this ).setCurrent( scoresAlert );
    }
   
    /* XOR each character with a repeating five-value key */
    private static String decode( String in ) 
    {
	// Each char is replaced inside the array from toCharArray, so the result always has the same
	// length as the input.
	char out[] = in.toCharArray();
	int l = out.length;
	int i = 0;
	while ( i < l ) {
	    // The key slot is the index modulo 5, so index 7 uses slot 2 and key 0x2c; XOR is its own
	    // inverse, so decoding a result again restores the input.
	    switch ( i % 5 )
              { 
	        case 0: out[ i ] = (char)(out[ i ] ^ 0x6b); break;
	        case 1: out[ i ] = (char)(out[ i ] ^ 0x17); break;
	        case 2: out[ i ] = (char)(out[ i ] ^ 0x2c); break;
	        case 3: out[ i ] = (char)(out[ i ] ^ 0x5b); break;
	        default: out[ i ] = (char)(out[ i ] ^ 0x62); 
	      }
	    i++;
         }
       return new String(out);
    }
}
