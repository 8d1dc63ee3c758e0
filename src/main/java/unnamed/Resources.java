package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*
	Resource Definitions

	Key tables, the font, numeric tables and the cached MIDI players.
*/

public final class Resources {
	/**
	 * Columns pair up for mapKey: '4', '6', '2', '8' and '5' share columns with the game actions
	 * LEFT, RIGHT, UP, DOWN and FIRE. The soft key codes -7 and -6 have columns 11 and 12 to
	 * themselves.
	 */
	public static final int[][] keyTables;					// key mapping tables

	public static final Font font;						// bold small system font

	// x, y pairs where the menu screens draw /res/13.png and /res/15.png
	public static final int[] decor13Positions;

	public static final int[] decor15Positions;

	public static final String[] soundPaths;				// MIDI sound track paths
	public static final int[] loopCounts;					// sound track loop counts
	public static final Player[] players;


	static {
		// key codes of the number keys, then game actions and soft keys
		keyTables = new int[][]{
				{'4', '6', '2', '8', '5', '1', '3', '7', '9', '*', '#'},
				{2, 5, 1, 6, 8, 0, 0, 0, 0, 0, 0, -7, -6}
		};

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		decor13Positions = new int[]{-25, 183, -17, 214, 9, 232, 171, 239, 205, 230, 218, 204, 229, 184};

		decor15Positions = new int[]{6, 121, 19, 70, 34, 210, 115, 165, 122, 50};

		// 4 sound tracks

		soundPaths = new String[]{
			"/res/0.mid",
			"/res/1.mid",
			"/res/2.mid",
			"/res/3.mid"
		};

		// A loop count of 1 plays each track once.
		loopCounts = new int[]{
			1, 1, 1, 1
		};

		// cache sounds
		players = new Player[ soundPaths.length ];

		// An exception stops caching at that track; the later players stay null, and playSound and
		// stopSound skip null players.
		try {
			for ( int i = 0; i < soundPaths.length; i++ ) {
				if ( soundPaths[ i ] != null ) {
					final InputStream is = soundPaths.getClass().getResourceAsStream( soundPaths[ i ] );

					// create the player and prefetch it
					final Player p = players[ i ] = Manager.createPlayer( is, "audio/midi" );
					p.setLoopCount( loopCounts[ i ] );
					// Realized and prefetched up front so that starting a track does not have to
					// load it.
					p.realize();
					p.prefetch();
				}
			}
		} catch ( final IOException e ) {
		} catch ( final MediaException e ) {
		}
	}

	// event 2 plays a sound track, event 3 stops it
	public static final int handleEvent( int event, int param, Object sender ) {
		// Other events are ignored; the result is always 0.
		switch ( event ) {
			case 2:
				playSound( param );
				break;

			case 3:
				stopSound( param );
				break;
		}
		return 0;
	}

	/*
		Play a sound track from the start, unless sound is off
	*/
	public static final void playSound( int sound ) {
		// A soundOn of 0 means sound is off.
		if ( GameScreen.soundOn == 0 ) return;

		try {
			if ( sound >= 0 && sound < soundPaths.length ) {
				final Player p;
				if ( ( p = players[ sound ] ) == null ) return;
				p.stop();
				p.setMediaTime( 0 );
				p.start();
			}
			return;
		} catch ( MediaException mex ) {
		}

	}

	// stop one sound track, or all of them for a negative id
	public static final void stopSound( int soundId ) {
		if ( GameScreen.soundOn == 0 ) return;
		try {
			// Ids past the table are ignored; a negative id stops every track.
			if ( soundId >= soundPaths.length ) {
				return;
			}
			Player p;
			if ( soundId < 0 ) {
				for ( int i = 0; i < soundPaths.length; i++ ) {
					if ( players[ i ] != null ) {
						players[ i ].stop();
					}
				}
			} else if ( ( p = players[ soundId ] ) != null ) {
				p.stop();
			}
		} catch ( MediaException ex ) {
		}
	}

	// Load text within the app...
	public static final void loadText() {
		// Blocks of 57 lines; block 0 is loaded first.
		GameScreen.strings = new TextResource().parse( "/text.txt", 57, 0 );
	}

}// end class
