import java.util.Vector;

public class MapScriptParser {
    GameScreen game;

    public MapScriptParser(GameScreen game) {
        this.game = game;
    }

    void loadMapRoles(int mapID) {
        String roleInfo = GameScreen.canvas.readText("/maps/" + mapID + "rs");
        if (roleInfo == null || roleInfo.equals("")) {
            System.gc();
            return;
        }
        this.parseMapScript(roleInfo);
        Object obj4 = null;
        System.gc();
    }

    void parseMapScript(String script) {
        int signIndex = 0;
        int endIndex = 0;
        int idx = script.indexOf("@name", 0);
        String msg = "";
        if (idx != -1) {
            signIndex = script.indexOf("=", idx);
            endIndex = script.indexOf("\r\n", signIndex);
            game.currentLabel = script.substring(signIndex + 1, endIndex);
        }
        if (-1 != script.indexOf("@noAttack", 0)) {
            game.noEncounter = true;
        }
        if (-1 != script.indexOf("@shadowScreen", 0)) {
            game.shadowScreen = true;
        }
        idx = script.indexOf("@weather=", 0);
        if (idx != -1) {
            signIndex = script.indexOf("=", idx);
            endIndex = script.indexOf("\r\n", signIndex);
            int weatherId = Integer.parseInt(script.substring(signIndex + 1, endIndex));
            game.initParticles(weatherId, null);
        }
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
        idx = script.indexOf("@phaseAllStart", 0);
        if (idx != -1) {
            endIndex = script.indexOf("\r\n", idx);
            String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
            this.parseMapObjects(taskStr);
        }
        int[] allSkillsTaskIDs = TaskTable.getIds();
        int k = 0;
        while (k < allSkillsTaskIDs.length) {
            if (allSkillsTaskIDs[k] == 223) {
                int n = 0;
                ++n;
            }
            if (!this.isPhaseActive(allSkillsTaskIDs[k])) {
                idx = script.indexOf("@phase" + allSkillsTaskIDs[k] + "UnGetStart", 0);
                if (idx != -1) {
                    endIndex = script.indexOf("\r\n", idx);
                    String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                    this.parseMapObjects(taskStr);
                }
            }
            ++k;
        }
        Object obj6 = null;
        int skillsCount = game.activeTasks.size();
        if (skillsCount > 0) {
            int j = skillsCount - 1;
            while (j >= 0) {
                String otherTaskStartTag;
                TaskTable row2 = (TaskTable) game.activeTasks.elementAt(j);
                msg = "";
                if (row2.done && row2.claimed) {
                    otherTaskStartTag = "AllFinish";
                    msg = "Start";
                } else if (row2.done) {
                    otherTaskStartTag = "Finish";
                    msg = "Start";
                } else {
                    otherTaskStartTag = "UnFinish";
                    msg = "Start";
                }
                idx = script.indexOf("@phase" + row2.taskId + otherTaskStartTag + msg, 0);
                if (idx != -1) {
                    endIndex = script.indexOf("\r\n", idx);
                    String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                    this.parseMapObjects(taskStr);
                }
                row2 = null;
                --j;
            }
        }
        int i2 = game.finishedTasks.size() - 1;
        while (i2 >= 0) {
            String otherTaskStartTag;
            TaskTable row2 = (TaskTable) game.finishedTasks.elementAt(i2);
            msg = "";
            if (row2.done && row2.claimed) {
                otherTaskStartTag = "AllFinish";
                msg = "Start";
            } else if (row2.done) {
                otherTaskStartTag = "Finish";
                msg = "Start";
            } else {
                otherTaskStartTag = "UnFinish";
                msg = "Start";
            }
            idx = script.indexOf("@phase" + row2.taskId + otherTaskStartTag + msg, 0);
            if (idx != -1) {
                endIndex = script.indexOf("\r\n", idx);
                String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                this.parseMapObjects(taskStr);
            }
            if (row2.done && row2.claimed) {
                idx = script.indexOf("@phase" + row2.taskId + "FinishAndAllFinish" + "Start", 0);
                if (idx != -1) {
                    endIndex = script.indexOf("\r\n", idx);
                    String taskStr = script.substring(endIndex + 1, script.indexOf("@phaseEnd", endIndex)).trim();
                    this.parseMapObjects(taskStr);
                }
            }
            row2 = null;
            --i2;
        }
    }

    void loadMapSprites(int mapID) {
        String roleInfo = GameScreen.canvas.readText("/maps/" + mapID + "ss");
        if (roleInfo == null || roleInfo.equals("")) {
            System.gc();
            return;
        }
        this.parseMapScript(roleInfo);
        Object obj4 = null;
        System.gc();
    }

    void loadMapEvents(int mapID) {
        String roleInfo = GameScreen.canvas.readText("/maps/" + mapID + "es");
        if (roleInfo == null || roleInfo.equals("")) {
            System.gc();
            return;
        }
        this.parseMapScript(roleInfo);
        Object obj4 = null;
        System.gc();
    }

