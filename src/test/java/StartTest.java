/*
 * Starts the game, checks the six-item title menu, image and music, then selects the last item and
 * expects the app instance and music to be cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTitleMenuThenExitDestroysTheMidlet() {
        GameCanvas canvas = Game.start();
        assertEquals(6, canvas.mainMenu.items.length);
        assertEquals("新的历程", canvas.mainMenu.items[0]);
        assertEquals("音效：开", canvas.mainMenu.items[2]);
        assertNotNull(canvas.titleImage);
        assertNotNull(GameCanvas.bgMusic);

        // Five presses from index 0 reach index 5, the last item.
        Game.press(Game.DOWN, 5);
        assertEquals(5, canvas.mainMenu.getSelectedIndex());
        Game.press(Game.SELECT);
        assertNull(iApp.instance);
        assertNull(GameCanvas.bgMusic);
    }
}
