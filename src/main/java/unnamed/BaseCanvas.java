package unnamed;

import com.nokia.mid.ui.FullCanvas;

// full-screen canvas that the game canvas builds on
public abstract class BaseCanvas extends FullCanvas {
}
