/*
 * Turns the plain-text map scripts stored under "/maps/" into live objects and event lists on one
 * shared GameScreen. A load method reads one resource and hands it to parseMapScript.
 * parseMapScript applies map-wide header tags, then picks the "@phase…Start" to "@phaseEnd"
 * sections that match the player's task lists and passes each one to parseMapObjects. That method
 * builds roles, areas, boxes and sprites and then attaches event blocks to the roles and areas it
 * has just built. Event lines are cut into single "@eid" entries by parseEventList, and the large
 * parseEvent dispatcher turns each entry into an entry object. Every parser writes straight into
 * fields and collections of the game, so the order of calls decides which objects exist when
 * events look them up.
 */
import java.util.Vector;

/**
 * Keeps no parse state between calls apart from the game reference. Each method reads its input
 * string and puts its results directly onto that game, so calling a loader twice adds objects
 * twice.
 */
public class MapScriptParser {
    /**
     * Target of all parsing: actors, sprites, areas, boxes, encounter monsters, map flags and both
     * task lists are read and written through this reference.
     */
    GameScreen game;

    public MapScriptParser(GameScreen game) {
        this.game = game;
    }

    /**
     * Builds the resource path from the map number and the suffix "rs", so mapID 12 reads
     * "/maps/12rs". A null or empty text only runs the garbage collector and returns, so a map
     * with no such resource gets nothing added.
     */
    void loadMapRoles(int mapID) {
        String roleInfo = GameScreen.canvas.readText("/maps/" + mapID + "rs");
        if (roleInfo == null || roleInfo.equals("")) {
            System.gc();
            return;
        }
        // Role, sprite and event scripts share one format, so all three loaders hand their text to
        // the same parser.
        this.parseMapScript(roleInfo);
        System.gc();
    }

    /**
     * Each lookup here searches from the start of the whole script, so only the first occurrence
     * of each header tag or phase section is used. Each header value runs from the first "=" after
     * its tag up to the next "\r\n", so every header line must end with that pair.
     */
    void parseMapScript(String script) {
        int signIndex = 0;
        int endIndex = 0;
        // For "@name=Town\r\n" the label becomes "Town"; the text between the "=" and the line
        // break is copied as it is, with no trimming.
        int idx = script.indexOf("@name", 0);
        String suffix = "";
        if (idx != -1) {
            signIndex = script.indexOf("=", idx);
            endIndex = script.indexOf("\r\n", signIndex);
            game.currentLabel = script.substring(signIndex + 1, endIndex);
        }
        // Only the presence of these tags matters and no value is read. The flags are only ever
        // set to true here, so clearing them is left to whatever resets the game between maps.
        if (-1 != script.indexOf("@noAttack", 0)) {
            game.noEncounter = true;
        }
        if (-1 != script.indexOf("@shadowScreen", 0)) {
            game.shadowScreen = true;
        }
        // The weather number is parsed as a decimal int and handed to initParticles at once. A
        // value that is not a number throws NumberFormatException and stops the rest of this
        // script from being applied.
        idx = script.indexOf("@weather=", 0);
        if (idx != -1) {
            signIndex = script.indexOf("=", idx);
            endIndex = script.indexOf("\r\n", signIndex);
            int weatherId = Integer.parseInt(script.substring(signIndex + 1, endIndex));
            game.initParticles(weatherId, null);
        }
        // Unlike the other headers, the fight header starts after the first "|" on the
        // "@appearEnemy" line and is trimmed. parseFightHeader then expects "@maxCount=", "@mID="
        // and "@level" fields in that text.
        idx = script.indexOf("@appearEnemy", 0);
        if (idx != -1) {
            signIndex = script.indexOf("|", idx);
            endIndex = script.indexOf("\r\n", signIndex);
            this.parseFightHeader(script.substring(signIndex + 1, endIndex).trim());
        }
        idx = script.indexOf("@attackPath=", 0);
        if (idx != -1) {
            signIndex = script.indexOf("=", idx);
            endIndex = script.indexOf("\r\n", signIndex);
            game.attackPath = script.substring(signIndex + 1, endIndex);
        }
        // endIndex points at the "\r" of the header line, so the body starts at the "\n". The trim
        // removes that and any other leading or trailing whitespace, and the body ends at the
        // first "@phaseEnd" after the header. This common section is applied whatever the task
        // state.
        idx = script.indexOf("@phaseAllStart", 0);
        if (idx != -1) {
            endIndex = script.indexOf("\r\n", idx);
            String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
            this.parseMapObjects(taskStr);
        }
        // For each task id in the table that is neither active nor finished (isPhaseActive is
        // false), the section "@phase<id>UnGetStart" is applied. For id 7 that tag is
        // "@phase7UnGetStart". Sections for ids missing from the script are simply skipped.
        int[] taskIDs = TaskTable.getIds();
        int k = 0;
        while (k < taskIDs.length) {
            if (!this.isPhaseActive(taskIDs[k])) {
                idx = script.indexOf("@phase" + taskIDs[k] + "UnGetStart", 0);
                if (idx != -1) {
                    endIndex = script.indexOf("\r\n", idx);
                    String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                    this.parseMapObjects(taskStr);
                }
            }
            ++k;
        }
        // Active tasks are walked from the last element to the first, so sections for later tasks
        // are parsed first and their objects are appended first.
        int activeCount = game.activeTasks.size();
        if (activeCount > 0) {
            int j = activeCount - 1;
            while (j >= 0) {
                String stateTag;
                TaskTable task = (TaskTable) game.activeTasks.elementAt(j);
                suffix = "";
                // The tag depends on the task state. Done and claimed gives "AllFinish", done only
                // gives "Finish", and anything else gives "UnFinish". Every branch adds the suffix
                // "Start", so a done but unclaimed task 5 looks for "@phase5FinishStart".
                if (task.done && task.claimed) {
                    stateTag = "AllFinish";
                    suffix = "Start";
                } else if (task.done) {
                    stateTag = "Finish";
                    suffix = "Start";
                } else {
                    stateTag = "UnFinish";
                    suffix = "Start";
                }
                idx = script.indexOf("@phase" + task.taskId + stateTag + suffix, 0);
                if (idx != -1) {
                    endIndex = script.indexOf("\r\n", idx);
                    String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                    this.parseMapObjects(taskStr);
                }
                task = null;
                --j;
            }
        }
        // Finished tasks follow the same state-to-tag rule as active ones, also from the last
        // element to the first. A task found in both lists would have its section applied twice.
        int i2 = game.finishedTasks.size() - 1;
        while (i2 >= 0) {
            String stateTag;
            TaskTable task = (TaskTable) game.finishedTasks.elementAt(i2);
            suffix = "";
            if (task.done && task.claimed) {
                stateTag = "AllFinish";
                suffix = "Start";
            } else if (task.done) {
                stateTag = "Finish";
                suffix = "Start";
            } else {
                stateTag = "UnFinish";
                suffix = "Start";
            }
            idx = script.indexOf("@phase" + task.taskId + stateTag + suffix, 0);
            if (idx != -1) {
                endIndex = script.indexOf("\r\n", idx);
                String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                this.parseMapObjects(taskStr);
            }
            // A done and claimed task gets a second section as well. For task 7 both
            // "@phase7AllFinishStart" and then "@phase7FinishAndAllFinishStart" are applied, each
            // only if present.
            if (task.done && task.claimed) {
                idx = script.indexOf("@phase" + task.taskId + "FinishAndAllFinish" + "Start", 0);
                if (idx != -1) {
                    endIndex = script.indexOf("\r\n", idx);
                    String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                    this.parseMapObjects(taskStr);
                }
            }
            task = null;
            --i2;
        }
    }

    /**
     * Same flow as loadMapRoles but reads the "ss" resource, for example "/maps/12ss".
     */
    void loadMapSprites(int mapID) {
        String script = GameScreen.canvas.readText("/maps/" + mapID + "ss");
        if (script == null || script.equals("")) {
            System.gc();
            return;
        }
        this.parseMapScript(script);
        System.gc();
    }

    /**
     * Same flow as loadMapRoles but reads the "es" resource, for example "/maps/12es".
     */
    void loadMapEvents(int mapID) {
        String script = GameScreen.canvas.readText("/maps/" + mapID + "es");
        if (script == null || script.equals("")) {
            System.gc();
            return;
        }
        this.parseMapScript(script);
        System.gc();
    }

    /**
     * Handles one phase section. Each object kind is scanned in its own pass, and roles and areas
     * are built before the passes that attach role events (type 16) and area events (type 50).
     * Event parsing finds its owner through findEventObject, so that owner must already be in
     * game.actors or game.areas; moving an event pass above its object pass would leave the lookup
     * without a match.
     */
    void parseMapObjects(String script) {
        int signIndex = 0;
        int endIndex = 0;
        // "@unRelive" anywhere in the section turns revival off. Nothing in this parser turns it
        // back on.
        if (script.indexOf("@unRelive", 0) != -1) {
            game.canRevive = false;
        }
        // substring starts at idx + 1, so the leading "@" of "@roleStart" is dropped and the block
        // ends just before "@roleEnd". The next search starts at the end marker, so blocks are
        // read in order and must not nest. A start tag with no matching end marker gives an end
        // index of -1 and substring throws.
        int idx = script.indexOf("@roleStart", 0);
        while (idx != -1) {
            signIndex = script.indexOf("@roleEnd", idx);
            this.parseRole(script.substring(idx + 1, signIndex));
            idx = script.indexOf("@roleStart", signIndex);
        }
        idx = script.indexOf("@roleEventStart", 0);
        while (idx != -1) {
            endIndex = script.indexOf("@roleEventEnd", idx);
            // The 16 tells parseObjectEvents and findEventObject to look for the owner among
            // game.actors, or the hero for id 1.
            this.parseObjectEvents(script.substring(idx + 1, endIndex), 16);
            idx = script.indexOf("@roleEventStart", endIndex);
        }
        idx = script.indexOf("@areaStart", 0);
        while (idx != -1) {
            endIndex = script.indexOf("@areaEnd", idx);
            this.parseAreaObject(script.substring(idx + 1, endIndex));
            idx = script.indexOf("@areaStart", endIndex);
        }
        idx = script.indexOf("@areaEventStart", 0);
        while (idx != -1) {
            endIndex = script.indexOf("@areaEventEnd", idx);
            // The 50 makes the owner lookup search game.areas. It is the same number
            // parseAreaObject passes when it builds areas.
            this.parseObjectEvents(script.substring(idx + 1, endIndex), 50);
            idx = script.indexOf("@areaEventStart", endIndex);
        }
        idx = script.indexOf("@boxStart", 0);
        while (idx != -1) {
            endIndex = script.indexOf("@boxEnd", idx);
            // Boxes whose id is already in game.openedBoxes are skipped inside parseBox, so opened
            // chests do not come back.
            this.parseBox(script.substring(idx + 1, endIndex));
            idx = script.indexOf("@boxStart", endIndex);
        }
        idx = script.indexOf("@spriteStart", 0);
        while (idx != -1) {
            endIndex = script.indexOf("@spriteEnd", idx);
            // Sprites are parsed last and get no events from this method.
            this.parseSpriteObject(script.substring(idx + 1, endIndex));
            idx = script.indexOf("@spriteStart", endIndex);
        }
    }

