package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class TextResource
{
	// reads a whole resource: the first pass counts the bytes, the second one reads them
	public static final byte[] readResource( String name )
	{
		final byte[] buffer = new byte[ 1024 ];

		try {
			InputStream in = buffer.getClass().getResourceAsStream( name );
			int size = 0;
			int read;

			do {
				// Counts bytes until read reports no more (-1 at end); the stream is then reopened
				// because its length is not known in advance.
				if ( ( read = in.read( buffer ) ) > 0 ) {
					size += read;
				}
			} while ( read > 0 );

			in.close();

			in = buffer.getClass().getResourceAsStream( name );
			final byte[] content;
			new DataInputStream( in ).readFully( content = new byte[ size ] );
			in.close();

			return content;
		} catch ( IOException e ) {
			e.printStackTrace();
			System.out.println( e.getMessage() );
			return null;
		}
	}

	public int currentLine = -1;
	public int lineCount;
	public byte[] data;
	private byte[] source;					// the resource as read, before any "\n" is turned into a line break
	public String[] lines;
	public String[] headers;
	private int dataLength;

	public final String[] parse( String name, int count, int line )
	{
		this.source = this.data = readResource( name );		// the entire text file as bytes

		// one line to array for easier parsing
		this.lineCount = count;
		this.lines = new String[ this.lineCount ];

		// first of all, obtain a list of headers (lines starting with '*')
		this.dataLength = this.data.length;

		int headerCount = 0;
		int pos = 0;

		do {
			byte ch;
			// Header lines begin with '*' (42) at the start of a line; the '*' is left out.
			// Scanning stops at the first line without it.
			if ( pos >= this.dataLength || ( ch = this.data[ pos++ ] ) != 42 ) {
				this.headers = new String[ headerCount ];

				for ( int n = 0; n < headerCount; ++n ) {
					// Headers are parsed into lines first, so count must be at least the number of
					// headers.
					this.headers[ n ] = this.lines[ n ];
				}

				this.selectLine( line );
				return this.lines;
			}

			int start = pos;
			int length = 0;

			while ( pos < this.dataLength && ( ch = this.data[ pos++ ] ) != 10 ) {
				// A CR before the LF is dropped from the line.
				if ( ch != 13 ) {
					++length;
				}
			}

			try {
				this.lines[ headerCount++ ] = new String( this.data, start, length, "UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
				System.out.println( e );
			}
		} while ( true );
	}

	// loads block number 'line' of lineCount lines following the headers; "\n" sequences become line breaks
	public final void selectLine( int line )
	{
		// A negative line or the already loaded block does nothing.
		if ( line < 0 || line == this.currentLine ) {
			return;
		}

		this.currentLine = line;
		// each block is cut from a fresh copy of the resource, so that breaks converted for an
		// earlier block are not taken as line ends
		this.data = new byte[ this.dataLength = this.source.length ];
		System.arraycopy( this.source, 0, this.data, 0, this.dataLength );

		int pos = 0;
		int n = 0;

		while ( n < this.headers.length ) {
			while ( this.data[ pos++ ] != 10 ) {
			}
			++n;
		}

		int skip = line * this.lineCount;
		n = 0;

		while ( n < skip ) {
			while ( this.data[ pos++ ] != 10 ) {
			}
			++n;
		}

		n = 0;
		int start = 0;

		while ( n < this.lineCount ) {
			start = pos;
			int length = 0;
			byte ch;
			while ( pos < this.dataLength && ( ch = this.data[ pos++ ] ) != 10 ) {
				if ( ch == 13 ) {
					continue;
				}

				// A backslash followed by 'n' becomes one LF byte in data itself: the 'n' is
				// removed by shifting the rest left and dataLength shrinks by one.
				if ( ch == 92 && this.data[ pos ] == 110 ) {
					this.data[ pos - 1 ] = 10;
					--this.dataLength;
					for ( int k = pos; k < this.dataLength; ++k ) {
						this.data[ k ] = this.data[ k + 1 ];
					}
				}
				++length;
			}
			try {
				this.lines[ n++ ] = new String( this.data, start, length, "UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		}
	}
}// end class
