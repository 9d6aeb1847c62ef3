/*
 * Checks that main menu item 2 first shows a connect-and-quit question, and that confirming it
 * requests a quit and stops the canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: main menu item 2, "connect and quit". */
public class QuitTest {
    @Test
    public void connectAndQuitAsksThenEnds() {
        GameDriver.launchToMenu();
        MainMenuTest.pick(2);
        GameDriver.press(GameDriver.OK);
        assertEquals("是否连接网络，并退出游戏？", GameScreen.messageText);
        // This second OK confirms the question that the first OK brought up.
        GameDriver.press(GameDriver.OK);
        assertTrue(MainMenuScreen.instance.quitRequested);
        assertFalse(GameMidlet.canvas.running);
    }
}
