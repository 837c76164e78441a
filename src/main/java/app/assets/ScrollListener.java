/*
 * Sets the parent's scrollOffset to -1 when it was -2 or the chat pane is within 18 units of its
 * bottom, otherwise to the current scroll Y.
 */
package app.assets;

import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;

public class ScrollListener implements EventListener {
    public final GameWindows parent;

    public ScrollListener(GameWindows scrollablePanel) {
        this.parent = scrollablePanel;
    }

    @Override
    public boolean handle(Event e) {

        if (parent.scrollOffset == -2 || parent.chatPane.getMaxY() - parent.chatPane.getScrollY() < 18) {
            parent.scrollOffset = -1;
        } else parent.scrollOffset = parent.chatPane.getScrollY();

        // Returning false leaves the event unhandled for other listeners.
        return false;
    }

}
