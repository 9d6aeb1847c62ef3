/**
 * Event record holding an x, y position, a BattleState target, and flags named waitForArrival and
 * cameraFollows.
 */
public class NpcMoveEvent extends BaseEntry {

	int x;
	int y;
	BattleState target;
	boolean waitForArrival;
	boolean cameraFollows;

	public NpcMoveEvent(int id, int x, int y, BattleState target, boolean waitForArrival, boolean cameraFollows) {
		super(id);
		this.x = x;
		this.y = y;
		this.target = target;
		this.waitForArrival = waitForArrival;
		this.cameraFollows = cameraFollows;
	}
}
