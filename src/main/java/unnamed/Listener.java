package unnamed;

/*
	Listener

	Generic method for handling messages from various sources.
*/


public interface Listener {
	/**
	 * Animation sends event 9 with the finished sequence index as param1.
	 */
	int handle(int event, int param1, int param2, Object sender);
}
