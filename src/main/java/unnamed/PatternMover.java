package unnamed;

/*
	Move sprites with predefined movement patterns
 */


public final class PatternMover extends Sprite
{
	// movement pattern table
	public static int[][] patternTable;

	// pattern bit mask
	public int pattern;

	// current state
	public int dx;
	public int dy;
	public int tableIndex;
	public int tick;
	public int nextTick;
	public int duration;

	// creates a pattern moving sprite of the specified type
	public PatternMover( int pattern )
	{
		this.pattern = pattern;
	}

	// moves this sprite according to its pattern type; the behaviour
	// varies a little bit according to the bits set in the pattern data;
	// flat pixel movement; 1 step = 1 pixel
	public final void update( long time )
	{
		// get clean pattern
		int type = pattern & 31;

		if ( ++tick >= nextTick ) {
			// Each row is a run of triples: ticks to hold, dx, dy. For example {4, 1, 0, 4, -1, 0}
			// moves right for four ticks, then left for four, repeating.
			nextTick = tick + patternTable[ type ][ tableIndex ];
			dx = patternTable[ type ][ tableIndex + 1 ];
			dy = patternTable[ type ][ tableIndex + 2 ];
			tableIndex += 3;

			// Row length must be a multiple of three for the wrap to land on a triple.
			if ( tableIndex >= patternTable[ type ].length )
				tableIndex = 0;
		}

		// translate coordinates according to the pattern entry
		translate( dx, dy );

		if ( pattern >= 32 && duration != 0 ) {
			// this is a blinking sprite, decide visibility
			// per each frame, depending on if we're in an even
			// or odd frame
			visible = ( ( tick & 1 ) == 1 );

			// check if the duration has expired
			if ( tick > duration ) {
				// indicate that this sprite is no longer
				// needed
				visible = false;
				duration = 0;

				// set impossible coordinates
				setPosition( Integer.MAX_VALUE, Integer.MAX_VALUE );
			}
		}
	}
}// end class
