/*
 * Persists the running game as a single record store named after the profile plus "Game", and
 * keeps per-kind unit counts in a separate "score" store. save builds an ordered list of byte
 * chunks in recordChunks and writes them out as one record, each chunk behind an int length. The
 * chunk order is game state, active tasks, finished tasks, each entity group list, all units, then
 * removed units. load reads record 1 back through the shared recordReader in that same order, so
 * both sides must change together. Exceptions are swallowed throughout; failed loads and saves
 * only close the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Each list section (tasks, groups, units) is one header chunk holding only an int count, followed
 * by one chunk per element.
 */
public class SaveManager
{
  /**
   * Number of entity group lists in the saved record, set by readGameState and then used by load
   * to decide how many group lists to read.
   */
  int entityListCount;
  
  GameScreen game;
  
  GameCanvas canvas;
  /**
   * Stream over the raw record bytes during load; recordReader wraps it and every read helper
   * advances the same cursor.
   */
  ByteArrayInputStream recordInput;
  DataInputStream recordReader;
  /**
   * Ordered byte arrays collected by the write helpers during one save; the order of addElement
   * calls is the on-disk order.
   */
  Vector recordChunks;
  /**
   * Controls whether the write helpers advance the progress display; the read helpers always
   * advance it.
   */
  boolean showProgress;
  
  public SaveManager(GameScreen game, GameCanvas canvas)
  {
    this.entityListCount = 0;
    

    this.recordInput = null;
    this.recordReader = null;
    this.recordChunks = null;
    this.showProgress = false;
    this.game = game;
    this.canvas = canvas;
  }
  
  /**
   * Progress is reported between sections, and the last call passes true where the others pass
   * false.
   */
  void load()
  
  {
    RecordStore rs = null;
    try
    {
      // The store is created if absent; a fresh store has no record 1, so getRecord throws and the
      // catch only closes the store, leaving game state untouched.
      rs = RecordStore.openRecordStore(GameCanvas.profileName + "Game", true);
      rs.getNumRecords();
      GameScreen.addProgress(1, false);
      
      byte[] record = rs.getRecord(1);
      // The record is copied into memory and the store closed before parsing; rs is set to null so
      // the catch block does not get an already closed store.
      rs.closeRecordStore();
      rs = null;
      this.recordInput = new ByteArrayInputStream(record);
      this.recordReader = new DataInputStream(this.recordInput);
      GameScreen.addProgress(1, false);
      
      // Must run first: besides filling global state it sets entityListCount, which the loop below
      // depends on.
      readGameState();
      
      GameScreen.addProgress(1, false);
      
      readTaskList(true);
      
      GameScreen.addProgress(1, false);
      
      readTaskList(false);
      
      // GameScreen.entityLists must already have at least entityListCount slots, since entries are
      // assigned by index.
      for (int i = 0; i < this.entityListCount; i++) {
        GameScreen.addProgress(1, false);
        GameScreen.entityLists[i] = readGroupList();
      }
      
      GameScreen.addProgress(1, false);
      
      // Read sections follow the write order exactly; swapping these two calls would assign
      // removed units to allUnits.
      this.game.allUnits = readUnitList();
      this.game.removedUnits = readUnitList();
      
      GameScreen.addProgress(1, true);
    } catch (Exception e) {
      GraphicsUtil.closeStore(rs);
    } }
  
