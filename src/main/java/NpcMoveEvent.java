public class NpcMoveEvent extends BaseEntry {

	int x;
	int y;
	BattleState target;
	boolean isT;
	boolean isF;

	public NpcMoveEvent(int i, int x, int y, BattleState target, boolean isT, boolean isF) {
		super(i);
		this.x = x;
		this.y = y;
		this.target = target;
		this.isT = isT;
		this.isF = isF;
	}
}