    void parseMapObjects(String script) {
        int signIndex = 0;
        int endIndex = 0;
        if (script.indexOf("@unRelive", 0) != -1) {
            game.canRevive = false;
        }
        int idx = script.indexOf("@roleStart", 0);
        while (idx != -1) {
            signIndex = script.indexOf("@roleEnd", idx);
            this.parseRole(script.substring(idx + 1, signIndex));
            idx = script.indexOf("@roleStart", signIndex);
        }
        idx = script.indexOf("@roleEventStart", 0);
        while (idx != -1) {
            endIndex = script.indexOf("@roleEventEnd", idx);
            this.parseTaskBlock(script.substring(idx + 1, endIndex), 16);
            idx = script.indexOf("@roleEventStart", endIndex);
        }
        int astSize2 = 0;
        idx = script.indexOf("@areaStart", astSize2);
        while (idx != -1) {
            endIndex = script.indexOf("@areaEnd", idx);
            this.parseAreaObject(script.substring(idx + 1, endIndex));
            idx = script.indexOf("@areaStart", endIndex);
        }
        int i2 = 0;
        idx = script.indexOf("@areaEventStart", i2);
        while (idx != -1) {
            endIndex = script.indexOf("@areaEventEnd", idx);
            this.parseTaskBlock(script.substring(idx + 1, endIndex), 50);
            idx = script.indexOf("@areaEventStart", endIndex);
        }
        i2 = 0;
        int i3 = 0;
        idx = script.indexOf("@boxStart", i2);
        while (idx != -1) {
            endIndex = script.indexOf("@boxEnd", idx);
            this.parseBox(script.substring(idx + 1, endIndex));
            idx = script.indexOf("@boxStart", endIndex);
        }
        idx = script.indexOf("@spriteStart", i3);
        while (idx != -1) {
            endIndex = script.indexOf("@spriteEnd", idx);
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
        tmpIndex = script.indexOf("@objID", 0);
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            objID = Integer.parseInt(id);
        }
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
        obj = new Mover(this.game, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), 0, game.walkSpeed, objID, mapRoleID, 1);
        if ((tmpIndex = script.indexOf("@walk", 0)) != -1) {
            tmpIndex1 = script.indexOf("@speed", tmpIndex);
            tmpIndex1 = script.indexOf("=", tmpIndex1);
            int colonIndex = script.indexOf("|", tmpIndex1);
            String str = script.substring(tmpIndex1 + 1, colonIndex);
            obj.speed2 = Integer.parseInt(str);
            int endIndex = script.indexOf("=", colonIndex);
            String speedStr = script.substring(endIndex + 1, script.indexOf("\r\n", endIndex));
            int intRate = Integer.parseInt(speedStr);
            obj.moveState = 1;
            obj.tickPeriod = intRate;
        }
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
        Mover.stepMoveAnimation(obj);
        game.actors = game.appendGroup(game.actors, obj, true);
        Object var = null;
    }

    BattleState findEventObject(int eventId, int eventType) {
        if (eventType == 16) {
            if (eventId == 1) {
                return game.hero;
            }
            if (game.actors == null || game.actors.length <= 0) {
                return null;
            }
            int eventObj2 = 0;
            while (eventObj2 < game.actors.length) {
                BattleState listItem = game.actors[eventObj2];
                if (listItem.objectId == eventId) {
                    return listItem;
                }
                ++eventObj2;
            }
        } else if (eventType == 50) {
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
        return null;
    }

    void parseFightHeader(String script) {
        String statusValue;
        int signIndex = 0;
        int endIndex = 0;
        signIndex = script.indexOf("=", script.indexOf("@maxCount=", 0));
        endIndex = script.indexOf("|", signIndex);
        statusValue = script.substring(signIndex + 1, endIndex);
        game.maxEnemies = Integer.parseInt(statusValue);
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
            Animation2 nextMonster = this.parseMagicInfo(mID);
            game.encounterMonsters.addElement(nextMonster);
            nextMonster = null;
            tmpEndIndex = mIDs.indexOf(",", tmpStartIndex);
        }
        if (tmpEndIndex == -1) {
            mID = mIDs.substring(tmpStartIndex, mIDs.length());
            mIDs = null;
            Animation2 nextMonster = this.parseMagicInfo(mID);
            game.encounterMonsters.addElement(nextMonster);
            nextMonster = null;
        }
        signIndex = script.indexOf("=", script.indexOf("@level", 0));
        endIndex = script.indexOf("|", signIndex);
        if (endIndex == -1) {
            endIndex = script.length();
        }
        String levels = script.substring(signIndex + 1, endIndex);
        tmpStartIndex = 0;
        tmpEndIndex = 0;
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
        int skillsCount = game.finishedTasks.size();
        i = 0;
        while (i < skillsCount) {
            TaskTable skill = (TaskTable) game.finishedTasks.elementAt(i);
            if (skill.taskId == phaseID) {
                return true;
            }
            skill = null;
            ++i;
        }
        return false;
    }

    void parseTaskBlock(String script, int eventType) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        tmpIndex = script.indexOf("@id", 0);
        int eventID = 0;
        if (tmpIndex != -1) {
            tmpIndex1 = script.indexOf("=", tmpIndex);
            String id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
            eventID = Integer.parseInt(id);
            tmpIndex = script.indexOf("noTaskID", 0);
            if (tmpIndex != -1) {
                tmpIndex1 = script.indexOf("=", tmpIndex);
                id = script.substring(tmpIndex1 + 1, script.indexOf("\r\n", tmpIndex1));
                int taskID = Integer.parseInt(id);
                if (this.isPhaseActive(taskID)) {
                    return;
                }
            }
            BattleState eventObj = this.findEventObject(eventID, eventType);
            tmpIndex = script.indexOf("@beS", 0);
            int beIndex = 0;
            Vector listedEvents = null;
            while (tmpIndex != -1) {
                beIndex = script.indexOf("@beE", tmpIndex);
                String beStartActiveEvent = script.substring(tmpIndex, beIndex);
                int beid = 0;
                int beStartIndex = tmpIndex;
                int signIndex = 0;
                signIndex = script.indexOf("@beid", beStartIndex);
                int tmpIndex2 = script.indexOf("=", signIndex);
                String beid2 = script.substring(tmpIndex2 + 1, script.indexOf("\r\n", tmpIndex2));
                beid = Integer.parseInt(beid2);
                if (!game.isVisited(beid)) {
                    listedEvents = this.parseTaskEvents(beStartActiveEvent, eventObj, beid);
                }
                beStartActiveEvent = null;
                tmpIndex = script.indexOf("@beS", beIndex);
                if (listedEvents != null && listedEvents.size() > 0) {
                    eventObj.addEventBlock(listedEvents);
                }
                listedEvents = null;
            }
            eventObj.setEventBlock(game.findUnvisited(eventObj.eventBlocks));
            Object var = null;
        }
    }

    public ScreenTransition parseAnimInfo(String cgStr) {
        int tmpIndex = cgStr.indexOf("#", 0);
        byte kind = Byte.parseByte(cgStr.substring(0, tmpIndex));
        int startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int param2 = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int param3 = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int param4 = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        startIndex = tmpIndex + 1;
        tmpIndex = cgStr.indexOf("#", startIndex);
        int param5 = Integer.parseInt(cgStr.substring(startIndex, tmpIndex));
        String imgID = cgStr.substring(tmpIndex + 1, cgStr.length());
        return new ScreenTransition(kind, param2, param3, param4, param5, imgID);
    }

    BaseEntry parseEvent(String script, BattleState eventObj) {
        BaseEntry event = null;
        int signIndex = 0;
        int endIndex = 0;
        signIndex = script.indexOf("@eid", 0);
        signIndex = script.indexOf("=", signIndex);
        int tmpIndex = script.indexOf("|", signIndex);
        String paras = "";
        if (tmpIndex == -1) {
            tmpIndex = script.length();
        } else {
            paras = script.substring(signIndex + 1, script.length());
        }
        String eventName = script.substring(signIndex + 1, tmpIndex);
        if (eventName.equals("COMPUTER_GRAPHICS_EVENT")) {
            ScreenTransition stageID = null;
            signIndex = paras.indexOf("@CG_Event", 0);
            signIndex = paras.indexOf("=", signIndex);
            endIndex = paras.indexOf("|", signIndex);
            String cgStr = paras.substring(signIndex + 1, endIndex);
            Vector stage = new Vector();
            int tmpStartIndex = 0;
            int tmpEndIndex = 0;
            tmpEndIndex = cgStr.indexOf(",", tmpStartIndex);
            int tmpIndex2 = 0;
            while (tmpEndIndex != -1) {
                String tmpStr = cgStr.substring(tmpStartIndex, tmpEndIndex);
                stageID = this.parseAnimInfo(tmpStr);
                // the first entry keeps its place; later kind-10 entries go to the front
                if (tmpIndex2 < 1) {
                    stage.addElement(stageID);
                } else if (stageID.kind == 10) {
                    stage.insertElementAt(stageID, 0);
                } else {
                    stage.addElement(stageID);
                }
                stageID = null;
                tmpStr = null;
                ++tmpIndex2;
                tmpStartIndex = tmpEndIndex + 1;
                tmpEndIndex = cgStr.indexOf(",", tmpStartIndex);
            }
            if (tmpEndIndex == -1) {
                String tmpStr = cgStr.substring(tmpStartIndex, cgStr.length());
                stageID = this.parseAnimInfo(tmpStr);
                if (stageID.kind == 10) {
                    stage.insertElementAt(stageID, 0);
                } else {
                    stage.addElement(stageID);
                }
                stageID = null;
                tmpStr = null;
            }
            String aniImg = null;
            int aniX = 0;
            int aniY = 0;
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
            event = new SceneLayer(120, null);
            ((SceneLayer) event).setLayers(stage);
            if (aniImg != null) {
                ((SceneLayer) event).loadAnimation(aniImg, aniX, aniY);
            }
        } else if (eventName.equals("MOVIE_ON")) {
            event = new BaseEntry(1);
        } else if (eventName.equals("MOVIE_OFF")) {
            event = new BaseEntry(2);
        } else if (eventName.equals("AUTOHINT_EVENT")) {
            signIndex = paras.indexOf("=", 0);
            String str = paras.substring(signIndex + 1, paras.length());
            event = new NamedAction(5, str, null);
        } else if (eventName.equals("EFFECT_POET_EVENT")) {
            int endIndex2 = 0;
            signIndex = paras.indexOf("=", paras.indexOf("@str=", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            String str = paras.substring(signIndex + 1, endIndex2);
            int tmpIndex3 = paras.indexOf("=", paras.indexOf("@path=", endIndex2));
            String path = paras.substring(tmpIndex3 + 1, paras.indexOf("|", tmpIndex3));
            tmpIndex3 = paras.indexOf("=", paras.indexOf("@speed=", tmpIndex3));
            String speedStr = paras.substring(tmpIndex3 + 1, paras.length());
            int intRate = Integer.parseInt(speedStr);
            event = new NamedAction(69, str, path, intRate);
        } else if (eventName.equals("SET_MONSTER_ITEM_ARRAY")) {
            int tmpindex2 = 0;
            int tmpstartIndex = 0;
            int tempEndIndex = 0;
            tmpindex2 = paras.indexOf("=", paras.indexOf("@mID=", 0));
            tempEndIndex = paras.indexOf("|", tmpindex2);
            String mID = paras.substring(tmpindex2 + 1, tempEndIndex);
            tmpstartIndex = tmpindex2;
            tmpindex2 = paras.indexOf("=", paras.indexOf("@item=", tmpstartIndex));
            String item = paras.substring(tmpindex2 + 1, paras.length());
            event = new NamedAction(68, Integer.parseInt(mID), item);
        } else if (eventName.equals("CHANGEHEAD_EVENT")) {
            int tmpIndex2 = 0;
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@mID=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex2);
            String mID = paras.substring(tmpIndex2 + 1, endIndex2);
            endIndex2 = tmpIndex2;
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@path=", endIndex2));
            String path = paras.substring(tmpIndex2 + 1, paras.length());
            event = new NamedAction(67, path, this.findEventObject(Integer.parseInt(mID), 16));
        } else if (eventName.equals("CHANGEMAPMAN_EVENT")) {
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
            tmpIndex2 = paras.indexOf("@path=", 0);
            tmpIndex2 = paras.indexOf("=", tmpIndex2);
            String path = paras.substring(tmpIndex2 + 1, paras.length());
            event = new NamedAction(65, path, null);
        } else if (eventName.equals("WEATHER_STOP_EVENT")) {
            event = new BaseEntry(64);
        } else if (eventName.equals("WEATHER_START_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            event = new MapObject(63, Integer.parseInt(id));
        } else if (eventName.equals("FLASH_SCREEN_EVENT")) {
            event = new BaseEntry(10);
        } else if (eventName.equals("SHINE_EVENT")) {
            tmpIndex = 0;
            String mID = "";
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            mID = paras.substring(tmpIndex + 1, paras.length());
            BattleState target = this.findEventObject(Integer.parseInt(mID), 16);
            event = new MapObject(59, 0, target);
        } else if (eventName.equals("SET_MANISCANSEE_EVENT")) {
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
            if (paras.indexOf("@isTurn=F", 0) != -1) {
                ((NamedAction) event).visible = false;
            }
            if (paras.indexOf("@blackScreen", 0) != -1) {
                ((NamedAction) event).pressed = true;
            }
        } else if (eventName.equals("NPCMOVE_EVENT")) {
            int x = 0;
            int y = 0;
            int tmpIndex2 = 0;
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@x=", 0));
            String xStr = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            x = Integer.parseInt(xStr);
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@y=", 0));
            xStr = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            y = Integer.parseInt(xStr);
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@mID=", 0));
            xStr = paras.substring(tmpIndex2 + 1, paras.indexOf("|", tmpIndex2));
            tmpIndex2 = paras.indexOf("=", paras.indexOf("@isT=", 0));
            if (!xStr.trim().equals("")) {
                eventObj = this.findEventObject(Integer.parseInt(xStr), 16);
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
            event = new NpcMoveEvent(3, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), eventObj, isT, isF);
        } else if (eventName.equals("STARTQUAKE_EVENT")) {
            event = new BaseEntry(8);
        } else if (eventName.equals("FocusMoveEvent")) {
            int x = 0;
            int y = 0;
            int i = 0;
            int tmpIndex5 = 0;
            int tmpIndex6 = 0;
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@x=", 0));
            String xStr = paras.substring(tmpIndex5 + 1, paras.indexOf("|", tmpIndex5));
            x = Integer.parseInt(xStr);
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@y=", 0));
            xStr = paras.substring(tmpIndex5 + 1, paras.indexOf("|", tmpIndex5));
            y = Integer.parseInt(xStr);
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@speed=", 0));
            xStr = paras.substring(tmpIndex5 + 1, paras.indexOf("|", tmpIndex5));
            i = Integer.parseInt(xStr);
            tmpIndex5 = paras.indexOf("=", paras.indexOf("@isT=", 0));
            tmpIndex6 = paras.indexOf("|", tmpIndex5);
            if (tmpIndex6 == -1) {
                tmpIndex6 = paras.length();
            }
            xStr = paras.substring(tmpIndex5 + 1, tmpIndex6);
            boolean isT = false;
            if (xStr.equals("T")) {
                isT = true;
            } else if (xStr.equals("F")) {
                isT = false;
            }
            event = new TimedEffect(6, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), i, isT);
        } else if (eventName.equals("STOPQUAKE_EVENT")) {
            event = new BaseEntry(9);
        } else if (eventName.equals("RECOVER_MONSTER_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(74, mapID);
        } else if (eventName.equals("REMOVE_MONSTER_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(73, mapID);
        } else if (eventName.equals("RECOVER_MAP_ROLE_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            tmpIndex = paras.indexOf("=", paras.indexOf("@mapID=", 0));
            endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, endIndex2);
            int mapRoleID = Integer.parseInt(id);
            event = new MapObject(78, mapID, mapRoleID);
        } else if (eventName.equals("RECOVER_ROLL_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(71, mapID);
        } else if (eventName.equals("SET_FLY_EVENT")) {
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
            int mapID = Integer.parseInt(id);
            tmpIndex = paras.indexOf("=", paras.indexOf("@mapID=", 0));
            endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, endIndex2);
            int mapRoleID = Integer.parseInt(id);
            event = new MapObject(77, mapID, mapRoleID);
        } else if (eventName.equals("DEL_ROLL_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(70, mapID);
        } else if (eventName.equals("DEL_EVENT_EVENT")) {
            tmpIndex = paras.indexOf("=", paras.indexOf("@a=", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String id = paras.substring(tmpIndex + 1, endIndex2);
            int mapID = Integer.parseInt(id);
            event = new MapObject(11, mapID);
        } else if (eventName.equals("MOTION_EVENT")) {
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
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            String id = paras.substring(tmpIndex + 1, paras.length());
            int enabled = 0;
            if (id.equals("true")) {
                enabled = 0;
            } else {
                enabled = 1;
            }
            event = new MapObject(90, enabled);
        } else if (eventName.equals("MAN_TURN_EVENT")) {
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
            String var = paras.substring(tmpIndex + 1, endIndex2);
            tmpIndex = -1;
            if (var.equals("up")) {
                tmpIndex = 0;
            } else if (var.equals("down")) {
                tmpIndex = 2;
            } else if (var.equals("left")) {
                tmpIndex = -1;
            } else if (var.equals("right")) {
                tmpIndex = 1;
            }
            event = new MapObject(14, tmpIndex, eventObj);
        } else if (eventName.equals("DEL_BACKMAN_EVENT")) {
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
            String c;
            int endIndex2 = 0;
            String params = "";
            String a = "";
            String id = "";
            signIndex = paras.indexOf("=", paras.indexOf("@ani", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            id = paras.substring(signIndex + 1, endIndex2);
            signIndex = paras.indexOf("=", paras.indexOf("@actID", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            params = paras.substring(signIndex + 1, endIndex2);
            signIndex = paras.indexOf("=", paras.indexOf("@x=", 0));
            endIndex2 = paras.indexOf("|", signIndex);
            a = paras.substring(signIndex + 1, endIndex2);
            signIndex = paras.indexOf("=", paras.indexOf("@y=", 0));
            endIndex2 = paras.length();
            c = paras.substring(signIndex + 1, endIndex2);
            event = new MapObject(89, id, Integer.parseInt(params), Integer.parseInt(a), Integer.parseInt(c));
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
            tmpIndex = paras.indexOf("=", paras.indexOf("@str", 0));
            int endIndex2 = paras.indexOf("|", tmpIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String str = paras.substring(tmpIndex + 1, endIndex2);
            event = new NamedAction(16, str, null);
        } else if (eventName.equals("GOTO_ITEMSHOP_EVENT")) {
            event = new BaseEntry(28);
        } else if (eventName.equals("GOTO_EQUIPSHOP_EVENT")) {
            event = new BaseEntry(27);
        } else if (eventName.equals("GOTO_SCROLLSHOP_EVENT")) {
            event = new BaseEntry(29);
        } else if (eventName.equals("STAGECHANGE_EVENT")) {
            String direction;
            tmpIndex = paras.indexOf("=", paras.indexOf("@stage", 0));
            int tmpIndex7 = paras.indexOf("|", tmpIndex);
            if (tmpIndex7 == -1) {
                tmpIndex7 = paras.length();
            }
            String stage = paras.substring(tmpIndex + 1, tmpIndex7);
            tmpIndex7 = paras.indexOf("=", paras.indexOf("@dir", 0));
            tmpIndex = paras.indexOf("|", tmpIndex7);
            direction = paras.substring(tmpIndex7 + 1, tmpIndex);
            int dir = 1;
            if (direction.equals("up")) {
                dir = 0;
            } else if (direction.equals("down")) {
                dir = 2;
            } else if (direction.equals("left")) {
                dir = -1;
            } else if (direction.equals("right")) {
                dir = 1;
            }
            tmpIndex7 = paras.indexOf("=", paras.indexOf("@x", 0));
            direction = paras.substring(tmpIndex7 + 1, paras.indexOf("|", tmpIndex7));
            int xx = Integer.parseInt(direction);
            tmpIndex7 = paras.indexOf("=", paras.indexOf("@y", 0));
            tmpIndex = paras.indexOf("|", tmpIndex7);
            if (tmpIndex == -1) {
                tmpIndex = paras.length();
            }
            direction = paras.substring(tmpIndex7 + 1, tmpIndex);
            int yy = Integer.parseInt(direction);
            event = new StatusRecord(4, Integer.parseInt(stage), dir, GameScreen.alignToCell(xx), GameScreen.alignToGrid(yy));
        } else if (eventName.equals("MAGIC_EVENT")) {
            String id = "";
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
            String statusValue = "";
            tmpIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            int tmpIndex6 = paras.indexOf("|", tmpIndex);
            if (tmpIndex6 == -1) {
                tmpIndex6 = paras.length();
            }
            statusValue = paras.substring(tmpIndex + 1, tmpIndex6);
            event = new MapObject(37, Integer.parseInt(statusValue));
        } else if (eventName.equals("GOTO_FIGHT_EVENT")) {
            boolean needhint = true;
            if (paras.indexOf("@needHint", 0) != -1) {
                needhint = false;
            }
            int winIndex = paras.indexOf("=", paras.indexOf("@win", 0));
            int lostIndex = paras.indexOf("|", winIndex);
            if (lostIndex == -1) {
                lostIndex = paras.length();
            }
            String statusValue = paras.substring(winIndex + 1, lostIndex);
            int tmpIndex4 = paras.indexOf("=", paras.indexOf("@lose", 0));
            int tmpIndex5 = paras.indexOf("|", tmpIndex4);
            if (tmpIndex5 == -1) {
                tmpIndex5 = paras.length();
            }
            String s_win = paras.substring(tmpIndex4 + 1, tmpIndex5);
            int maxIndex = paras.indexOf("@mID", 0);
            Vector monsters = new Vector();
            while (maxIndex != -1) {
                tmpIndex4 = paras.indexOf("=", maxIndex);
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
                String attack = paras.substring(tmpIndex4 + 1, tmpIndex5);
                int item = -1;
                if (attack != null && !attack.equals("")) {
                    item = Integer.parseInt(attack);
                } else {
                    item = -1;
                }
                int monsterLevel = Integer.parseInt(level);
                BattleUnit cardSlot = game.createMember(Integer.parseInt(id), monsterLevel, magics, item);
                monsters.addElement(cardSlot);
                cardSlot = null;
                maxIndex = paras.indexOf("@mID", tmpIndex5);
            }
            event = new MapObject(38, monsters, Integer.parseInt(statusValue), Integer.parseInt(s_win), needhint);
        } else if (eventName.equals("IS_HAVE_ENOUGH_SW")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(53, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_HAVE_PERCENT_VIEW")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(52, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_HAVE_LEVEL_MONSTER")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(46, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_HAVE_ENOUGH_MONEY")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(47, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("SEND_SMS_EVENT")) {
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
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(75, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("ADD_SW_EVENT")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(levelIndex + 1, endIndex2);
            event = new MapObject(82, Integer.parseInt(a));
        } else if (eventName.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(57, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("DEL_DIF_ITEM")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(levelIndex + 1, endIndex2);
            int startIndex2 = 0;
            int commaIndex;
            Vector vector = new Vector();
            // entries are "id&count" separated by commas
            while ((commaIndex = a.indexOf(",", startIndex2)) != -1) {
                String tmpA = a.substring(startIndex2, commaIndex);
                int andIndex = tmpA.indexOf("&", 0);
                int xx = Integer.parseInt(tmpA.substring(0, andIndex));
                int yy = Integer.parseInt(tmpA.substring(andIndex + 1, tmpA.length()));
                int[] value = new int[]{xx, yy};
                vector.addElement(value);
                startIndex2 = commaIndex + 1;
            }
            String tmpA = a.substring(startIndex2, a.length());
            int andIndex = tmpA.indexOf("&", 0);
            int xx = Integer.parseInt(tmpA.substring(0, andIndex));
            int yy = Integer.parseInt(tmpA.substring(andIndex + 1, tmpA.length()));
            int[] row = new int[]{xx, yy};
            vector.addElement(row);
            int size = vector.size();
            int[] ids = new int[size];
            int[] items = new int[size];
            int tempIndex = 0;
            while (tempIndex < size) {
                int[] value = (int[]) vector.elementAt(tempIndex);
                ids[tempIndex] = value[0];
                items[tempIndex] = value[1];
                value = null;
                ++tempIndex;
            }
            vector = null;
            event = new MapObject(80, ids, items, 0, 0);
        } else if (eventName.equals("IS_HAVE_DIF_ITEM")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            int startIndex2 = 0;
            int commaIndex;
            Vector vector = new Vector();
            while ((commaIndex = a.indexOf(",", startIndex2)) != -1) {
                String tmpA = a.substring(startIndex2, commaIndex);
                int andIndex = tmpA.indexOf("&", 0);
                int xx = Integer.parseInt(tmpA.substring(0, andIndex));
                int yy = Integer.parseInt(tmpA.substring(andIndex + 1, tmpA.length()));
                int[] value = new int[]{xx, yy};
                vector.addElement(value);
                startIndex2 = commaIndex + 1;
            }
            String tmpA = a.substring(startIndex2, a.length());
            int andIndex = tmpA.indexOf("&", 0);
            int xx = Integer.parseInt(tmpA.substring(0, andIndex));
            int yy = Integer.parseInt(tmpA.substring(andIndex + 1, tmpA.length()));
            int[] row = new int[]{xx, yy};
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
            event = new MapObject(79, ids, needs, Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_HAVE_COUNT_ITEM")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
            i = paras.indexOf("=", paras.indexOf("@count", 0));
            endIndex2 = paras.indexOf("|", i);
            String count = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(76, Integer.parseInt(a), Integer.parseInt(count), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_HAVE_ITEM")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(54, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
        } else if (eventName.equals("IS_HAVE_MONSTER")) {
            int i = 0;
            int winIndex = 0;
            int endIndex2 = 0;
            i = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", i);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(i + 1, endIndex2);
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
            event = new MapObject(42, Integer.parseInt(a), Integer.parseInt(b), Integer.parseInt(c));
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
            event = new BaseEntry(40);
        } else if (eventName.equals("FINISH_TASK_EVENT")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(levelIndex + 1, endIndex2);
            event = new MapObject(44, Integer.parseInt(a));
        } else if (eventName.equals("LOSE_MONEY")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String money = paras.substring(levelIndex + 1, endIndex2);
            event = new MapObject(48, Integer.parseInt(money));
        } else if (eventName.equals("DEL_ALL_MONSTER_EVENT")) {
            event = new BaseEntry(49);
        } else if (eventName.equals("GAME_START")) {
            event = new BaseEntry(51);
        } else if (eventName.equals("INIT_MONSTER_VIEW")) {
            event = new BaseEntry(50);
        } else if (eventName.equals("DEL_TASK_EVENT")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(levelIndex + 1, endIndex2);
            event = new MapObject(45, Integer.parseInt(a));
        } else if (eventName.equals("GOTO_STATE_EVENT")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@a", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String a = paras.substring(levelIndex + 1, endIndex2);
            event = new MapObject(39, Integer.parseInt(a));
        } else if (eventName.equals("GET_MONEY_EVENT")) {
            int levelIndex = 0;
            int endIndex2 = 0;
            levelIndex = paras.indexOf("=", paras.indexOf("@money", 0));
            endIndex2 = paras.indexOf("|", levelIndex);
            if (endIndex2 == -1) {
                endIndex2 = paras.length();
            }
            String money = paras.substring(levelIndex + 1, endIndex2);
            event = new MapObject(31, Integer.parseInt(money));
        } else if (eventName.equals("GET_MONSTER_EVENT")) {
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
            int item = -1;
            if (attack != null && !attack.equals("")) {
                item = Integer.parseInt(attack);
            } else {
                item = -1;
            }
            BattleUnit member = game.createMember(monsterID, Integer.parseInt(level), magics, item);
            event = new MapObject(36, member);
        } else if (eventName.equals("GET_ITEM_EVENT")) {
            String pID = "";
            int itemType = 0;
            int itemLevel = 0;
            int tempLenght = 0;
            int itemTypeIndex = paras.indexOf("@type", 0);
            if (itemTypeIndex != -1) {
                itemType = paras.indexOf("=", itemTypeIndex);
                int endIndex2 = paras.indexOf("|", itemType);
                if (endIndex2 == -1) {
                    endIndex2 = paras.length();
                }
                itemType = Integer.parseInt(paras.substring(itemType + 1, endIndex2));
                tempLenght = paras.indexOf("=", paras.indexOf("@level=", 0));
                endIndex2 = paras.indexOf("|", tempLenght);
                if (endIndex2 == -1) {
                    endIndex2 = paras.length();
                }
                itemLevel = Integer.parseInt(paras.substring(tempLenght + 1, endIndex2));
                pID = pID + ItemTable.randomPick(itemType, itemLevel, GameScreen.random, game);
            } else {
                endIndex = paras.indexOf("=", paras.indexOf("@itemID", 0));
                tmpIndex = paras.indexOf("|", endIndex);
                if (tmpIndex == -1) {
                    tmpIndex = paras.length();
                }
                pID = paras.substring(endIndex + 1, tmpIndex);
            }
            event = new MapObject(20, Integer.parseInt(pID));
        } else if (eventName.equals("BLACKSCREEN_EVENT")) {
            String params = "";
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
            String id = "";
            int xx = 0;
            int yy = 0;
            int dir = -1;
            String direction = "";
            tmpIndex = paras.indexOf("=", paras.indexOf("@mID", 0));
            int tmpIndex9 = paras.indexOf("|", tmpIndex);
            if (tmpIndex9 == -1) {
                tmpIndex9 = paras.length();
            }
            id = paras.substring(tmpIndex + 1, tmpIndex9);
            BattleState manObj = this.findEventObject(Integer.parseInt(id), 16);
            tmpIndex = paras.indexOf("=", paras.indexOf("@x", 0));
            tmpIndex9 = paras.indexOf("|", tmpIndex);
            id = paras.substring(tmpIndex + 1, tmpIndex9);
            xx = Integer.parseInt(id);
            tmpIndex = paras.indexOf("=", paras.indexOf("@y", 0));
            tmpIndex9 = paras.indexOf("|", tmpIndex);
            id = paras.substring(tmpIndex + 1, tmpIndex9);
            yy = Integer.parseInt(id);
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
            event = new BaseEntry(24);
        } else if (eventName.equals("LOST_ITEM_EVENT")) {
            int i = 0;
            int endIndex2 = 0;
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
            tempLength = paras.indexOf("@sel", 0);
            Vector vect2 = new Vector();
            while (tempLength != -1) {
                int tempPos = paras.indexOf("=", tempLength);
                endLen = paras.indexOf("|@", tempPos);
                if (endLen == -1) {
                    endLen = paras.length();
                }
                String option = paras.substring(tempPos + 1, endLen);
                vect2.addElement(option);
                tempLength = paras.indexOf("@sel", tempPos);
            }
            String[] choice = new String[vect2.size()];
            vect2.copyInto(choice);
            tempLength = paras.indexOf("@ans", 0);
            Vector vect1 = new Vector();
            while (tempLength != -1) {
                int tempPos = paras.indexOf("=", tempLength);
                endLen = paras.indexOf("|@", tempPos);
                if (endLen == -1) {
                    endLen = paras.length();
                }
                String answer = paras.substring(tempPos + 1, endLen);
                vect1.addElement(answer);
                tempLength = paras.indexOf("@ans", tempPos);
            }
            int[] key = new int[vect1.size()];
            int int_length = vect1.size();
            for (int k = 0; k < int_length; ++k) {
                key[k] = Integer.parseInt((String) vect1.elementAt(k));
            }
            vect1 = null;
            vect2 = null;
            event = new MenuItem(12, hint, choice, talkObj, key);
        }
        return event;
    }

    void addEventGroup(BaseEntry item, BaseEntry[] eventList, Vector group) {
        int i;
        Vector row = new Vector();
        if (item != null && eventList == null) {
            row.addElement(item);
        } else {
            i = 0;
            while (i < eventList.length) {
                row.addElement(eventList[i]);
                ++i;
            }
        }
        group.addElement(row);
        Object object2 = null;
    }

    void parseEventList(String envent, Vector reference, BattleState eventObj) {
        int eventIndex = 0;
        Vector eventVector = null;
        eventVector = new Vector();
        eventIndex = envent.indexOf("@eid", 0);
        while (eventIndex != -1) {
            int nextIndex = envent.indexOf("@eid", eventIndex + 1);
            int endIndex2 = nextIndex == -1 ? envent.length() : nextIndex;
            String eventInfo = envent.substring(eventIndex, endIndex2);
            BaseEntry event = this.parseEvent(eventInfo, eventObj);
            if (event != null) {
                eventVector.addElement(event);
            }
            event = null;
            if (nextIndex == -1) break;
            eventIndex = envent.indexOf("@eid", nextIndex);
        }
        int eventCount = eventVector.size();
        boolean isFly = false;
        int k = 0;
        while (k < eventCount) {
            BaseEntry event2 = (BaseEntry) eventVector.elementAt(k);
            if (event2.id == 4 || event2.id == 24 || event2.id == 28 || event2.id == 38 || event2.id == 69 || event2.id == 90) {
                isFly = true;
            }
            event2 = null;
            ++k;
        }
        // these events get a random effect group queued in front of them
        if (isFly) {
            Vector flyGroup = new Vector();
            flyGroup.addElement(new MapObject(62, GraphicsUtil.nextRandom(GameScreen.random, 4)));
            BaseEntry randomEvent = (BaseEntry) flyGroup.elementAt(0);
            this.addEventGroup(randomEvent, null, reference);
            flyGroup = null;
            randomEvent = null;
        }
        if (eventCount == 1) {
            BaseEntry event3 = (BaseEntry) eventVector.elementAt(0);
            this.addEventGroup(event3, null, reference);
            event3 = null;
        } else if (eventCount > 1) {
            BaseEntry[] eventList = new BaseEntry[eventCount];
            eventVector.copyInto(eventList);
            this.addEventGroup(null, eventList, reference);
            eventList = null;
        }
        eventVector = null;
    }

    Vector parseTaskEvents(String task, BattleState eventObj, int beid) {
        int tmpIndex = 0;
        int tmpIndex1 = 0;
        tmpIndex = task.indexOf("@auto", 0);
        tmpIndex1 = task.indexOf("@eid", 0);
        Vector result = new Vector();
        String msg = "";
        msg = msg + beid;
        result.addElement(msg);
        msg = "";
        if (tmpIndex != -1) {
            msg = "1";
        } else {
            msg = "0";
        }
        result.addElement(msg);
        if (task.indexOf("@atattack", 0) != -1) {
            msg = "1";
        } else {
            msg = "0";
        }
        result.addElement(msg);
        tmpIndex = task.indexOf("@imgHint=", 0);
        if (tmpIndex != -1) {
            int lineEnd = task.indexOf("\r\n", tmpIndex);
            String ss = task.substring(task.indexOf("=", tmpIndex) + 1, lineEnd);
            result.addElement(ss);
        } else {
            result.addElement("0");
        }
        while (tmpIndex1 != -1) {
            tmpIndex = task.indexOf("\r\n", tmpIndex1);
            this.parseEventList(task.substring(tmpIndex1, tmpIndex), result, eventObj);
            tmpIndex1 = task.indexOf("@eid", tmpIndex);
        }
        return result;
    }

    Animation2 parseMagicInfo(String info) {
        Animation2 monster = new Animation2();
        int tmpIndex = info.indexOf("&", 0);
        int monsterID = Integer.parseInt(info.substring(0, tmpIndex));
        info.substring(tmpIndex + 1, info.length());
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
        AreaObject area = new AreaObject(this.game, GameScreen.alignToCell(x), GameScreen.alignToGrid(y),
                width * TileMap.tileWidth, height * TileMap.tileHeight, objID, areaID, 50, direction);
        game.areas.addElement(area);
        Object var = null;
    }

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
        Object var = null;
        Mover obj = new Mover(this.game, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), 0, game.walkSpeed, objID, spriteID, 1);
        obj.facing = 0;
        game.sprites = game.appendGroup(game.sprites, obj, false);
        Object var1 = null;
    }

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
        int deTaskID = 0;
        int x = 0;
        int y = 0;
        int itemType = 0;
        int itemLevel = 0;
        tmpIndex = boxInfo.indexOf("@boxID", 0);
        int eqIdx = boxInfo.indexOf("=", tmpIndex);
        int twIdx = boxInfo.indexOf("\r\n", eqIdx);
        String tmpStr = boxInfo.substring(eqIdx + 1, twIdx);
        deTaskID = Integer.parseInt(tmpStr);
        if (this.isBoxTaken(deTaskID)) {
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
        PendingAction obj = this.createBoxObject(itemID, deTaskID, GameScreen.alignToCell(x), GameScreen.alignToGrid(y), -1, type);
        game.boxes.addElement(obj);
    }

    PendingAction createBoxObject(int itemID, int taskID, int x, int y, int direction, int boxType) {
        ItemTable item = null;
        if (itemID >= 0) {
            item = game.createItem(itemID);
        }
        return new PendingAction(this.game, x, y, boxType, item, direction, taskID);
    }
}
