/*
 * Holds a placed object's position, kind, type, facing and animation state, along with the event
 * blocks attached to it. setAction keeps action and frame consistent with an Animation, and
 * findEventBlock searches the blocks added through addEventBlock.
 */
import java.util.Vector;

public class BattleState {
    GameScreen world = null;
    int moveState = 0;
    int prevMoveState;
    BaseEntry onDone = null;
    int facing, shineFrame = 0;
    boolean ready = true;
    int x = 0, y = 0;
    Vector eventBlock;
    Vector eventBlocks;
    int kind;
    int objectId, type;
    int action = 0, frame = 0;

    /**
     * An out-of-range action falls back to action 0, frame 0. Switching to a different action
     * restarts the frame, while setting the current one again keeps it running.
     */
    void setAction(int newAction, Animation animation) {
        if (newAction >= Animation.actionCount(animation)) {
            frame = 0;
            action = 0;
        } else {
            if (newAction != action) {
                frame = 0;
            }
            action = newAction;
        }
    }

    public BattleState(GameScreen world, int x, int y, int kind, int objectId, Vector eventBlock, int type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.eventBlock = eventBlock;
        this.kind = kind;
        this.objectId = objectId;
        this.type = type;
    }

    void setEventBlock(Vector eventBlock) {
        this.eventBlock = eventBlock;
    }

    void addEventBlock(Vector block) {
        // Created on first add, which is why findEventBlock must handle a null list.
        if (eventBlocks == null) {
            eventBlocks = new Vector();
        }
        eventBlocks.addElement(block);
    }

    // Finds the event block whose first element (its beid) parses to the given id
    Vector findEventBlock(int id) {
        if (eventBlocks == null) {
            return null;
        }
        int size = eventBlocks.size();
        int i = 0;

        for (; i < size; i++) {
            Vector item = (Vector) eventBlocks.elementAt(i);

            // Null and empty blocks are skipped; the first element must be a numeric String, or
            // parseInt throws NumberFormatException.
            if (item != null && item.size() != 0 && Integer.parseInt((String) item.elementAt(0)) == id) {
                return item;
            }
        }

        return null;
    }
}
