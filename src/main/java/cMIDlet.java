import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* MIDlet entry point for the game.
* <p>
* Manages application lifecycle, display initialization, and thread start for the rendering canvas.
*/
public final class cMIDlet extends MIDlet {
	/** 
* Identifier constant for this MIDlet, set to -1.
*/
     public static final long  _id     = -1;
/**
* Static reference to this MIDlet instance.
* <p>
* Used by the destroyApp method to access the platformRequest method
* for launching a web URL.
*/
    public static cMIDlet      instance;
/**
* The game canvas where rendering occurs.
* <p>
* Initialized in startApp and managed throughout the game's lifecycle.
*/
    public static GameCanvas  game     = null;
/**
* The display manager for switching to the game canvas.
* <p>
* Initialized in startApp and used to set the current screen.
*/
    public static Display     display  = null;

/**
* Constructs the MIDlet and sets the static instance reference.
*/
    public cMIDlet() {
        // destroyApp uses this reference to call platformRequest.
        instance = this;
    }


/**
* Starts the MIDlet, initializing the display and game canvas.
* <p>
* Creates the display if null, instantiates the game canvas, sets it as current, and starts its rendering thread.
*/
    public final void startApp() {
        // startApp may run again after pauseApp. These guards create the display and canvas once
        // and start only one thread.
        if( display  == null ) {
            display  = Display.getDisplay( this );
        }
        if( game     == null ) {
            game     = new GameCanvas();
            display.setCurrent( game );
            new Thread( game ).start();
        }
    }

/**
* Pauses the MIDlet by suspending the game canvas rendering.
* <p>
* Called when the application moves to the background.
*/
    public final void pauseApp() {
        // Only rendering is suspended; the canvas and its thread are kept.
        game.suspendRendering();
    }

/**
* Destroys the MIDlet, optionally opening a web URL before exiting and notifying the platform of destruction.
* <p>
* @param unconditional true for unconditional destruction (not prompting user)
*/
    public final void destroyApp( boolean unconditional ) {
        // When linkRequested is set, the link of the shown page is passed to platformRequest. A
        // failure is only logged.
        if( GameCanvas.linkRequested ) {
            try {
                instance.platformRequest( GameCanvas.linkUrls[ GameCanvas.shownPage ] );
            } catch( Exception e ) {
                System.out.println( "Connection error" );
            }
        }
        // This runs even if the request threw.
        notifyDestroyed();
    }

}