    void parseRole(String script) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        int objID = 0;
        int mapRoleID = 0;
        int x = 0;
        int y = 0;
        // A missing "@objID" leaves the object id at 0.
        tmpIndex = script.indexOf("@objID", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            objID = Integer.parseInt(id);
        }
        // Without an "@id" line no role is created, and any "@x" or "@walk" data in the block is
        // ignored.
        tmpIndex = script.indexOf("@id", 0);
        if (tmpIndex == -1) {
            return;
        }
        tmpIndex1 = script.indexOf("=", tmpIndex);
        String id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
        mapRoleID = Integer.parseInt(id);
        tmpIndex = script.indexOf("@x", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String str = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            x = Integer.parseInt(str);
        }
        if ((tmpIndex = script.indexOf("@y", 0)) != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String str = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            y = Integer.parseInt(str);
        }
        Mover obj = null;
        // The raw script coordinates pass through alignToCell for x and alignToGrid for y before
        // the Mover gets them. The role starts with the game's default walk speed, which "@walk"
        // may replace below.
        obj = new Mover(this.game, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), 0, game.walkSpeed, objID, mapRoleID, 1);
        // The "@walk" line holds "@speed=S|…=R". S is read between the "=" after "@speed" and the
        // first "|" and replaces walkSpeed. R is read from the next "=" to the line break and
        // becomes tickPeriod, and moveState becomes 1. With S=3 and R=20 the role walks at speed 3
        // with a tick period of 20.
        if ((tmpIndex = script.indexOf("@walk", 0)) != -1) {
            tmpIndex1 = script.indexOf("@speed", tmpIndex);
            tmpIndex1 = script.indexOf("=", tmpIndex1);
            int barIndex = script.indexOf("|", tmpIndex1);
            String str = script.substring(tmpIndex1 + 1, barIndex);
            obj.walkSpeed = Integer.parseInt(str);
            int endIndex = script.indexOf("=", barIndex);
            String rateStr = script.substring(endIndex + 1, script.indexOf("\r\n", endIndex));
            int intRate = Integer.parseInt(rateStr);
            obj.moveState = 1;
            obj.tickPeriod = intRate;
        }
        // Directions map as up to 0, down to 2, left to -1 and right to 1, the same table used by
        // the MAN_TURN, SET_MAN_POS and STAGECHANGE events. A string outside these four leaves
        // facing as the Mover constructor set it, while a missing "@dir" line sets 0.
        if ((tmpIndex = script.indexOf("@dir", 0)) != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String direction = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            if (direction.equals("up")) {
                obj.facing = 0;
            } else if (direction.equals("down")) {
                obj.facing = 2;
            } else if (direction.equals("left")) {
                obj.facing = -1;
            } else if (direction.equals("right")) {
                obj.facing = 1;
            }
        } else {
            obj.facing = 0;
        }
        // Called only after facing, walk speed and move state have their final values.
        Mover.stepMoveAnimation(obj);
        // appendGroup returns the array that replaces game.actors, so the assignment is needed for
        // the new role to be seen. Roles pass true here, while parseSpriteObject passes false.
        game.actors = game.appendGroup(game.actors, obj, true);
    }

    /**
     * Finds the owner of an event. Type 16 searches the hero and the actor array, and type 50
     * searches the area list. The first element whose objectId equals eventId wins. Any other
     * type, or no match, gives null.
     */
    BattleState findEventObject(int eventId, int eventType) {
        if (eventType == 16) {
            // Id 1 always means the hero and is checked before the actor array, so an actor whose
            // objectId is 1 is never returned by this method.
            if (eventId == 1) {
                return game.hero;
            }
            // A map with no actors yet, whether the array is null or empty, yields null instead of
            // scanning.
            if (game.actors == null || game.actors.length <= 0) {
                return null;
            }
            int i = 0;
            while (i < game.actors.length) {
                BattleState listItem = game.actors[i];
                if (listItem.objectId == eventId) {
                    return listItem;
                }
                ++i;
            }
        } else if (eventType == 50) {
            // Areas live in a Vector rather than an array, so they are counted with size() and
            // read with elementAt.
            int count = game.areas.size();
            int i = 0;
            while (i < count) {
                BattleState listItem = (BattleState) game.areas.elementAt(i);
                if (listItem.objectId == eventId) {
                    return listItem;
                }
                listItem = null;
                ++i;
            }
        }
        // Reached for unknown types and for ids that match nothing. Callers such as SHINE_EVENT or
        // CHANGEHEAD_EVENT then build their entry with a null target.
        return null;
    }

    void parseFightHeader(String script) {
        String maxCount;
        int signIndex = 0;
        int endIndex = 0;
        signIndex = script.indexOf("=", script.indexOf("@maxCount=", 0));
        endIndex = script.indexOf("|", signIndex);
        maxCount = script.substring(signIndex + 1, endIndex);
        game.maxEnemies = Integer.parseInt(maxCount);
        // The monster list is split on commas, and each piece has the "id&level#…" form that
        // parseEncounterMonster reads. Monsters are appended to game.encounterMonsters, which is
        // not cleared here, so a second "@appearEnemy" load adds to the earlier list.
        signIndex = script.indexOf("=", script.indexOf("@mID=", 0));
        endIndex = script.indexOf("|", signIndex);
        String mIDs = script.substring(signIndex + 1, endIndex);
        int tmpStartIndex = 0;
        int tmpEndIndex = 0;
        tmpEndIndex = mIDs.indexOf(",", tmpStartIndex);
        String mID = "";
        while (tmpEndIndex != -1) {
            mID = mIDs.substring(tmpStartIndex, tmpEndIndex);
            tmpStartIndex = tmpEndIndex + 1;
            EncounterMonster nextMonster = this.parseEncounterMonster(mID);
            game.encounterMonsters.addElement(nextMonster);
            nextMonster = null;
            tmpEndIndex = mIDs.indexOf(",", tmpStartIndex);
        }
        // The loop only ends when no comma is left, so this branch always runs. It parses the text
        // after the last comma, or the whole list when it has no comma, as the final monster.
        if (tmpEndIndex == -1) {
            mID = mIDs.substring(tmpStartIndex, mIDs.length());
            mIDs = null;
            EncounterMonster nextMonster = this.parseEncounterMonster(mID);
            game.encounterMonsters.addElement(nextMonster);
            nextMonster = null;
        }
        // The "@level" value may be the last field; when no "|" follows it, the value runs to the
        // end of the text.
        signIndex = script.indexOf("=", script.indexOf("@level", 0));
        endIndex = script.indexOf("|", signIndex);
        if (endIndex == -1) {
            endIndex = script.length();
        }
        String levels = script.substring(signIndex + 1, endIndex);
        tmpStartIndex = 0;
        tmpEndIndex = 0;
        // Every comma-separated level except the last overwrites minEnemyLevel, and the last one
        // sets maxEnemyLevel. "3,8" gives min 3 and max 8. "2,4,6" gives min 4 and max 6. A single
        // "5" sets only the max and leaves minEnemyLevel as it was.
        tmpEndIndex = levels.indexOf(",", tmpStartIndex);
        while (tmpEndIndex != -1) {
            String level = levels.substring(tmpStartIndex, tmpEndIndex);
            tmpStartIndex = tmpEndIndex + 1;
            tmpEndIndex = levels.indexOf(",", tmpStartIndex);
            game.minEnemyLevel = Integer.parseInt(level);
        }
        if (tmpEndIndex == -1) {
            String level = levels.substring(tmpStartIndex, levels.length());
            game.maxEnemyLevel = Integer.parseInt(level);
        }
    }

    /**
     * True when a task with this id is in either the active or the finished list. In other words
     * it tells whether the player has ever taken the task, not whether the task is complete. The
     * phase selector and the "noTaskID" filters both use it.
     */
    boolean isPhaseActive(int phaseID) {
        int activeTasksCount = game.activeTasks.size();
        int i = 0;
        while (i < activeTasksCount) {
            TaskTable task = (TaskTable) game.activeTasks.elementAt(i);
            if (task.taskId == phaseID) {
                return true;
            }
            task = null;
            ++i;
        }
        int finishedCount = game.finishedTasks.size();
        i = 0;
        while (i < finishedCount) {
            TaskTable task = (TaskTable) game.finishedTasks.elementAt(i);
            if (task.taskId == phaseID) {
                return true;
            }
            task = null;
            ++i;
        }
        return false;
    }

    void parseObjectEvents(String script, int eventType) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        tmpIndex = script.indexOf("@id", 0);
        int eventID = 0;
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            eventID = Integer.parseInt(id);
            // The "noTaskID" tag is searched without a leading "@". If that task is active or
            // finished, the whole definition is skipped, so these events disappear once the player
            // has taken the task.
            tmpIndex = script.indexOf("noTaskID", 0);
            if (tmpIndex != -1) {
                tmpIndex1 = script.indexOf("=", tmpIndex);
                id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
                int taskID = Integer.parseInt(id);
                if (this.isPhaseActive(taskID)) {
                    return;
                }
            }
            // The owner must already be built by an earlier pass of parseMapObjects; the calls
            // below use the returned object without checking it.
            BattleState eventObj = this.findEventObject(eventID, eventType);
            tmpIndex = script.indexOf("@beS", 0);
            int beIndex = 0;
            Vector listedEvents = null;
            // Each pass takes one block from its "@beS" marker up to but not including "@beE". The
            // next search starts at that "@beE", so blocks are read in order.
            while (tmpIndex != -1) {
                beIndex = script.indexOf("@beE", tmpIndex);
                String blockText = script.substring(tmpIndex, beIndex);
                int beid = 0;
                int beStartIndex = tmpIndex;
                int signIndex = 0;
                // The "@beid" search runs over the whole script from the block start, so it finds
                // the first "@beid" after this block's "@beS".
                signIndex = script.indexOf("@beid", beStartIndex);
                int tmpIndex2 = script.indexOf("=", signIndex);
                String beidStr = script.substring(tmpIndex2 + 1, script.indexOf("\r\n", tmpIndex2));
                beid = Integer.parseInt(beidStr);
                // Blocks whose id the game already reports as visited are not parsed and not
                // attached. This keeps one-time events from repeating when the map is loaded
                // again.
                if (!game.isVisited(beid)) {
                    listedEvents = this.parseEventBlock(blockText, eventObj, beid);
                }
                blockText = null;
                tmpIndex = script.indexOf("@beS", beIndex);
                // parseEventBlock always puts four header strings in its result, so every block
                // parsed in this pass is non-empty and gets attached. Only blocks skipped as
                // visited leave listedEvents null.
                if (listedEvents != null && listedEvents.size() > 0) {
                    eventObj.addEventBlock(listedEvents);
                }
                listedEvents = null;
            }
            // Once every block is attached, findUnvisited picks from all of the owner's blocks,
            // including ones attached by earlier loads, and that pick becomes the current block.
            eventObj.setEventBlock(game.findUnvisited(eventObj.eventBlocks));
        }
    }

    /**
     * Reads one layer spec of the form "kind#x#y#limit#speed#image", with five numeric fields each
     * ending at a "#". "10#0#16#5#2#pic" gives kind 10, x 0, y 16, limit 5, speed 2 and image
     * "pic". The kind must fit in a byte or parseByte throws.
     */
    public ScreenTransition parseAnimInfo(String cgStr) {
        int tmpIndex = cgStr.indexOf("#", 0);
        byte kind = Byte.parseByte(cgStr.substring(0, tmpIndex));
        int startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int posX = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int posY = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int limit = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int speed = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        // Everything after the fifth "#" is the image path, so the path itself may contain "#".
        String imagePath = cgStr.substring(tmpIndex + 1, cgStr.length());
        return new ScreenTransition(kind, posX, posY, limit, speed, imagePath);
    }

    BaseEntry parseEvent(String script, BattleState eventObj) {
        BaseEntry event = null;
        int signIndex = 0;
        int endIndex = 0;
        // The event name runs from the "=" after "@eid" to the next "|", or to the end when there
        // is none.
        signIndex = script.indexOf("@eid", 0);
        signIndex = script.indexOf("=", signIndex);
        int tmpIndex = script.indexOf("|", signIndex);
        String paras = "";
        // With no "|", paras stays empty and only parameterless events can be built. Otherwise
        // paras is the whole text after "=", including the name itself. Parameter searches from
        // index 0 therefore also scan the name, and "the first '='" in paras belongs to the first
        // parameter.
        if (tmpIndex == -1) {
            tmpIndex = script.length();
        } else {
            paras = script.substring(signIndex + 1, script.length());
        }
        String eventName = script.substring(signIndex + 1, tmpIndex);
        // The "@CG_Event=" value is a comma list of layer specs ending at a "|", and each spec
        // goes through parseAnimInfo.
        if (eventName.equals("COMPUTER_GRAPHICS_EVENT")) {
            ScreenTransition layer = null;
            signIndex = paras.indexOf("@CG_Event", 0);
            signIndex = paras.indexOf("=", signIndex);
            endIndex = paras.indexOf("|", signIndex);
            String cgStr = paras.substring(signIndex + 1, endIndex);
            Vector layers = new Vector();
            int tmpStartIndex = 0;
            int tmpEndIndex = 0;
            tmpEndIndex = cgStr.indexOf(",", tmpStartIndex);
            int entryIndex = 0;
            while (tmpEndIndex != -1) {
                String tmpStr = cgStr.substring(tmpStartIndex, tmpEndIndex);
                layer = this.parseAnimInfo(tmpStr);
                // the first entry keeps its place; later kind-10 entries go to the front
                if (entryIndex < 1) {
                    layers.addElement(layer);
                } else if (layer.kind == 10) {
                    layers.insertElementAt(layer, 0);
                } else {
                    layers.addElement(layer);
                }
                layer = null;
                tmpStr = null;
                ++entryIndex;
                tmpStartIndex = tmpEndIndex + 1;
                tmpEndIndex = cgStr.indexOf(",", tmpStartIndex);
            }
            // The spec after the last comma, or the only spec, follows the kind-10 rule with no
            // first-entry exception. Continuing the example with a trailing "10#…" gives
            // [10b,10,1,2].
            if (tmpEndIndex == -1) {
                String tmpStr = cgStr.substring(tmpStartIndex, cgStr.length());
                layer = this.parseAnimInfo(tmpStr);
                if (layer.kind == 10) {
                    layers.insertElementAt(layer, 0);
                } else {
                    layers.addElement(layer);
                }
                layer = null;
                tmpStr = null;
            }
            String aniImg = null;
            int aniX = 0;
            int aniY = 0;
            // The optional "@CG_Ani=img@x=X@y=Y|" gives an image name and a position. The name is
            // the text before "@x", X lies between the next "=" and "@y", and Y runs to the end of
            // that value. The value must end with "|".
            tmpIndex = paras.indexOf("@CG_Ani", 0);
            if (tmpIndex != -1) {
                tmpIndex = paras.indexOf("=", tmpIndex);
                String ani = paras.substring(tmpIndex + 1, paras.indexOf("|", tmpIndex));
                int xIndex = ani.indexOf("@x", 0);
                aniImg = ani.substring(0, xIndex);
                int xSignIndex = ani.indexOf("=", xIndex);
                int yIndex = ani.indexOf("@y", xSignIndex);
                aniX = Integer.parseInt(ani.substring(xSignIndex + 1, yIndex));
                aniY = Integer.parseInt(ani.substring(ani.indexOf("=", yIndex) + 1, ani.length()));
            }
            // The layer list is handed over as built, and the animation is loaded only when
            // "@CG_Ani" was present.
            event = new SceneLayer(120, null);
            ((SceneLayer) event).setLayers(layers);
            if (aniImg != null) {
                ((SceneLayer) event).loadAnimation(aniImg, aniX, aniY);
            }
        } else if (eventName.equals("MOVIE_ON")) {
            // The movie on and off entries carry no parameters, only the codes 1 and 2.
            event = new BaseEntry(1);
        } else if (eventName.equals("MOVIE_OFF")) {
            event = new BaseEntry(2);
        } else if (eventName.equals("AUTOHINT_EVENT")) {
            // The hint text is everything after the first parameter's "=" to the end of paras, so
            // it may contain "|" or further tags.
            signIndex = paras.indexOf("=", 0);
            String str = paras.substring(signIndex + 1, paras.length());
            event = new NamedAction(5, str, null);
        } else if (eventName.equals("EFFECT_POET_EVENT")) {
            int endIndex2 = 0;
            // The "@str" value ends at a "|". The "@path" search starts after that value and must
            // also end at a "|". The "@speed" value runs to the end of paras and is parsed as an
            // int, so speed has to be the last field.
            signIndex = paras.indexOf("=", paras.indexOf("@str=", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            String str = paras.substring(signIndex + 1, endIndex2);
            int tmpIndex3 = paras.indexOf("=", paras.indexOf("@path=", endIndex2));
            String path = paras.substring(tmpIndex3 + 1, paras.indexOf("|", tmpIndex3));
            tmpIndex3 = paras.indexOf("=", paras.indexOf("@speed=", tmpIndex3));
            String speedStr = paras.substring(tmpIndex3 + 1, paras.length());
            int speed = Integer.parseInt(speedStr);
            event = new NamedAction(69, str, path, speed);
        } else if (eventName.equals("SET_MONSTER_ITEM_ARRAY")) {
            int tmpindex2 = 0;
            int tmpstartIndex = 0;
            int tempEndIndex = 0;
            // Only the "@mID" value is parsed as a number. The "@item" text, from its "=" to the
            // end of paras, goes to the entry unparsed.
            tmpindex2 = paras.indexOf("=", paras.indexOf("@mID=", 0));
            tempEndIndex = paras.indexOf("|", tmpindex2);
            String mID = paras.substring(tmpindex2 + 1, tempEndIndex);
            tmpstartIndex = tmpindex2;
            tmpindex2 = paras.indexOf("=", paras.indexOf("@item=", tmpstartIndex));
            String item = paras.substring(tmpindex2 + 1, paras.length());
            event = new NamedAction(68, Integer.parseInt(mID), item);
        } else if (eventName.equals("CHANGEHEAD_EVENT")) {
            int tmpIndex2 = 0;
            // The "@mID" value names a role (1 means the hero). The "@path" search starts from
            // that value's "=", and the path runs to the end of paras.
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@mID=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex2);
            String mID = paras.substring(tmpIndex2 + 1, endIndex2);
            endIndex2 = tmpIndex2;
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@path=", endIndex2));
            String path = paras.substring(tmpIndex2 + 1, paras.length());
            event = new NamedAction(67, path, this.findEventObject(Integer.parseInt(mID), 16));
        } else if (eventName.equals("CHANGEMAPMAN_EVENT")) {
            // The "@mID" value ends at a "|". The map man id is taken from "|@mapManID=" to the
            // end, and the role is looked up among actors.
            tmpIndex = paras.indexOf("@mID=", 0);
            tmpIndex = paras.indexOf("=", tmpIndex);
            int tmpIndex2 = paras.indexOf("|", tmpIndex);
            String mID = paras.substring(tmpIndex + 1, tmpIndex2);
            int mIDValue = Integer.parseInt(mID);
            tmpIndex2 = paras.indexOf("|@mapManID=", tmpIndex);
            tmpIndex2 = paras.indexOf("=", tmpIndex2);
            String manID = paras.substring(tmpIndex2 + 1, paras.length());
            event = new MapObject(66, Integer.parseInt(manID), this.findEventObject(mIDValue, 16));
        } else if (eventName.equals("BAOZHOGN_EVENT")) {
            int tmpIndex2 = 0;
            // The whole text after the "=" of "@path=" is the path, so nothing may follow it.
            tmpIndex2 = paras.indexOf("@path=", 0);
            tmpIndex2 = paras.indexOf("=", tmpIndex2);
            String path = paras.substring(tmpIndex2 + 1, paras.length());
            event = new NamedAction(65, path, null);
        } else if (eventName.equals("WEATHER_STOP_EVENT")) {
            event = new BaseEntry(64);
        } else if (eventName.equals("WEATHER_START_EVENT")) {
            // "@a=" carries the weather number, read to the end of paras; the stop event takes no
            // value.
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(63, Integer.parseInt(id));
        } else if (eventName.equals("FLASH_SCREEN_EVENT")) {
            event = new BaseEntry(10);
        } else if (eventName.equals("SHINE_EVENT")) {
            tmpIndex = 0;
            String mID = "";
            // The role id runs to the end of paras, and the entry always gets 0 as its second
            // value.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            mID = paras.substring(tmpIndex + 1, paras.length());
            BattleState target = this.findEventObject(Integer.parseInt(mID), 16);
            event = new MapObject(59, 0, target);
        } else if (eventName.equals("SET_MANISCANSEE_EVENT")) {
            // The role id must end at a "|". Only the exact value "T" after "|@is=" gives 1; any
            // other text, including "t" or "true", gives 0.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID=", 0));
            endIndex = paras.indexOf("|", tmpIndex);
            String id = paras.substring(tmpIndex + 1, endIndex);
            BattleState target = this.findEventObject(Integer.parseInt(id), 16);
            tmpIndex = paras.indexOf("=", paras.indexOf("|@is=", tmpIndex));
            String flag = paras.substring(tmpIndex + 1, paras.length());
            int value = 0;
            if (flag.equals("T")) {
                value = 1;
            } else {
                value = 0;
            }
            event = new MapObject(60, value, target);
        } else if (eventName.equals("DAOGUANG_EVENT")) {
            event = new BaseEntry(61);
        } else if (eventName.equals("EFFECT_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(62, Integer.parseInt(id));
        } else if (eventName.equals("SPEAK_EVENT")) {
            // A blank "@mID" keeps the block owner as the speaker. The speech text starts after
            // the first "=" past the "|" that ends the id and runs to the end of paras, so the
            // speech field must come right after "@mID" and carries any later tags in its text.
            signIndex = 0;
            endIndex = 0;
            signIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            endIndex = paras.indexOf("|", signIndex);
            String id = paras.substring(signIndex + 1, endIndex);
            if (!id.trim().equals("")) {
                eventObj = this.findEventObject(Integer.parseInt(id), 16);
            }
            String speakInfo = paras.substring(paras.indexOf("=", endIndex) + 1, paras.length());
            event = new NamedAction(0, speakInfo, eventObj);
            // These two flags depend only on whether the tags appear anywhere in paras; "@isTurn"
            // with any value other than "F" leaves turnToHero unchanged.
            if (paras.indexOf("@isTurn=F", 0) != -1) {
                ((NamedAction) event).turnToHero = false;
            }
            if (paras.indexOf("@blackScreen", 0) != -1) {
                ((NamedAction) event).blackScreen = true;
            }
        } else if (eventName.equals("NPCMOVE_EVENT")) {
            // The "@x", "@y", "@mID" and "@isT" values must each end at a "|", while "@isF" may be
            // the last field. A blank "@mID" keeps the owner as the mover. For both flags any
            // value other than "T" counts as false.
            int x = 0;
            int y = 0;
            int tmpIndex2 = 0;
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@x=", 0));
            String valueStr = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            x = Integer.parseInt(valueStr);
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@y=", 0));
            valueStr = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            y = Integer.parseInt(valueStr);
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@mID=", 0));
            valueStr = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@isT=", 0));
            if (!valueStr.trim().equals("")) {
                eventObj = this.findEventObject(Integer.parseInt(valueStr), 16);
            }
            String isTS = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            boolean isT = false;
            if (isTS.equals("T")) {
                isT = true;
            } else if (isTS.equals("F")) {
                isT = false;
            }
            int tmpIndex3 = paras.indexOf("=", paras.indexOf("@isF=", 0));
            int tmpIndex4 = paras.indexOf("|", tmpIndex3);
            if (tmpIndex4 == -1) {
                tmpIndex4 = paras.length();
            }
            String isFS = paras.substring(tmpIndex3 + 1, tmpIndex4);
            boolean isF = false;
            if (isFS.equals("T")) {
                isF = true;
            } else if (isFS.equals("F")) {
                isF = false;
            }
            // The target position goes through the same alignToCell and alignToGrid steps as role
            // placement, so script coordinates mean the same thing in both places.
            event = new NpcMoveEvent(3, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), eventObj, isT, isF);
        } else if (eventName.equals("STARTQUAKE_EVENT")) {
            event = new BaseEntry(8);
        } else if (eventName.equals("FocusMoveEvent")) {
            // The "@x", "@y" and "@speed" values must each end at a "|", and "@isT" may be last.
            // Only "T" sets the flag.
            int x = 0;
            int y = 0;
            int speed = 0;
            int tmpIndex5 = 0;
            int tmpIndex6 = 0;
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@x=", 0));
            String valueStr = paras.substring(tmpIndex5 + 1, paras.indexOf("|", tmpIndex5));
            x = Integer.parseInt(valueStr);
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@y=", 0));
            valueStr = paras.substring(tmpIndex5 + 1, paras.indexOf("|", tmpIndex5));
            y = Integer.parseInt(valueStr);
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@speed=", 0));
            valueStr = paras.substring(tmpIndex5 + 1, paras.indexOf("|", tmpIndex5));
            speed = Integer.parseInt(valueStr);
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@isT=", 0));
            tmpIndex6 = paras.indexOf("|", tmpIndex5);
            if (tmpIndex6 == -1) {
                tmpIndex6 = paras.length();
            }
            valueStr = paras.substring(tmpIndex5 + 1, tmpIndex6);
            boolean isT = false;
            if (valueStr.equals("T")) {
                isT = true;
            } else if (valueStr.equals("F")) {
                isT = false;
            }
            event = new FocusMoveEvent(6, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), speed, isT);
        } else if (eventName.equals("STOPQUAKE_EVENT")) {
            event = new BaseEntry(9);
        } else if (eventName.equals("RECOVER_MONSTER_EVENT")) {
            // This and the next several events read one "@a=" number that ends at the next "|" or
            // at the end of paras. RECOVER_MAP_ROLE and DEL_MAP_ROLE also read "@mapID=" the same
            // way.
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int monsterID = Integer.parseInt(id);
            event = new MapObject(74, monsterID);
        } else if (eventName.equals("REMOVE_MONSTER_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int monsterID = Integer.parseInt(id);
            event = new MapObject(73, monsterID);
        } else if (eventName.equals("RECOVER_MAP_ROLE_EVENT")) {
            // Both the role id and the map id go into one entry, so the change can name a role on
            // a map other than the one being loaded.
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int roleID = Integer.parseInt(id);
            tmpIndex = paras.indexOf("=", paras.indexOf("@mapID=", 0));
            endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(78, roleID, mapID);
        } else if (eventName.equals("RECOVER_ROLL_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int roleID = Integer.parseInt(id);
            event = new MapObject(71, roleID);
        } else if (eventName.equals("SET_FLY_EVENT")) {
            // Only the exact string "true", read to the end of paras, gives 1; anything else gives
            // 0.
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            String flag = paras.substring(tmpIndex + 1, paras.length());
            int fly = 0;
            if (flag.equals("true")) {
                fly = 1;
            } else {
                fly = 0;
            }
            event = new MapObject(72, fly);
        } else if (eventName.equals("DEL_MAP_ROLE_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int roleID = Integer.parseInt(id);
            tmpIndex = paras.indexOf("=", paras.indexOf("@mapID=", 0));
            endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(77, roleID, mapID);
        } else if (eventName.equals("DEL_ROLL_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int roleID = Integer.parseInt(id);
            event = new MapObject(70, roleID);
        } else if (eventName.equals("DEL_EVENT_EVENT")) {
            // The number read here is an event block id, the same kind of id that "@beid" gives a
            // block.
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int blockID = Integer.parseInt(id);
            event = new MapObject(11, blockID);
        } else if (eventName.equals("MOTION_EVENT")) {
            // A blank "@mID" keeps the block owner. The motion id may end the parameter list.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            String id = paras.substring(tmpIndex + 1, paras.indexOf("|", tmpIndex));
            if (!id.trim().equals("")) {
                eventObj = this.findEventObject(Integer.parseInt(id), 16);
            }
            tmpIndex = paras.indexOf("=", paras.indexOf("@motionID", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, endIndex2);
            int motionID = Integer.parseInt(id);
            event = new MapObject(13, motionID, eventObj);
        } else if (eventName.equals("SET_SHADOW_SCREEN")) {
            // The mapping is inverted compared with SET_FLY: "true" gives 0 and any other text
            // gives 1.
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String flag = paras.substring(tmpIndex + 1, paras.length());
            int shadowOff = 0;
            if (flag.equals("true")) {
                shadowOff = 0;
            } else {
                shadowOff = 1;
            }
            event = new MapObject(90, shadowOff);
        } else if (eventName.equals("MAN_TURN_EVENT")) {
            // The direction default is -1, the same code as "left", so an unrecognised direction
            // string makes the role face left.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            String id = paras.substring(tmpIndex + 1, paras.indexOf("|", tmpIndex));
            if (!id.trim().equals("")) {
                eventObj = this.findEventObject(Integer.parseInt(id), 16);
            }
            tmpIndex = paras.indexOf("=", paras.indexOf("@dir", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String direction = paras.substring(tmpIndex + 1, endIndex2);
            int dir = -1;
            if (direction.equals("up")) {
                dir = 0;
            } else if (direction.equals("down")) {
                dir = 2;
            } else if (direction.equals("left")) {
                dir = -1;
            } else if (direction.equals("right")) {
                dir = 1;
            }
            event = new MapObject(14, dir, eventObj);
        } else if (eventName.equals("DEL_BACKMAN_EVENT")) {
            // These single-number events read "@a", whose value runs to the end of paras, so "@a"
            // must be the last field. The search is for the first "@a" in the text, so no earlier
            // tag may start with "@a".
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(85, Integer.parseInt(id));
        } else if (eventName.equals("OPEN_MAPPOINT_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(92, Integer.parseInt(id));
        } else if (eventName.equals("SHOW_MONSTER_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(93, Integer.parseInt(id));
        } else if (eventName.equals("SAVE_GAME_EVENT")) {
            event = new BaseEntry(91);
        } else if (eventName.equals("DEL_FOLLOW_NPC")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(88, Integer.parseInt(id));
        } else if (eventName.equals("SET_ANI_PLAY")) {
            String y;
            int endIndex2 = 0;
            String actID = "";
            String x = "";
            String aniPath = "";
            // "@ani", "@actID" and "@x=" must each end at a "|", and "@y=" runs to the end of
            // paras. The action id, x and y are parsed as ints, and the animation path is passed
            // as text.
            signIndex = paras.indexOf("=", paras.indexOf("@ani", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            aniPath = paras.substring(signIndex + 1, endIndex2);
            signIndex = paras.indexOf("=", paras.indexOf("@actID", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            actID = paras.substring(signIndex + 1, endIndex2);
            signIndex = paras.indexOf("=", paras.indexOf("@x=", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            x = paras.substring(signIndex + 1, endIndex2);
            signIndex = paras.indexOf("=", paras.indexOf("@y=", 0));
            endIndex2 = paras.length();
            y = paras.substring(signIndex + 1, endIndex2);
            event = new MapObject(89, aniPath, Integer.parseInt(actID), Integer.parseInt(x), Integer.parseInt(y));
        } else if (eventName.equals("ADD_FOLLOW_NPC")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(87, Integer.parseInt(id));
        } else if (eventName.equals("ADD_EXP_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(86, Integer.parseInt(id));
        } else if (eventName.equals("ADD_BACKMAN_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(84, Integer.parseInt(id));
        } else if (eventName.equals("MAN_WAITING_EVENT")) {
            // A blank "@mID" keeps the block owner. The "@frame" value may be the last field.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            String id = paras.substring(tmpIndex + 1, paras.indexOf("|", tmpIndex));
            if (!id.trim().equals("")) {
                eventObj = this.findEventObject(Integer.parseInt(id), 16);
            }
            tmpIndex = paras.indexOf("=", paras.indexOf("@frame", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String frame = paras.substring(tmpIndex + 1, endIndex2);
            event = new MapObject(15, Integer.parseInt(frame), eventObj);
        } else if (eventName.equals("AUTO_HINT_INGAME_EVENT")) {
            // Unlike AUTOHINT_EVENT, this hint ends at the next "|" and is found by its "@str"
            // tag.
            tmpIndex = paras.indexOf("=", paras.indexOf("@str", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String str = paras.substring(tmpIndex + 1, endIndex2);
            event = new NamedAction(16, str, null);
        } else if (eventName.equals("GOTO_ITEMSHOP_EVENT")) {
            // The three shop events carry no parameters, only the codes 28, 27 and 29.
            event = new BaseEntry(28);
        } else if (eventName.equals("GOTO_EQUIPSHOP_EVENT")) {
            event = new BaseEntry(27);
        } else if (eventName.equals("GOTO_SCROLLSHOP_EVENT")) {
            event = new BaseEntry(29);
        } else if (eventName.equals("STAGECHANGE_EVENT")) {
            String valueStr;
            // "@stage" may end the text, but "@dir" and "@x" must each end at a "|", and "@y" may
            // be last. An unknown direction keeps the default 1, which matches "right". The target
            // position is aligned like other map coordinates.
            tmpIndex = paras.indexOf("=", paras.indexOf("@stage", 0));
            int tmpIndex7 = paras.indexOf("|", tmpIndex);
            if (tmpIndex7 == -1) {
                tmpIndex7 = paras.length();
            }
            String stage = paras.substring(tmpIndex + 1, tmpIndex7);
            tmpIndex7 = paras.indexOf("=", paras.indexOf("@dir", 0));
            tmpIndex = paras.indexOf("|", tmpIndex7);
            valueStr = paras.substring(tmpIndex7 + 1, tmpIndex);
            int dir = 1;
            if (valueStr.equals("up")) {
                dir = 0;
            } else if (valueStr.equals("down")) {
                dir = 2;
            } else if (valueStr.equals("left")) {
                dir = -1;
            } else if (valueStr.equals("right")) {
                dir = 1;
            }
            tmpIndex7 = paras.indexOf("=", paras.indexOf("@x", 0));
            valueStr = paras.substring(tmpIndex7 + 1, paras.indexOf("|", tmpIndex7));
            int xx = Integer.parseInt(valueStr);
            tmpIndex7 = paras.indexOf("=", paras.indexOf("@y", 0));
            tmpIndex = paras.indexOf("|", tmpIndex7);
            if (tmpIndex == -1) {
                tmpIndex = paras.length();
            }
            valueStr = paras.substring(tmpIndex7 + 1, tmpIndex);
            int yy = Integer.parseInt(valueStr);
            event = new MapChangeEvent(4, Integer.parseInt(stage), dir, GameScreen.alignToCell(xx), GameScreen.alignToGrid(yy));
        } else if (eventName.equals("MAGIC_EVENT")) {
            String id = "";
            // MAGIC_EVENT, MAP_EVENT and GOTO_EVENT each read one number, from "@mID", "@pID" and
            // "@a" respectively, ending at the next "|" or the end of paras.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            int tmpIndex8 = paras.indexOf("|", tmpIndex);
            if (tmpIndex8 == -1) {
                tmpIndex8 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, tmpIndex8);
            event = new MapObject(18, Integer.parseInt(id));
        } else if (eventName.equals("MAP_EVENT")) {
            String pID = "";
            tmpIndex = paras.indexOf("=", paras.indexOf("@pID", 0));
            int tmpIndex6 = paras.indexOf("|", tmpIndex);
            if (tmpIndex6 == -1) {
                tmpIndex6 = paras.length();
            }
            pID = paras.substring(tmpIndex + 1, tmpIndex6);
            event = new MapObject(19, Integer.parseInt(pID));
        } else if (eventName.equals("GOTO_EVENT")) {
            String a = "";
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            int tmpIndex6 = paras.indexOf("|", tmpIndex);
            if (tmpIndex6 == -1) {
                tmpIndex6 = paras.length();
            }
            a = paras.substring(tmpIndex + 1, tmpIndex6);
            event = new MapObject(37, Integer.parseInt(a));
        } else if (eventName.equals("GOTO_FIGHT_EVENT")) {
            // The presence of "@needHint" turns the hint off. "@win" and "@lose" are parsed as
            // ints and may each end at a "|" or the end of paras.
            boolean needhint = true;
            if (paras.indexOf("@needHint", 0) != -1) {
                needhint = false;
            }
            int winIndex = paras.indexOf("=", paras.indexOf("@win", 0));
            int winEnd = paras.indexOf("|", winIndex);
            if (winEnd == -1) {
                winEnd = paras.length();
            }
            String win = paras.substring(winIndex + 1, winEnd);
            int tmpIndex4 = paras.indexOf("=", paras.indexOf("@lose", 0));
            int tmpIndex5 = paras.indexOf("|", tmpIndex4);
            if (tmpIndex5 == -1) {
                tmpIndex5 = paras.length();
            }
            String lose = paras.substring(tmpIndex4 + 1, tmpIndex5);
            // Each "@mID" starts one enemy. Its "@level", "|@magic=" and "|@attackID=" fields are
            // searched after the id, in that order, and the next "@mID" search starts after the
            // attack value, so enemies must be listed one after another.
            int mIDIndex = paras.indexOf("@mID", 0);
            Vector monsters = new Vector();
            while (mIDIndex != -1) {
                tmpIndex4 = paras.indexOf("=", mIDIndex);
                tmpIndex5 = paras.indexOf("|", tmpIndex4);
                if (tmpIndex5 == -1) {
                    tmpIndex5 = paras.length();
                }
                String id = paras.substring(tmpIndex4 + 1, tmpIndex5);
                tmpIndex4 = paras.indexOf("=", paras.indexOf("@level", tmpIndex5));
                tmpIndex5 = paras.indexOf("|", tmpIndex4);
                if (tmpIndex5 == -1) {
                    tmpIndex5 = paras.length();
                }
                String level = paras.substring(tmpIndex4 + 1, tmpIndex5);
                tmpIndex4 = paras.indexOf("=", paras.indexOf("|@magic=", tmpIndex5));
                tmpIndex5 = paras.indexOf("|", tmpIndex4);
                if (tmpIndex5 == -1) {
                    tmpIndex5 = paras.length();
                }
                String magic = paras.substring(tmpIndex4 + 1, tmpIndex5);
                tmpIndex4 = paras.indexOf("=", paras.indexOf("|@attackID=", tmpIndex5));
                tmpIndex5 = paras.indexOf("|", tmpIndex4);
                if (tmpIndex5 == -1) {
                    tmpIndex5 = paras.length();
                }
                int[] magics = null;
                // "&" separates the magic ids, so "4&9" gives {4, 9}. An empty value leaves magics
                // null instead of an empty array.
                if (magic != null && !magic.equals("")) {
                    Vector vector = new Vector();
                    int magicStart = 0;
                    int and;
                    while ((and = magic.indexOf("&", magicStart)) != -1) {
                        vector.addElement(magic.substring(magicStart, and));
                        magicStart = and + 1;
                    }
                    vector.addElement(magic.substring(magicStart, magic.length()));
                    int num = vector.size();
                    magics = new int[num];
                    int j = 0;
                    while (j < num) {
                        magics[j] = Integer.parseInt((String) vector.elementAt(j));
                        ++j;
                    }
                }
                // An empty attack value gives -1; otherwise it must be a decimal int.
                String attack = paras.substring(tmpIndex4 + 1, tmpIndex5);
                int attackID = -1;
                if (attack != null && !attack.equals("")) {
                    attackID = Integer.parseInt(attack);
                } else {
                    attackID = -1;
                }
                int monsterLevel = Integer.parseInt(level);
                // Each enemy is built by createMember while the script is parsed, not when the
                // fight starts, and the units are kept in listed order.
                BattleUnit monster = game.createMember(Integer.parseInt(id), monsterLevel, magics, attackID);
                monsters.addElement(monster);
                monster = null;
                mIDIndex = paras.indexOf("@mID", tmpIndex5);
            }
            event = new MapObject(38, monsters, Integer.parseInt(win), Integer.parseInt(lose), needhint);
        } else if (eventName.equals("IS_HAVE_ENOUGH_SW")) {
            // The "IS_HAVE…" checks share one layout: a number "@a", then "@yes" and "@no", each
            // ending at a "|" or the end of paras. The yes and no values are parsed as ints and go
            // into the entry after the checked value.
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(53, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("IS_HAVE_PERCENT_VIEW")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(52, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("IS_HAVE_LEVEL_MONSTER")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(46, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("IS_HAVE_ENOUGH_MONEY")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(47, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("SEND_SMS_EVENT")) {
            // Only "@yes" and "@no" are read; the first value passed is always 0.
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            winIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", winIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String b = paras.substring(winIndex + 1, endIndex2);
            winIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", winIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String c = paras.substring(winIndex + 1, endIndex2);
            event = new MapObject(35, i, Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_ALLLEVEL_FINE")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(75, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("ADD_SW_EVENT")) {
            // A single "@a" amount is read and no yes or no branch exists.
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(82, Integer.parseInt(a));
        } else if (eventName.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(57, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("DEL_DIF_ITEM")) {
            // "@a" holds a comma list of "id&count" pairs. "3&2,7&1" gives ids {3, 7} and counts
            // {2, 1}, with matching indexes in the two arrays. Every pair needs its "&", and an
            // empty list throws.
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            int startIndex2 = 0;
            int commaIndex;
            Vector vector = new Vector();
            // entries are "id&count" separated by commas
            while ((commaIndex = a.indexOf(",", startIndex2)) != -1) {
                String entry = a.substring(startIndex2, commaIndex);
                int andIndex = entry.indexOf("&", 0);
                int itemID = Integer.parseInt(entry.substring(0, andIndex));
                int count = Integer.parseInt(entry.substring(andIndex + 1, entry.length()));
                int[] value = new int[]{itemID, count};
                vector.addElement(value);
                startIndex2 = commaIndex + 1;
            }
            // The pair after the last comma, or the only pair, is parsed outside the loop.
            String entry = a.substring(startIndex2, a.length());
            int andIndex = entry.indexOf("&", 0);
            int itemID = Integer.parseInt(entry.substring(0, andIndex));
            int count = Integer.parseInt(entry.substring(andIndex + 1, entry.length()));
            int[] row = new int[]{itemID, count};
            vector.addElement(row);
            int size = vector.size();
            int[] ids = new int[size];
            int[] counts = new int[size];
            int tempIndex = 0;
            while (tempIndex < size) {
                int[] value = (int[]) vector.elementAt(tempIndex);
                ids[tempIndex] = value[0];
                counts[tempIndex] = value[1];
                value = null;
                ++tempIndex;
            }
            vector = null;
            // The two trailing zeros fill the branch places that IS_HAVE_DIF_ITEM uses for yes and
            // no.
            event = new MapObject(80, ids, counts, 0, 0);
        } else if (eventName.equals("IS_HAVE_DIF_ITEM")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            // The pairs are parsed as in DEL_DIF_ITEM; here the second number of each pair is the
            // needed count.
            int startIndex2 = 0;
            int commaIndex;
            Vector vector = new Vector();
            while ((commaIndex = a.indexOf(",", startIndex2)) != -1) {
                String entry = a.substring(startIndex2, commaIndex);
                int andIndex = entry.indexOf("&", 0);
                int itemID = Integer.parseInt(entry.substring(0, andIndex));
                int count = Integer.parseInt(entry.substring(andIndex + 1, entry.length()));
                int[] value = new int[]{itemID, count};
                vector.addElement(value);
                startIndex2 = commaIndex + 1;
            }
            String entry = a.substring(startIndex2, a.length());
            int andIndex = entry.indexOf("&", 0);
            int itemID = Integer.parseInt(entry.substring(0, andIndex));
            int count = Integer.parseInt(entry.substring(andIndex + 1, entry.length()));
            int[] row = new int[]{itemID, count};
            vector.addElement(row);
            int size = vector.size();
            int[] ids = new int[size];
            int[] needs = new int[size];
            int tempIndex = 0;
            while (tempIndex < size) {
                int[] value = (int[]) vector.elementAt(tempIndex);
                ids[tempIndex] = value[0];
                needs[tempIndex] = value[1];
                value = null;
                ++tempIndex;
            }
            vector = null;
            event = new MapObject(79, ids, needs, Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("IS_HAVE_COUNT_ITEM")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            // Unlike the other fields, "@count" has no end-of-text fallback, so it must be
            // followed by a "|".
            i = paras.indexOf("=", paras.indexOf("@count", 0));
            endIndex2 = paras.indexOf("|", i);
            String count = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(76, Integer.parseInt(a), Integer.parseInt(count), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("IS_HAVE_ITEM")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(54, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("IS_HAVE_MONSTER")) {
            int i = 0;
            int branchIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@yes", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String yes = paras.substring(branchIndex + 1, endIndex2);
            branchIndex = paras.indexOf("=", paras.indexOf("@no", 0));
            endIndex2 = paras.indexOf("|", branchIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String no = paras.substring(branchIndex + 1, endIndex2);
            event = new MapObject(42, Integer.parseInt(a), Integer.parseInt(yes), Integer.parseInt(no));
        } else if (eventName.equals("LOSE_ITEM")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(55, Integer.parseInt(a));
        } else if (eventName.equals("LOSE_MONSTER")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(43, Integer.parseInt(a));
        } else if (eventName.equals("REINIT_SENCE_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(41, Integer.parseInt(a));
        } else if (eventName.equals("ALL_ALIVE_EVENT")) {
            // These events take no parameters; only the numeric code tells them apart.
            event = new BaseEntry(40);
        } else if (eventName.equals("FINISH_TASK_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(44, Integer.parseInt(a));
        } else if (eventName.equals("LOSE_MONEY")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String money = paras.substring(i + 1, endIndex2);
            event = new MapObject(48, Integer.parseInt(money));
        } else if (eventName.equals("DEL_ALL_MONSTER_EVENT")) {
            event = new BaseEntry(49);
        } else if (eventName.equals("GAME_START")) {
            event = new BaseEntry(51);
        } else if (eventName.equals("INIT_MONSTER_VIEW")) {
            event = new BaseEntry(50);
        } else if (eventName.equals("DEL_TASK_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(45, Integer.parseInt(a));
        } else if (eventName.equals("GOTO_STATE_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(39, Integer.parseInt(a));
        } else if (eventName.equals("GET_MONEY_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            // The amount is read from "@money" rather than "@a".
            i = paras.indexOf("=", paras.indexOf("@money", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String money = paras.substring(i + 1, endIndex2);
            event = new MapObject(31, Integer.parseInt(money));
        } else if (eventName.equals("GET_MONSTER_EVENT")) {
            // "@level" and "@mID" are found from the start of paras. "|@magic=" is searched after
            // the id value, and "|@attackID=" after the magic value. Magic and attack follow the
            // same empty-value rules as GOTO_FIGHT_EVENT.
            int i = 0;
            int levelIndex = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@level", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String level = paras.substring(i + 1, endIndex2);
            levelIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            winIndex = paras.indexOf("|", levelIndex);
            if (winIndex == -1) {
                winIndex = paras.length();
            }
            String id = paras.substring(levelIndex + 1, winIndex);
            int monsterID = Integer.parseInt(id);
            endIndex2 = paras.indexOf("=", paras.indexOf("|@magic=", winIndex));
            i = paras.indexOf("|", endIndex2);
            if (i == -1) {
                i = paras.length();
            }
            String magic = paras.substring(endIndex2 + 1, i);
            levelIndex = paras.indexOf("=", paras.indexOf("|@attackID=", i));
            winIndex = paras.indexOf("|", levelIndex);
            if (winIndex == -1) {
                winIndex = paras.length();
            }
            int[] magics = null;
            if (magic != null && !magic.equals("")) {
                Vector vector = new Vector();
                int magicStart = 0;
                int and;
                while ((and = magic.indexOf("&", magicStart)) != -1) {
                    vector.addElement(magic.substring(magicStart, and));
                    magicStart = and + 1;
                }
                vector.addElement(magic.substring(magicStart, magic.length()));
                int num = vector.size();
                magics = new int[num];
                int j = 0;
                while (j < num) {
                    magics[j] = Integer.parseInt((String) vector.elementAt(j));
                    ++j;
                }
            }
            String attack = paras.substring(levelIndex + 1, winIndex);
            int attackID = -1;
            if (attack != null && !attack.equals("")) {
                attackID = Integer.parseInt(attack);
            } else {
                attackID = -1;
            }
            // The monster is created now, and the entry carries the built unit instead of its id.
            BattleUnit member = game.createMember(monsterID, Integer.parseInt(level), magics, attackID);
            event = new MapObject(36, member);
        } else if (eventName.equals("GET_ITEM_EVENT")) {
            String itemID = "";
            int itemType = 0;
            int itemLevel = 0;
            int levelIndex = 0;
            // If "@type" appears, the item is picked by ItemTable.randomPick from "@type" and
            // "@level=" using the shared random generator, so the pick is fixed when the script is
            // parsed. Otherwise "@itemID" gives a fixed item.
            int itemTypeIndex = paras.indexOf("@type", 0);
            if (itemTypeIndex != -1) {
                itemType = paras.indexOf("=", itemTypeIndex);
                int endIndex2 = paras.indexOf("|", itemType);
                if (endIndex2 == -1) {
                    endIndex2 = paras.length();
                }
                itemType = Integer.parseInt(paras.substring(itemType + 1, endIndex2));
                levelIndex = paras.indexOf("=", paras.indexOf("@level=", 0));
                endIndex2 = paras.indexOf("|", levelIndex);
                if (endIndex2 == -1) {
                    endIndex2 = paras.length();
                }
                itemLevel = Integer.parseInt(paras.substring(levelIndex + 1, endIndex2));
                // The picked id is turned into text and parsed back as an int below, so both
                // branches end in the same parse.
                itemID = itemID + ItemTable.randomPick(itemType, itemLevel, GameScreen.random, game);
            } else {
                endIndex = paras.indexOf("=", paras.indexOf("@itemID", 0));
                tmpIndex = paras.indexOf("|", endIndex);
                if (tmpIndex == -1) {
                    tmpIndex = paras.length();
                }
                itemID = paras.substring(endIndex + 1, tmpIndex);
            }
            event = new MapObject(20, Integer.parseInt(itemID));
        } else if (eventName.equals("BLACKSCREEN_EVENT")) {
            String params = "";
            // As with AUTOHINT_EVENT, the text runs from the first "=" in paras to the end.
            params = paras.substring(paras.indexOf("=", 0) + 1, paras.length());
            event = new NamedAction(56, params, null);
        } else if (eventName.equals("GET_TASK_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(21, Integer.parseInt(a));
        } else if (eventName.equals("SET_MAN_POS_EVENT")) {
            tmpIndex = 0;
            String valueStr = "";
            int xx = 0;
            int yy = 0;
            int dir = -1;
            String direction = "";
            // The "@mID" value may end the text, "@x" and "@y" must each end at a "|", and "@dir"
            // may be last. An unknown direction stays -1, the code for left.
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            int tmpIndex9 = paras.indexOf("|", tmpIndex);
            if (tmpIndex9 == -1) {
                tmpIndex9 = paras.length();
            }
            valueStr = paras.substring(tmpIndex + 1, tmpIndex9);
            BattleState manObj = this.findEventObject(Integer.parseInt(valueStr), 16);
            tmpIndex = paras.indexOf("=", paras.indexOf("@x", 0));
            tmpIndex9 = paras.indexOf("|", tmpIndex);
            valueStr = paras.substring(tmpIndex + 1, tmpIndex9);
            xx = Integer.parseInt(valueStr);
            tmpIndex = paras.indexOf("=", paras.indexOf("@y", 0));
            tmpIndex9 = paras.indexOf("|", tmpIndex);
            valueStr = paras.substring(tmpIndex + 1, tmpIndex9);
            yy = Integer.parseInt(valueStr);
            tmpIndex = paras.indexOf("=", paras.indexOf("@dir", 0));
            tmpIndex9 = paras.indexOf("|", tmpIndex);
            if (tmpIndex9 == -1) {
                tmpIndex9 = paras.length();
            }
            direction = paras.substring(tmpIndex + 1, tmpIndex9);
            dir = -1;
            if (direction.equals("up")) {
                dir = 0;
            } else if (direction.equals("down")) {
                dir = 2;
            } else if (direction.equals("left")) {
                dir = -1;
            } else if (direction.equals("right")) {
                dir = 1;
            }
            event = new MapObject(22, dir, GameScreen.alignToCell(xx), GameScreen.alignToGrid(yy), manObj);
        } else if (eventName.equals("MAP_GOTO_EVENT")) {
            // MAP_GOTO_EVENT has no parameters. Its code 24 is one that parseEventList checks when
            // it queues an extra effect.
            event = new BaseEntry(24);
        } else if (eventName.equals("LOST_ITEM_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            // The two lost-item events read "@itemID" and differ only in their codes, 25 and 30.
            i = paras.indexOf("=", paras.indexOf("@itemID", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String itemID = paras.substring(i + 1, endIndex2);
            event = new MapObject(25, Integer.parseInt(itemID));
        } else if (eventName.equals("LOST_ITEM_ALL_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@itemID", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String itemID = paras.substring(i + 1, endIndex2);
            event = new MapObject(30, Integer.parseInt(itemID));
        } else if (eventName.equals("ALL_FINISH_TASK_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            event = new MapObject(26, Integer.parseInt(a));
        } else if (eventName.equals("LIFE_COME_EVENT")) {
            event = new BaseEntry(32);
        } else if (eventName.equals("GAME_WIN_EVENT")) {
            event = new BaseEntry(33);
        } else if (eventName.equals("REGAME_INIT_DATA")) {
            event = new BaseEntry(58);
        } else if (eventName.equals("GAME_OVER_EVENT")) {
            event = new BaseEntry(34);
        } else if (eventName.equals("SEL_EVENT")) {
            // "@mid" must end at "|@". An optional "@t" also ending at "|@" chooses the owner
            // kind: 0 or absent searches actors, and any other number searches areas. "@hint" must
            // end at a "|".
            int tempLength = 0;
            int mid = 0;
            int type = 0;
            int beglen = 0;
            int endLen = 0;
            beglen = paras.indexOf("=", paras.indexOf("@mid", 0));
            tempLength = paras.indexOf("|@", beglen);
            mid = Integer.parseInt(paras.substring(beglen + 1, tempLength));
            beglen = paras.indexOf("@t", 0);
            if (beglen != -1) {
                beglen = paras.indexOf("=", beglen);
                tempLength = paras.indexOf("|@", beglen);
                type = Integer.parseInt(paras.substring(beglen + 1, tempLength));
            }
            BattleState talkObj = null;
            if (type == 0) {
                talkObj = this.findEventObject(mid, 16);
            } else {
                talkObj = this.findEventObject(mid, 50);
            }
            beglen = paras.indexOf("=", paras.indexOf("@hint", 0));
            tempLength = paras.indexOf("|", beglen);
            String hint = paras.substring(beglen + 1, tempLength);
            // Each "@sel=" option runs to the next "|@" or the end. The next search starts after
            // the option's "=", so options are kept in script order.
            tempLength = paras.indexOf("@sel", 0);
            Vector options = new Vector();
            while (tempLength != -1) {
                int tempPos = paras.indexOf("=", tempLength);
                endLen = paras.indexOf("|@", tempPos);
                if (endLen == -1) {
                    endLen = paras.length();
                }
                String option = paras.substring(tempPos + 1, endLen);
                options.addElement(option);
                tempLength = paras.indexOf("@sel", tempPos);
            }
            String[] choice = new String[options.size()];
            options.copyInto(choice);
            // Each "@ans=" value is parsed as an int block id and kept in the order found. Nothing
            // here checks that the number of answers equals the number of options.
            tempLength = paras.indexOf("@ans", 0);
            Vector answers = new Vector();
            while (tempLength != -1) {
                int tempPos = paras.indexOf("=", tempLength);
                endLen = paras.indexOf("|@", tempPos);
                if (endLen == -1) {
                    endLen = paras.length();
                }
                String answer = paras.substring(tempPos + 1, endLen);
                answers.addElement(answer);
                tempLength = paras.indexOf("@ans", tempPos);
            }
            int[] blockIds = new int[answers.size()];
            int answerCount = answers.size();
            for (int k = 0; k < answerCount; ++k) {
                blockIds[k] = Integer.parseInt((String) answers.elementAt(k));
            }
            answers = null;
            options = null;
            event = new ChoiceEvent(12, hint, choice, talkObj, blockIds);
        }
        return event;
    }

    /**
     * Wraps the events of one script line in a Vector and adds it to the block as one group. When
     * eventList is given, its elements are copied in order and event is ignored; otherwise the
     * single event forms the group.
     */
    void addEventGroup(BaseEntry event, BaseEntry[] eventList, Vector block) {
        int i;
        Vector group = new Vector();
        if (event != null && eventList == null) {
            group.addElement(event);
        } else {
            i = 0;
            while (i < eventList.length) {
                group.addElement(eventList[i]);
                ++i;
            }
        }
        block.addElement(group);
    }

    void parseEventList(String eventLine, Vector block, BattleState eventObj) {
        int eventIndex = 0;
        Vector eventVector = null;
        eventVector = new Vector();
        eventIndex = eventLine.indexOf("@eid", 0);
        while (eventIndex != -1) {
            int nextIndex = eventLine.indexOf("@eid", eventIndex + 1);
            int endIndex2 = nextIndex == -1 ? eventLine.length() : nextIndex;
            String eventInfo = eventLine.substring(eventIndex, endIndex2);
            BaseEntry event = this.parseEvent(eventInfo, eventObj);
            if (event != null) {
                eventVector.addElement(event);
            }
            event = null;
            // Stopping on the last fragment matters, because searching again from -1 would start
            // at index 0 and repeat the first fragment.
            if (nextIndex == -1) break;
            eventIndex = eventLine.indexOf("@eid", nextIndex);
        }
        int eventCount = eventVector.size();
        boolean needsEffect = false;
        int k = 0;
        while (k < eventCount) {
            BaseEntry event2 = (BaseEntry) eventVector.elementAt(k);
            // These are the codes parseEvent passes for STAGECHANGE_EVENT, MAP_GOTO_EVENT,
            // GOTO_ITEMSHOP_EVENT, GOTO_FIGHT_EVENT, EFFECT_POET_EVENT and SET_SHADOW_SCREEN.
            if (event2.id == 4 || event2.id == 24 || event2.id == 28 || event2.id == 38 || event2.id == 69 || event2.id == 90) {
                needsEffect = true;
            }
            event2 = null;
            ++k;
        }
        // these events get a random effect group queued in front of them
        if (needsEffect) {
            // The extra group is added before the line's own group, so it comes first in the
            // block. It holds one code-62 entry, the code EFFECT_EVENT uses, with a value taken
            // from GraphicsUtil.nextRandom with the bound 4.
            Vector effectGroup = new Vector();
            effectGroup.addElement(new MapObject(62, GraphicsUtil.nextRandom(GameScreen.random, 4)));
            BaseEntry effectEvent = (BaseEntry) effectGroup.elementAt(0);
            this.addEventGroup(effectEvent, null, block);
            effectGroup = null;
            effectEvent = null;
        }
        // One event is added on its own, and more than one are copied into an array first; either
        // way the block gets exactly one group for the line. A line whose events were all unknown
        // adds no group.
        if (eventCount == 1) {
            BaseEntry event3 = (BaseEntry) eventVector.elementAt(0);
            this.addEventGroup(event3, null, block);
            event3 = null;
        } else if (eventCount > 1) {
            BaseEntry[] eventList = new BaseEntry[eventCount];
            eventVector.copyInto(eventList);
            this.addEventGroup(null, eventList, block);
            eventList = null;
        }
        eventVector = null;
    }

    Vector parseEventBlock(String blockText, BattleState eventObj, int beid) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        tmpIndex = blockText.indexOf("@auto", 0);
        tmpIndex1 = blockText.indexOf("@eid", 0);
        Vector result = new Vector();
        String value = "";
        value = value + beid;
        result.addElement(value);
        value = "";
        if (tmpIndex != -1) {
            value = "1";
        } else {
            value = "0";
        }
        result.addElement(value);
        if (blockText.indexOf("@atattack", 0) != -1) {
            value = "1";
        } else {
            value = "0";
        }
        result.addElement(value);
        tmpIndex = blockText.indexOf("@imgHint=", 0);
        if (tmpIndex != -1) {
            int lineEnd = blockText.indexOf("\r\n", tmpIndex);
            String imgHint = blockText.substring(blockText.indexOf("=", tmpIndex) + 1, lineEnd);
            result.addElement(imgHint);
        } else {
            result.addElement("0");
        }
        // Each event line runs from its first "@eid" to the next "\r\n", so the last event line of
        // a block must also end with that pair. Several "@eid" entries on one line stay in one
        // group.
        while (tmpIndex1 != -1) {
            tmpIndex = blockText.indexOf("\r\n", tmpIndex1);
            this.parseEventList(blockText.substring(tmpIndex1, tmpIndex), result, eventObj);
            tmpIndex1 = blockText.indexOf("@eid", tmpIndex);
        }
        return result;
    }

    EncounterMonster parseEncounterMonster(String info) {
        EncounterMonster monster = new EncounterMonster();
        int tmpIndex = info.indexOf("&", 0);
        int monsterID = Integer.parseInt(info.substring(0, tmpIndex));
        tmpIndex++;
        int level = Integer.parseInt(info.substring(tmpIndex, info.indexOf("#", tmpIndex)));
        int signIndex = info.indexOf("=", info.indexOf("@magic=", tmpIndex));
        int endIndex = info.indexOf("#", signIndex);
        String magic = info.substring(signIndex + 1, endIndex);
        int[] magics = null;
        if (magic != null && !magic.equals("")) {
            Vector vector = new Vector();
            int magicStart = 0;
            int and;
            while ((and = magic.indexOf("&", magicStart)) != -1) {
                vector.addElement(magic.substring(magicStart, and));
                magicStart = and + 1;
            }
            vector.addElement(magic.substring(magicStart, magic.length()));
            int num = vector.size();
            magics = new int[num];
            for (int j = 0; j < num; j++) {
                magics[j] = Integer.parseInt((String) vector.elementAt(j));
            }
        }
        // The attack value starts after the first "=" past the "#" that ends the magic field and
        // runs to the end of the entry.
        String attack = info.substring(info.indexOf("=", endIndex + 1) + 1, info.length());
        int attackID;
        if (attack != null && !attack.equals("")) {
            attackID = Integer.parseInt(attack);
        } else {
            attackID = -1;
        }
        monster.monsterID = monsterID;
        monster.magics = magics;
        monster.attackID = attackID;
        monster.level = level;
        return monster;
    }

    void parseAreaObject(String script) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        int objID = 0;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        tmpIndex = script.indexOf("@objID", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            objID = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        tmpIndex = script.indexOf("@id", 0);
        if (tmpIndex == -1) {
            return;
        }
        tmpIndex1 = script.indexOf("=", tmpIndex);
        int areaID = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        // As in parseObjectEvents, the tag has no "@". Once the task is active or finished, the
        // area is not built at all, so any area events naming it find nothing.
        tmpIndex = script.indexOf("noTaskID", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            if (this.isPhaseActive(Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1))))) {
                return;
            }
        }
        tmpIndex = script.indexOf("@x", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            x = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        tmpIndex = script.indexOf("@y", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            y = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        tmpIndex = script.indexOf("@width", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            width = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        tmpIndex = script.indexOf("@height", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            height = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        // The direction is kept as text converted to the number codes used elsewhere ("up" to "0",
        // "down" to "2", "left" to "-1", "right" to "1"). Any other word is passed on unchanged,
        // and a missing line gives "".
        tmpIndex = script.indexOf("@dir", 0);
        String direction = "";
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            direction = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            if (direction.equals("up")) {
                direction = "0";
            } else if (direction.equals("down")) {
                direction = "2";
            } else if (direction.equals("left")) {
                direction = "-1";
            } else if (direction.equals("right")) {
                direction = "1";
            }
        }
        // Width and height count tiles and are converted to pixels with the map's tile size, so
        // width 3 with a 16-pixel tile gives 48. The type 50 matches what findEventObject uses to
        // search areas.
        AreaObject area = new AreaObject(this.game, GameScreen.alignToCell(x), GameScreen.alignToGrid(y),
                width * TileMap.tileWidth, height * TileMap.tileHeight, objID, areaID, 50, direction);
        game.areas.addElement(area);
    }

    /**
     * Like parseRole but without walk or direction data. Sprites always face 0 and get no events.
     */
    void parseSpriteObject(String script) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        int objID = 0;
        int x = 0;
        int y = 0;
        tmpIndex = script.indexOf("@objID", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            objID = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        tmpIndex = script.indexOf("@id", 0);
        if (tmpIndex == -1) {
            return;
        }
        tmpIndex1 = script.indexOf("=", tmpIndex);
        int spriteID = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        tmpIndex = script.indexOf("@x", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            x = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        tmpIndex = script.indexOf("@y", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            y = Integer.parseInt(script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1)));
        }
        Mover obj = new Mover(this.game, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), 0, game.walkSpeed, objID, spriteID, 1);
        obj.facing = 0;
        // Sprites go into their own array through appendGroup with false, and the returned array
        // replaces game.sprites.
        game.sprites = game.appendGroup(game.sprites, obj, false);
    }

    /**
     * game.openedBoxes holds box ids as decimal strings. Each call parses every entry again and
     * stops at the first match.
     */
    boolean isBoxTaken(int boxID) {
        int size = game.openedBoxes.size();
        for (int i = 0; i < size; i++) {
            if (Integer.parseInt((String) game.openedBoxes.elementAt(i)) == boxID) {
                return true;
            }
        }
        return false;
    }

    void parseBox(String boxInfo) {
        int tmpIndex = 0;
        int type = 0;
        int boxID = 0;
        int x = 0;
        int y = 0;
        int itemType = 0;
        int itemLevel = 0;
        tmpIndex = boxInfo.indexOf("@boxID", 0);
        int eqIdx = boxInfo.indexOf("=", tmpIndex);
        int twIdx = boxInfo.indexOf("\r\n", eqIdx);
        String tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
        boxID = Integer.parseInt(tmpStr);
        // Boxes the player has already opened are not rebuilt, so their contents cannot be taken
        // twice on a map reload.
        if (this.isBoxTaken(boxID)) {
            return;
        }
        tmpIndex = boxInfo.indexOf("@item", 0);
        eqIdx = boxInfo.indexOf("=", tmpIndex);
        twIdx = boxInfo.indexOf("\r\n", eqIdx);
        tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
        int itemID = Integer.parseInt(tmpStr);
        tmpIndex = boxInfo.indexOf("@type", 0);
        eqIdx = boxInfo.indexOf("=", tmpIndex);
        twIdx = boxInfo.indexOf("\r\n", eqIdx);
        tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
        type = Integer.parseInt(tmpStr);
        tmpIndex = boxInfo.indexOf("@x", 0);
        eqIdx = boxInfo.indexOf("=", tmpIndex);
        twIdx = boxInfo.indexOf("\r\n", eqIdx);
        tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
        x = Integer.parseInt(tmpStr);
        tmpIndex = boxInfo.indexOf("@y", 0);
        eqIdx = boxInfo.indexOf("=", tmpIndex);
        twIdx = boxInfo.indexOf("\r\n", eqIdx);
        tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
        y = Integer.parseInt(tmpStr);
        // When "@level" appears, "@itype" must appear too, and the item is drawn at random from
        // that type and level. The random pick replaces the fixed "@item" id.
        if ((tmpIndex = boxInfo.indexOf("@level", 0)) != -1) {
            eqIdx = boxInfo.indexOf("=", tmpIndex);
            twIdx = boxInfo.indexOf("\r\n", eqIdx);
            tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
            itemLevel = Integer.parseInt(tmpStr);
            tmpIndex = boxInfo.indexOf("@itype", 0);
            eqIdx = boxInfo.indexOf("=", tmpIndex);
            twIdx = boxInfo.indexOf("\r\n", eqIdx);
            tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
            itemType = Integer.parseInt(tmpStr);
            itemID = ItemTable.randomPick(itemType, itemLevel, GameScreen.random, game);
        }
        // The position is aligned like every other object, and boxes are always given direction
        // -1.
        TreasureBox box = this.createBoxObject(itemID, boxID, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), -1, type);
        game.boxes.addElement(box);
    }

    /**
     * A negative item id gives a box with a null item; otherwise the game builds the item before
     * the box is created.
     */
    TreasureBox createBoxObject(int itemID, int boxID, int x, int y, int direction, int boxType) {
        ItemTable item = null;
        if (itemID >= 0) {
            item = game.createItem(itemID);
        }
        return new TreasureBox(this.game, x, y, boxType, item, direction, boxID);
    }
}
