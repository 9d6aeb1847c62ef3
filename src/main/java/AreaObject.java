// 区域触发对象
public class AreaObject extends BattleState {

	int width;
	int height;
	String dir;

	public AreaObject(GameScreen world, int x, int y, int width, int height, int objID, int areaID, int type, String dir) {
		// BattleState receives null for its sixth argument; width, height and dir are stored only
		// in this subclass.
		super(world, x, y, objID, areaID, null, type);
		this.width = width;
		this.height = height;
		this.dir = dir;
	}
}