  void save(boolean showProgress) {
    // Saving is skipped while sprites are still alive or an actor is pending
    if (this.game != null && (this.game.backParty != null && this.game.backParty.size() > 0 || this.game.lastActor != null)) return;
    RecordStore rs = null;
    try
    {
      // The four counters are rebuilt from scratch during this save, because writeUnit calls
      // countUnitScore for every unit in both allUnits and removedUnits; saveScore then stores
      // them.
      this.canvas.kindCount0 = 0;
      this.canvas.kindCount1 = 0;
      this.canvas.kindCount2 = 0;
      this.canvas.kindCount3 = 0;
      this.showProgress = showProgress;
      

      // A new chunk list per save; each write helper appends to it, so their call order below
      // defines the record layout.
      this.recordChunks = new Vector();
      
      if (showProgress) GameScreen.addProgress(1, false);
      writeGameState();
      

      writeTaskList(true);
      

      writeTaskList(false);
      
      // Writes every slot of entityLists; writeGameState has already stored entityLists.length,
      // which load reads back as entityListCount.
      for (int i = 0; i < GameScreen.entityLists.length; i++) {
        if (showProgress) GameScreen.addProgress(1, false);
        writeGroupList(GameScreen.entityLists[i]);
      }
      
      if (showProgress) GameScreen.addProgress(1, false);
      writeUnitList(this.game.allUnits);
      if (showProgress) GameScreen.addProgress(1, false);
      writeUnitList(this.game.removedUnits);
      
      if (showProgress) GameScreen.addProgress(1, false);
      int chunkCount = this.recordChunks.size();
      
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      
      if (showProgress) GameScreen.addProgress(1, false);
      // Frames each chunk as int length followed by its bytes. For example, two active tasks
      // produce a 4-byte count chunk and two 6-byte task chunks, taking 8 + 2 × 10 = 28 bytes in
      // the record.
      for (int i = 0; i < chunkCount; i++) {
        byte[] data = (byte[])this.recordChunks.elementAt(i);
        writer.writeInt(data.length);
        writer.write(data);
        data = null;
      }
      if (showProgress) GameScreen.addProgress(1, false);
      this.recordChunks.removeAllElements();
      
      byte[] finalData = buffer.toByteArray();
      if (showProgress) GameScreen.addProgress(1, true);
      // The store is opened only after the whole byte image is built, so it stays open only for
      // the single write.
      rs = RecordStore.openRecordStore(GameCanvas.profileName + "Game", true);
      // Record 1 is overwritten when it exists; otherwise addRecord creates it, and in a fresh
      // record store the first record ID is 1, which load reads back.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, finalData, 0, finalData.length);
      } else {
        rs.addRecord(finalData, 0, finalData.length);
      }
      
      writer.close();
      buffer.close();
      buffer = null;
      writer = null;
      
      rs.closeRecordStore();
      rs = null;
      // Reached only if the game record was written, since any exception above jumps to the catch
      // and skips the score save.
      saveScore();
  
    } catch (Exception e) {
      GraphicsUtil.closeStore(rs);
    }
  }
  
  /**
   * Parses a 6-byte chunk made by writeTask: taskId int, then done and claimed flags. It returns
   * null on any read error, and callers add that null to their list as is.
   */
  TaskTable decodeTask(byte[] data)
  {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      int taskId = dis.readInt();
      boolean done = dis.readBoolean();
      boolean claimed = dis.readBoolean();
      // The task is rebuilt from its ID, and the saved flags then override whatever the
      // constructor set.
      TaskTable task = new TaskTable(this.game, taskId);
      task.done = done;
      task.claimed = claimed;
      
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      return task;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Reads one group-list section: a header chunk with the count, then that many group chunks. If
   * reading fails partway, the groups decoded so far are still returned.
   */
  Vector readGroupList()
  {
    Vector result = new Vector();
    try {
      // The header chunk is length-prefixed like every chunk, so its size is read first even
      // though it holds only one int.
      int byteCount = this.recordReader.readInt();
      byte[] data = new byte[byteCount];
      this.recordReader.read(data);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      
      int count = dis.readInt();
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      
      for (int i = 0; i < count; i++) {
        GameScreen.addProgress(1, false);
        byte[] chunk = new byte[this.recordReader.readInt()];
        this.recordReader.read(chunk);
        ItemTable group = decodeGroup(chunk);
        chunk = null;
        result.addElement(group);
        group = null;
      }
    } catch (Exception e) {}
    
    return result;
  }
  
  /**
   * Reads the layout from writeGroup: slot, size, capacity, entry count, then one slot int per
   * entry, each turned into an item through createItem.
   */
  ItemTable decodeGroup(byte[] data)
  {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      int slot = dis.readInt();
      int size = dis.readInt();
      int capacity = dis.readInt();
      int count = dis.readInt();
      ItemTable group = new ItemTable(this.game, slot, size);
      // Entries are replaced with a new vector before filling, so only the saved entries end up in
      // the group.
      group.entries = new Vector();
      for (int i = 0; i < count; i++) {
        int itemSlot = dis.readInt();
        ItemTable item = this.game.createItem(itemSlot);
        group.entries.addElement(item);
        item = null;
      }
      // size and capacity are assigned after construction so the saved values win over what the
      // constructor derived.
      group.size = size;
      group.capacity = capacity;
      
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      return group;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Appends decoded tasks to the existing activeTasks or finishedTasks vector rather than
   * replacing it, so loading into non-empty lists keeps their old entries.
   */
  void readTaskList(boolean isActiveTasks)
  {
    try {
      int byteCount = this.recordReader.readInt();
      byte[] data = new byte[byteCount];
      this.recordReader.read(data);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      
      int count = dis.readInt();
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      
      for (int i = 0; i < count; i++) {
        GameScreen.addProgress(1, false);
        byte[] chunk = new byte[this.recordReader.readInt()];
        this.recordReader.read(chunk);
        TaskTable task = decodeTask(chunk);
        chunk = null;
        if (isActiveTasks) {
          this.game.activeTasks.addElement(task);
        } else
          this.game.finishedTasks.addElement(task);
        task = null;
      }
    } catch (Exception e) {}
  }
  
  /**
   * A null list still emits a header chunk with count 0, so the reader always finds a count where
   * it expects one.
   */
  void writeTaskList(boolean isActiveTasks)
  {
    try
    {
      Vector list = null;
      if (isActiveTasks) list = this.game.activeTasks; else
        list = this.game.finishedTasks;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      
      if (list == null) {
        writer.writeInt(0);
        
        byte[] header = buffer.toByteArray();
        this.recordChunks.addElement(header);
        
        buffer.close();
        buffer = null;
        writer.close();
        writer = null;
        header = null;
        return;
      }
      int count = list.size();
      writer.writeInt(count);
      byte[] header = buffer.toByteArray();
      this.recordChunks.addElement(header);
      
      buffer.close();
      buffer = null;
      writer.close();
      writer = null;
      header = null;
      
      for (int i = 0; i < count; i++) {
        if (this.showProgress) GameScreen.addProgress(1, false);
        writeTask((TaskTable)list.elementAt(i));
      }
    } catch (Exception e) {}
  }
  
  /**
   * Each task becomes its own chunk of 4 + 1 + 1 = 6 bytes.
   */
  void writeTask(TaskTable task)
  {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      
      writer.writeInt(task.taskId);
      writer.writeBoolean(task.done);
      writer.writeBoolean(task.claimed);
      writer.flush();
      

      byte[] data = buffer.toByteArray();
      buffer.close();
      buffer = null;
      writer.close();
      writer = null;
      
      this.recordChunks.addElement(data);
      data = null;
    }
    catch (Exception e) {}
  }
  
  /**
   * Same header-plus-elements shape as writeTaskList, with a unit chunk per element produced by
   * writeUnit.
   */
  void writeUnitList(Vector list)
  {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      
      if (list == null) {
        writer.writeInt(0);
        
        byte[] header = buffer.toByteArray();
        this.recordChunks.addElement(header);
        
        buffer.close();
        buffer = null;
        writer.close();
        writer = null;
        header = null;
        return;
      }
      int count = list.size();
      writer.writeInt(count);
      byte[] header = buffer.toByteArray();
      this.recordChunks.addElement(header);
      
      buffer.close();
      buffer = null;
      writer.close();
      writer = null;
      header = null;
      
      for (int i = 0; i < count; i++) {
        if (this.showProgress) GameScreen.addProgress(1, false);
        writeUnit((BattleUnit)list.elementAt(i));
      }
    } catch (Exception e) {}
  }
  
  /**
   * Field order here must match decodeUnit field by field, since the chunk carries no tags and one
   * extra or missing field shifts every later value.
   */
  void writeUnit(BattleUnit unit)
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      writer.writeUTF(unit.nameText);
      writer.writeBoolean(unit.reviveFlag);
      writer.writeInt(unit.level);
      // Counting happens while serializing, so every unit written in this save, including removed
      // ones, adds to the per-kind totals.
      countUnitScore(unit);
      
      writer.writeBoolean(unit.stunned);
      writer.writeInt(unit.kind);
      writer.writeInt(unit.hp);
      writer.writeInt(unit.maxHp);
      writer.writeInt(unit.displayHp);
      writer.writeInt(unit.attack);
      writer.writeInt(unit.maxAttack);
      writer.writeInt(unit.defense);
      writer.writeInt(unit.maxDefense);
      writer.writeInt(unit.magic);
      writer.writeInt(unit.maxMagic);
      writer.writeInt(unit.speed);
      writer.writeInt(unit.maxSpeed);
      writer.writeInt(unit.critRate);
      writer.writeInt(unit.maxCritRate);
      writer.writeInt(unit.mp);
      writer.writeInt(unit.displayMp);
      writer.writeInt(unit.maxMp);
      writer.writeInt(unit.exp);
      writer.writeInt(unit.nextExp);
      writer.writeBoolean(unit.alive);
      writer.writeInt(unit.lastDamage);
      writer.writeInt(unit.skillCount);
      writer.writeInt(unit.comboCount);
      // The skill table is written as a fixed 6 × 3 grid, 18 ints in row order.
      for (int i = 0; i < 6; i++)
        for (int j = 0; j < 3; j++)
          writer.writeInt(unit.learnedSkills[i][j]);
      // decodeUnit reads back exactly two flags here, so the layout matches only when reserved has
      // two entries.
      for (int i = 0; i < unit.reserved.length; i++) {
        writer.writeBoolean(unit.reserved[i]);
      }
      // The equipped group is stored as marker 1, slot, size, entry count and the entry slots; a
      // missing group is just the marker -1. Capacity is not stored for it.
      if (unit.equipped != null) {
        writer.writeInt(1);
        writer.writeInt(unit.equipped.slot);
        writer.writeInt(unit.equipped.size);
        int count = unit.equipped.entries.size();
        writer.writeInt(count);
        for (int i = 0; i < count; i++) {
          writer.writeInt(((ItemTable)unit.equipped.entries.elementAt(i)).slot);
        }
        
      } else
        writer.writeInt(-1);
      // One marker block per equipment slot, in array order; decodeUnit walks its own equipments
      // array of the same length to read them back.
      for (int i = 0; i < unit.equipments.length; i++) {
        if (unit.equipments[i] != null) {
          writer.writeInt(1);
          writer.writeInt(unit.equipments[i].slot);
          writer.writeInt(unit.equipments[i].size);
          int count = unit.equipments[i].entries.size();
          writer.writeInt(count);
          for (int j = 0; j < count; j++) {
            writer.writeInt(((ItemTable)unit.equipments[i].entries.elementAt(j)).slot);
          }
          
        } else
          writer.writeInt(-1);
      }
      writer.flush();
      

      byte[] data = buffer.toByteArray();
      buffer.close();
      buffer = null;
      writer.close();
      writer = null;
      
      this.recordChunks.addElement(data);
      data = null;
    } catch (Exception e) {}
  }
  
  /**
   * Writes the count header for one entity group list, then one chunk per group through
   * writeGroup; a null list is stored as an empty one.
   */
  void writeGroupList(Vector list)
  {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      
      if (list == null) {
        writer.writeInt(0);
        
        byte[] header = buffer.toByteArray();
        this.recordChunks.addElement(header);
        
        buffer.close();
        buffer = null;
        writer.close();
        writer = null;
        header = null;
        return;
      }
      int count = list.size();
      writer.writeInt(count);
      byte[] header = buffer.toByteArray();
      this.recordChunks.addElement(header);
      
      buffer.close();
      buffer = null;
      writer.close();
      writer = null;
      header = null;
      
      for (int i = 0; i < count; i++) {
        if (this.showProgress) GameScreen.addProgress(1, false);
        writeGroup((ItemTable)list.elementAt(i));
      }
    } catch (Exception e) {}
  }
  
  /**
   * The group's own slot, size and capacity are stored, but its entries only by slot, so on load
   * they are recreated through createItem rather than restored field by field.
   */
  void writeGroup(ItemTable group) {
    try { ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      writer.writeInt(group.slot);
      writer.writeInt(group.size);
      writer.writeInt(group.capacity);
      int count = group.entries.size();
      writer.writeInt(count);
      for (int i = 0; i < count; i++) {
        writer.writeInt(((ItemTable)group.entries.elementAt(i)).slot);
      }
      writer.flush();
      
      byte[] data = buffer.toByteArray();
      buffer.close();
      buffer = null;
      writer.close();
      writer = null;
      
      this.recordChunks.addElement(data);
      data = null;
    }
    catch (Exception e) {}
  }
  
  /**
   * Packs all global and per-game scalar state into a single chunk, which is always the first
   * chunk in the record. The write order must mirror readGameState.
   */
  void writeGameState() {
    try { ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      if (this.showProgress) GameScreen.addProgress(1, false);
      // readGameState reallocates counts as four ints, so this loop must write exactly four.
      for (int i = 0; i < GameScreen.counts.length; i++) {
        writer.writeInt(GameScreen.counts[i]);
      }
      for (int i = 0; i < GameScreen.openPoints.length; i++) {
        writer.writeBoolean(GameScreen.openPoints[i]);
      }
      writer.writeBoolean(GameScreen.showHelp);
      writer.writeBoolean(GameScreen.showTutorial);
      writer.writeBoolean(GameScreen.showRanking);
      writer.writeBoolean(GameScreen.fastMode);
      writer.writeInt(GameScreen.currentMapId);
      writer.writeBoolean(GameScreen.musicOn);
      writer.writeInt(GameScreen.speedLevel2);
      writer.writeInt(GameScreen.difficulty);
      writer.writeInt(GameScreen.rowSize);
      writer.writeLong(GameScreen.gold);
      writer.writeInt(GameScreen.randomSeed);
      writer.writeBoolean(this.game.hasEvent);
      writer.writeBoolean(this.game.drawAbove);
      for (int i = 0; i < GameScreen.keyMask.length; i++) {
        writer.writeBoolean(GameScreen.keyMask[i]);
      }
      writer.writeBoolean(GameScreen.dirty);
      writer.writeInt(this.game.noFly);
      // Stored so load knows how many group-list sections follow the two task sections.
      writer.writeInt(GameScreen.entityLists.length);
      if (this.showProgress) GameScreen.addProgress(1, false);
      writer.writeInt(this.game.focusIndex);
      // The camera position is stored after snapping with alignToCell and alignToGrid, and is read
      // back as is.
      writer.writeInt(GameScreen.alignToCell(this.game.cameraX));
      writer.writeInt(GameScreen.alignToGrid(this.game.cameraY));
      if (this.showProgress) GameScreen.addProgress(1, false);
      writer.writeInt(this.game.hero.facing);
      // Only each follower's kind is kept; on load, followers are recreated at the camera position
      // with the hero's facing.
      int count = this.game.followers.size();
      writer.writeInt(count);
      for (int i = 0; i < count; i++) {
        Mover effect = (Mover)this.game.followers.elementAt(i);
        writer.writeInt(effect.kind);
        effect = null;
      }
      for (int i = 0; i < this.game.levels.length; i++) {
        writer.writeInt(this.game.levels[i]);
      }
      if (this.showProgress) GameScreen.addProgress(1, false);
      // Each string list below is written as an int count followed by that many UTF strings.
      writer.writeUTF(this.game.autoHint);
      int listSize = this.game.deletedEvents.size();
      writer.writeInt(listSize);
      for (int i = 0; i < listSize; i++) {
        writer.writeUTF((String)this.game.deletedEvents.elementAt(i));
      }
      listSize = this.game.advisors.size();
      writer.writeInt(listSize);
      for (int i = 0; i < listSize; i++) {
        writer.writeUTF((String)this.game.advisors.elementAt(i));
      }
      listSize = this.game.dropTableChanges.size();
      writer.writeInt(listSize);
      for (int i = 0; i < listSize; i++) {
        writer.writeUTF((String)this.game.dropTableChanges.elementAt(i));
      }
      
      listSize = this.game.openedBoxes.size();
      writer.writeInt(listSize);
      for (int i = 0; i < listSize; i++) {
        writer.writeUTF((String)this.game.openedBoxes.elementAt(i));
      }
      if (this.showProgress) GameScreen.addProgress(1, false);
      listSize = this.game.monsterBook.size();
      writer.writeInt(listSize);
      for (int i = 0; i < listSize; i++) {
        writer.writeUTF((String)this.game.monsterBook.elementAt(i));
      }
      if (this.showProgress) GameScreen.addProgress(1, false);
      byte[] data = buffer.toByteArray();
      buffer.close();
      writer.close();
      
      buffer = null;
      writer = null;
      
      this.recordChunks.addElement(data); } catch (Exception e) {}
  }
  
  /**
   * Reads the first chunk and overwrites global GameScreen fields and fields of game in the same
   * order writeGameState used. If any read fails, the remaining fields keep their previous values.
   */
  void readGameState() {
    try {
      int size = this.recordReader.readInt();
      byte[] data = new byte[size];
      GameScreen.addProgress(1, false);
      this.recordReader.read(data);
      GameScreen.addProgress(1, false);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      GameScreen.addProgress(1, false);
      // counts is reallocated at length 4, while openPoints takes its length from WorldMap.points
      // and keyMask keeps its current array, so those sizes must match what was saved.
      GameScreen.counts = new int[4];
      for (int i = 0; i < GameScreen.counts.length; i++) {
        GameScreen.counts[i] = dis.readInt();
      }
      GameScreen.openPoints = new boolean[WorldMap.points.length];
      for (int i = 0; i < GameScreen.openPoints.length; i++) {
        GameScreen.openPoints[i] = dis.readBoolean();
      }
      GameScreen.showHelp = dis.readBoolean();
      GameScreen.showTutorial = dis.readBoolean();
      GameScreen.showRanking = dis.readBoolean();
      GameScreen.fastMode = dis.readBoolean();
      GameScreen.currentMapId = dis.readInt();
      GameScreen.musicOn = dis.readBoolean();
      GameScreen.speedLevel2 = dis.readInt();
      GameScreen.difficulty = dis.readInt();
      GameScreen.rowSize = dis.readInt();
      GameScreen.gold = dis.readLong();
      GameScreen.randomSeed = dis.readInt();
      this.game.hasEvent = dis.readBoolean();
      this.game.drawAbove = dis.readBoolean();
      for (int i = 0; i < GameScreen.keyMask.length; i++) {
        GameScreen.keyMask[i] = dis.readBoolean();
      }
      GameScreen.dirty = dis.readBoolean();
      this.game.noFly = dis.readInt();
      // Not applied to entityLists here; load uses it as the number of group lists to read.
      this.entityListCount = dis.readInt();
      GameScreen.addProgress(1, false);
      this.game.focusIndex = dis.readInt();
      this.game.cameraX = dis.readInt();
      this.game.cameraY = dis.readInt();
      GameScreen.addProgress(1, false);
      this.game.hero.facing = dis.readInt();
      int listSize = dis.readInt();
      // Followers are recreated through addFollower at the restored camera position, so cameraX,
      // cameraY and hero.facing must be read first.
      for (int i = 0; i < listSize; i++) {
        int index = dis.readInt();
        this.game.addFollower(index, this.game.cameraX, this.game.cameraY, this.game.hero.facing, 0);
      }
      // levels is filled in place, so the saved data must hold as many ints as the current array
      // has entries.
      for (int i = 0; i < this.game.levels.length; i++) {
        this.game.levels[i] = dis.readInt();
      }
      GameScreen.addProgress(1, false);
      this.game.autoHint = dis.readUTF();
      listSize = dis.readInt();
      for (int i = 0; i < listSize; i++) {
        String item = dis.readUTF();
        this.game.deletedEvents.addElement(item);
        item = null;
      }
      listSize = dis.readInt();
      for (int i = 0; i < listSize; i++) {
        String item = dis.readUTF();
        this.game.advisors.addElement(item);
        item = null;
      }
      
      // Each entry is stored as "index*text"
      listSize = dis.readInt();
      // Each entry is kept in dropTableChanges and also applied at once. For example, "3*abc"
      // gives index 1, header "3" and body "abc", then setDropTable(3, "abc").
      for (int i = 0; i < listSize; i++)
      {
        String item = dis.readUTF();
        this.game.dropTableChanges.addElement(item);
        int index = item.indexOf("*", 0);
        String header = item.substring(0, index);
        String body = item.substring(index + 1, item.length());
        this.game.setDropTable(Integer.parseInt(header), body);
      }
      listSize = dis.readInt();
      for (int i = 0; i < listSize; i++) {
        String item = dis.readUTF();
        this.game.openedBoxes.addElement(item);
        item = null;
      }
      GameScreen.addProgress(1, false);
      listSize = dis.readInt();
      for (int i = 0; i < listSize; i++) {
        String item = dis.readUTF();
        this.game.monsterBook.addElement(item);
        item = null;
      }
      GameScreen.addProgress(1, false);
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      data = null;
    } catch (Exception e) {}
  }
  
  /**
   * Rebuilds a unit in writeUnit's field order. The skill grid and reserved flags are read into
   * new arrays, then the equipped group and each equipment slot are read as optional marker
   * blocks. Returns null on any read error.
   */
  BattleUnit decodeUnit(byte[] data)
  {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      // The constructor argument 5 stays as written; every field it would set from the save is
      // overwritten below.
      BattleUnit unit = new BattleUnit(this.game, 5);
      unit.nameText = dis.readUTF();
      unit.reviveFlag = dis.readBoolean();
      unit.level = dis.readInt();
      unit.stunned = dis.readBoolean();
      unit.kind = dis.readInt();
      unit.hp = dis.readInt();
      unit.maxHp = dis.readInt();
      unit.displayHp = dis.readInt();
      unit.attack = dis.readInt();
      unit.maxAttack = dis.readInt();
      unit.defense = dis.readInt();
      unit.maxDefense = dis.readInt();
      unit.magic = dis.readInt();
      unit.maxMagic = dis.readInt();
      unit.speed = dis.readInt();
      unit.maxSpeed = dis.readInt();
      unit.critRate = dis.readInt();
      unit.maxCritRate = dis.readInt();
      unit.mp = dis.readInt();
      unit.displayMp = dis.readInt();
      unit.maxMp = dis.readInt();
      unit.exp = dis.readInt();
      unit.nextExp = dis.readInt();
      unit.alive = dis.readBoolean();
      unit.lastDamage = dis.readInt();
      unit.skillCount = dis.readInt();
      unit.comboCount = dis.readInt();
      int[][] tempCooldown = new int[6][3];
      for (int i = 0; i < 6; i++)
        for (int j = 0; j < 3; j++)
          tempCooldown[i][j] = dis.readInt();
      unit.learnedSkills = tempCooldown;
      boolean[] tempReserved = new boolean[2];
      for (int i = 0; i < tempReserved.length; i++) {
        tempReserved[i] = dis.readBoolean();
      }
      unit.reserved = tempReserved;
      
      // A marker of -1 means no group was stored
      int marker = dis.readInt();
      ItemTable group = null;
      
      // Any marker other than -1 counts as present; writeUnit writes 1.
      if (marker != -1)
      {
        int slot = dis.readInt();
        int size = dis.readInt();
        int entryCount = dis.readInt();
        // Entries are added to the vector the constructor supplies, and capacity is not restored
        // here because writeUnit does not store it for unit groups.
        group = new ItemTable(this.game, slot, size);
        for (int j = 0; j < entryCount; j++) {
          int entrySlot = dis.readInt();
          ItemTable entry = this.game.createItem(entrySlot);
          group.entries.addElement(entry);
          entry = null;
        }
        
        unit.equipped = group;
        
        group = null;
      }
      
      for (int i = 0; i < unit.equipments.length; i++) {
        marker = dis.readInt();
        if (marker != -1) {
          int slot = dis.readInt();
          int size = dis.readInt();
          int entryCount = dis.readInt();
          group = new ItemTable(this.game, slot, size);
          for (int j = 0; j < entryCount; j++) {
            int entrySlot = dis.readInt();
            ItemTable entry = this.game.createItem(entrySlot);
            group.entries.addElement(entry);
            entry = null;
          }
          
          unit.equipments[i] = group;
          
          group = null;
        }
      }
      
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      return unit;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Reads a unit-list section: a count header, then one unit chunk per unit decoded by decodeUnit.
   * A failure partway returns the units read so far.
   */
  Vector readUnitList()
  {
    Vector v = new Vector();
    try {
      int size = this.recordReader.readInt();
      byte[] data = new byte[size];
      this.recordReader.read(data);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      int count = dis.readInt();
      data = null;
      bais.close();
      bais = null;
      dis.close();
      dis = null;
      for (int i = 0; i < count; i++) {
        GameScreen.addProgress(1, false);
        data = new byte[this.recordReader.readInt()];
        this.recordReader.read(data);
        BattleUnit unit = decodeUnit(data);
        data = null;
        v.addElement(unit);
        unit = null;
      }
    } catch (Exception e) {}
    return v;
  }
  
  /**
   * Uses the level returned by BattleUnit.loadLevel for the unit's kind to choose one of four
   * canvas counters; values outside 0 to 3 are not counted.
   */
  void countUnitScore(BattleUnit unit) {
    switch (BattleUnit.loadLevel(unit.kind, this.game))
    {
    case 0: 
      this.canvas.kindCount0 += 1;
      break;
    case 1: 
      this.canvas.kindCount1 += 1;
      break;
    case 2: 
      this.canvas.kindCount2 += 1;
      break;
    case 3: 
      this.canvas.kindCount3 += 1;
    }
  }
  
  /**
   * Stores the four kind counters as a single 4-byte record. write(int) keeps only the low 8 bits
   * of each value.
   */
  void saveScore()
  {
    RecordStore recordStore = null;
    try
    {
      // A separate store from the game save, named "score" plus the profile, so the counts survive
      // independently of the game record.
      recordStore = RecordStore.openRecordStore("score" + GameCanvas.profileName, true);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
      dataOutputStream.write(this.canvas.kindCount0);
      dataOutputStream.write(this.canvas.kindCount1);
      dataOutputStream.write(this.canvas.kindCount2);
      dataOutputStream.write(this.canvas.kindCount3);
      byte[] byteArray = outputStream.toByteArray();
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, byteArray, 0, byteArray.length);
      } else {
        recordStore.addRecord(byteArray, 0, byteArray.length);
      }
      dataOutputStream.close();
      outputStream.close();
      outputStream = null;
      byteArray = null;
      dataOutputStream = null;
      recordStore.closeRecordStore();
      recordStore = null;
    }
    catch (Exception e) {
      GraphicsUtil.closeStore(recordStore);
    }
  }
  
  /**
   * Reads the four one-byte counters back into the canvas, each as a value from 0 to 255. If the
   * store has no record, the counters keep their current values.
   */
  void loadScore() {
    try { RecordStore rs = RecordStore.openRecordStore("score" + GameCanvas.profileName, true);
      if (rs.getNumRecords() > 0) {
        byte[] data = rs.getRecord(1);
        ByteArrayInputStream recordInput = new ByteArrayInputStream(data);
        DataInputStream recordReader = new DataInputStream(recordInput);
        this.canvas.kindCount0 = recordReader.read();
        this.canvas.kindCount1 = recordReader.read();
        this.canvas.kindCount2 = recordReader.read();
        this.canvas.kindCount3 = recordReader.read();
        recordInput.close();
        recordReader.close();
        recordInput = null;
        recordReader = null;
      }
      rs.closeRecordStore();
      rs = null;
    } catch (Exception e) {}
  }
}
