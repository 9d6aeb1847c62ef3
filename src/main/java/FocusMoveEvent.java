/**
 * A camera move for an event block: the target pixel position x, y, the pixels per tick, and
 * whether the block waits until the camera arrives. GameScreen.updateEvents steps the camera
 * toward it.
 */
public class FocusMoveEvent extends BaseEntry {
    int x, y, speed;
    boolean waitForArrival = false;

    FocusMoveEvent(int id, int x, int y, int speed, boolean waitForArrival) {
        super(id);
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.waitForArrival = waitForArrival;
    }
}
