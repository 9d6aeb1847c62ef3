/**
 * Event record carrying a target map id, a direction and an x, y position.
 */
public class MapChangeEvent extends BaseEntry {
    int mapId, dir;
    int x = 0, y = 0;

    MapChangeEvent(int id, int mapId, int dir, int x, int y) {
        super(id);
        this.mapId = mapId;
        this.dir = dir;
        this.x = x;
        this.y = y;
    }
}
