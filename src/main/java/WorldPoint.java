/**
 * Pairs a named point at x, y with an entry target and dir value.
 */
public class WorldPoint {

	String name;
	int id;
	int x;
	int y;
	int sId;	// 进入的地图
	int dx;		// 进入地图上的点
	int dy;
	int dir;
}
