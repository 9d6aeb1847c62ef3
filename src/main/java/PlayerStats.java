/**
 * Mutable per-unit animation state: action, frame, position, delay, finished and mirrored flags,
 * plus a target BattleUnit.
 */
public class PlayerStats {
    int action;
    int frame;
    int x;
    int y;
    int delay = 0;
    boolean finished = false;
    boolean mirrored = false;
    BattleUnit target;

    public PlayerStats() {
        delay = 0;
        action = 0;
        frame = 0;
        finished = false;
        mirrored = false;
    }
}
