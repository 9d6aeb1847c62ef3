import static org.junit.Assert.*;

import org.junit.Test;

/** Job: launch, splash, loading, main menu. */
public class LaunchTest {
    @Test
    public void launchReachesMainMenu() {
        GameDriver.launchToMenu();
        assertEquals(240, GameMidlet.canvas.getWidth());
        assertEquals(320, GameMidlet.canvas.getHeight());
        assertNotNull(ItemTable.types);
    }
}
