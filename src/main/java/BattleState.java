import java.util.Vector;

public class BattleState {
    GameScreen world = null;
    int moveState = 0;
    int prevMoveState;
    BaseEntry onDone = null;
    int facing, shineFrame = 0;
    boolean ready = true;
    int x = 0, y = 0;
    Vector skillList;
    Vector entries;
    int kind;
    int extra, total;
    int action = 0, frame = 0;

    void setAction(int newAction, Animation animation) {
        if (newAction >= Animation.frameCount(animation)) {
            frame = 0;
            action = 0;
        } else {
            if (newAction != action) {
                frame = 0;
            }
            action = newAction;
        }
    }

    public BattleState(GameScreen world, int x, int y, int kind, int extra, Vector skillList, int total) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.skillList = skillList;
        this.kind = kind;
        this.extra = extra;
        this.total = total;
    }

    void setSkillList(Vector skillList) {
        this.skillList = skillList;
    }

    void addEntry(Vector entry) {
        if (entries == null) {
            entries = new Vector();
        }
        entries.addElement(entry);
    }

    // Finds the entry whose first element parses to the given id
    Vector findEntry(int id) {
        if (entries == null) {
            return null;
        }
        int size = entries.size();
        int i = 0;

        for (; i < size; i++) {
            Vector item = (Vector) entries.elementAt(i);

            if (item != null && item.size() != 0 && Integer.parseInt((String) item.elementAt(0)) == id) {
                return item;
            }
        }

        return null;
    }
}
