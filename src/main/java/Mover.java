/*
 * Runs one walking map character as a state machine driven by moveState, with update called once
 * per frame and choosing the behaviour: 1 turns and shuffles in place, 2 and 3 walk to a target, 4
 * waits a number of frames, 10 plays a shine animation, and 11 spins. The begin methods switch
 * state and save the old one in prevMoveState, and finishing a walk, wait or shine restores it.
 * Walking goes through walkTick, which steps toward targetX/targetY with tryStep and then takes
 * the next waypoint from path. Dash, wait and shine hand a non-null onDone to world.releaseDialog
 * and then call world.advanceQueue.
 */
import java.util.Vector;

public class Mover
  extends BattleState
{
  static final int DIR_NONE = 0;
  static final int DIR_UP = 1;
  static final int DIR_DOWN = 3;
  static final int DIR_LEFT = 4;
  static final int DIR_RIGHT = 5;
  static final int STATE_MAX = 7;
  Vector pathSteps = new Vector();
  int targetY;
  int targetX;
  /**
   * Pixels moved per step; beginMoveTo sets it to 2 and beginDash to 4.
   */
  int walkSpeed = 2;
  /**
   * When true, tryStep scrolls the world by the same distance the mover moved; walkTick clears it
   * once no target or waypoint remains.
   */
  boolean cameraFollows = false;
  /**
   * -1 means unset; beginWalk sets it, and while it is zero or more update counts stuckCounter
   * each frame.
   */
  int moving = -1;
  int stuckCounter = 0;
  /**
   * Frames still to wait in state 4, counted down by idleTick.
   */
  int pauseFrames = 0;
  /**
   * Half-cycle length for state 1: tick / tickPeriod being even or odd selects the moving or idle
   * half.
   */
  int tickPeriod = 0;
  int tick;
  int unusedCounter = 0;
  /**
   * Queue of "x&y" tile waypoints, read from index 0 by walkTick; null until loadPath first runs.
   */
  Vector path = null;
  
  static void beginSpin(Mover mover)
  {
    // Saving the current state lets a later restore resume it, though the spin state itself never
    // restores on its own in update.
    mover.prevMoveState = mover.moveState;
    mover.moveState = 11;
  }
  
  static void beginShine(Mover mover, BaseEntry callback)
  {
    // Starting at -1 means the first increment in update shows frame 0.
    mover.shineFrame = -1;
    mover.prevMoveState = mover.moveState;
    mover.moveState = 10;
    // A null callback keeps any onDone that was already set.
    if (callback != null) {
      mover.onDone = callback;
    }
  }
  
  static void beginWalk(Mover mover, int moving)
  {
    mover.moving = moving;
    mover.stuckCounter = 0;
  }
  
  public Mover(GameScreen screen, int x, int y, int count, int walkSpeed, int kind, int extra, int total)
  {
    super(screen, x, y, kind, extra, null, total);
    this.walkSpeed = walkSpeed;
    // The count argument becomes the starting moveState.
    this.moveState = count;
    this.facing = 0;
    this.cameraFollows = false;
  }
  
  static void stepIdleAnimation(Mover mover)
  {
    // Facing -1 and 1 (x axis) map to action 7, 0 (y decreasing) to 4 and 2 (y increasing) to 5;
    // any other facing leaves the action unchanged.
    switch (mover.facing)
    {
    case -1: 
    case 1: 
      mover.setAction(7, mover.world.animOf(mover));
      break;
    case 0: 
      mover.setAction(4, mover.world.animOf(mover));
      break;
    case 2: 
      mover.setAction(5, mover.world.animOf(mover));
    }
  }
  
  static void stepMoveAnimation(Mover mover)
  {
    // Same facing mapping as stepIdleAnimation but with moving actions 3, 0 and 1.
    switch (mover.facing)
    {
    case -1: 
    case 1: 
      mover.setAction(3, mover.world.animOf(mover));
      break;
    case 0: 
      mover.setAction(0, mover.world.animOf(mover));
      break;
    case 2: 
      mover.setAction(1, mover.world.animOf(mover));
    }
  }
  
  static void updateFrame(Mover mover)
  {
    // Frame advances every 2 global frames and wraps by the sequence length, e.g. frameCounter 13
    // with a 4-frame sequence gives 13/2 = 6, 6 % 4 = 2; an action past the sequence table resets
    // action and frame to 0.
    if (mover.action < mover.world.animOf(mover).sequences.length) {
      mover.frame = (GameScreen.frameCounter / 2 % mover.world.animOf(mover).sequences[mover.action].length);
    } else {
      mover.frame = (mover.action = 0);
    }
  }
  
  static void finishState(Mover mover)
  {
    // Restores the saved state, frees the world's shine animation, then passes any callback to the
    // world and advances its queue.
    mover.moveState = mover.prevMoveState;
    if (mover.world.shineAnim != null) {
      Animation.release(mover.world.shineAnim);
    }
    mover.world.shineAnim = null;
    if (mover.onDone != null)
    {
      mover.world.releaseDialog(mover.onDone);
      mover.onDone = null;
      mover.world.advanceQueue();
    }
  }
  
  static void update(Mover mover)
  {
    updateFrame(mover);
    if (mover.moving >= 0)
    {
      // Once the count passes 1000 it is set back to 4.
      mover.stuckCounter += 1;
      if ((mover.stuckCounter > 3) && (mover.stuckCounter > 1000)) {
        mover.stuckCounter = 4;
      }
    }
    switch (mover.moveState)
    {
    case 1: 
      // State 1 does nothing while GameScreen.state is 3 or 12.
      if (GameScreen.state == 3) {
        break;
      }
      if (GameScreen.state == 12) {
        break;
      }
      mover.tick += 1;
      if (mover.tick == 1000) {
        mover.tick = 0;
      }
      // With tickPeriod 50, ticks 0 to 49 play the moving animation, and ticks 50 to 99 idle; at
      // tick 50 (50 % 50 == 0) facing flips to its opposite, and each idle frame tries a 1-pixel
      // step. tick wraps from 1000 back to 0.
      if (mover.tick / mover.tickPeriod % 2 == 0)
      {
        stepMoveAnimation(mover);
      }
      else
      {
        if (mover.tick % mover.tickPeriod == 0) {
          if (mover.facing == -1)
          {
            mover.facing = 1;
          }
          else if (mover.facing == 1)
          {
            mover.facing = -1;
          }
          else if (mover.facing == 0)
          {
            mover.facing = 2;
          }
          else if (mover.facing == 2)
          {
            mover.facing = 0;
          }
        }
        stepIdleAnimation(mover);
        tryStep(mover, 1);
      }
      break;
    case 2: 
    case 3: 
      walkTick(mover);
      break;
    case 4: 
      idleTick(mover);
      break;
    case 10: 
      // Shine advances every other frame and ends once shineFrame passes the frame count of
      // sequence 0, e.g. 8 frames end on the ninth advance, about 18 frames in.
      if (GameScreen.frameCounter % 2 == 0)
      {
        mover.shineFrame += 1;
        Animation shine = mover.world.getShineAnimation();
        if (mover.shineFrame > Animation.getFrameCount(shine, 0)) {
          finishState(mover);
        }
      }
      break;
    case 11: 
      // Every fifth frame facing rotates -1, 0, 1, 2 and back to -1.
      if (GameScreen.frameCounter % 5 != 0) {
        break;
      }
      switch (mover.facing)
      {
      case -1: 
        mover.facing = 0;
        stepMoveAnimation(mover);
        break;
      case 0: 
        mover.facing = 1;
        stepMoveAnimation(mover);
        break;
      case 1: 
        mover.facing = 2;
        stepMoveAnimation(mover);
        break;
      case 2: 
        mover.facing = -1;
        stepMoveAnimation(mover);
      }
      break;
    }
  }
  
  static void setTarget(Mover mover, int x, int y)
  {
    mover.targetX = x;
    mover.targetY = y;
  }
  
  /**
   * Replaces any queued waypoints; coordinates are in tiles and walkTick turns them into pixels. A
   * null array leaves the current path untouched.
   */
  public static void loadPath(Mover mover, int[][] points)
  {
    if (points == null) {
      return;
    }
    if (mover.path == null) {
      mover.path = new Vector();
    } else {
      mover.path.removeAllElements();
    }
    // Points are queued as "x&y" strings, last point first
    for (int i = points.length - 1; i >= 0; i--) {
      mover.path.addElement(points[i][0] + "&" + points[i][1]);
    }
  }
  
  static void beginWait(Mover mover, int frames, BaseEntry callback)
  {
    // Re-entering a wait keeps the state saved by the first wait, so the eventual restore still
    // returns to what ran before any waiting.
    if (mover.moveState != 4) {
      mover.prevMoveState = mover.moveState;
    }
    mover.pauseFrames = frames;
    mover.moveState = 4;
    if (callback != null) {
      mover.onDone = callback;
    }
  }
  
  static void beginMoveTo(Mover mover, int x, int y)
  {
    // Same guard as beginWait: switching between the two walk states keeps the original
    // prevMoveState.
    if ((mover.moveState != 3) && (mover.moveState != 2)) {
      mover.prevMoveState = mover.moveState;
    }
    setTarget(mover, x, y);
    mover.walkSpeed = 2;
    // State 2 fires no callback when it arrives, unlike the dash state 3.
    mover.moveState = 2;
  }
  
  static void beginDash(Mover mover, int x, int y, BaseEntry callback, boolean cameraFollows)
  {
    if ((mover.moveState != 3) && (mover.moveState != 2)) {
      mover.prevMoveState = mover.moveState;
    }
    mover.cameraFollows = cameraFollows;
    setTarget(mover, x, y);
    mover.moveState = 3;
    mover.walkSpeed = 4;
    mover.onDone = callback;
  }
  
  static void idleTick(Mover mover)
  {
    // pauseFrames 3 counts down over three calls, and the fourth restores the state and fires the
    // callback.
    if (mover.pauseFrames > 0)
    {
      mover.pauseFrames -= 1;
    }
    else
    {
      mover.moveState = mover.prevMoveState;
      if (mover.onDone != null)
      {
        mover.world.releaseDialog(mover.onDone);
        mover.onDone = null;
        mover.world.advanceQueue();
      }
    }
  }
  
  static void walkTick(Mover mover)
  {
    // Horizontal distance is covered before vertical, so a diagonal target is reached along an
    // L-shaped path.
    if ((mover.x != mover.targetX) || (mover.y != mover.targetY))
    {
      if (mover.x < mover.targetX) {
        mover.facing = 1;
      } else if (mover.x > mover.targetX) {
        mover.facing = -1;
      } else if (mover.y < mover.targetY) {
        mover.facing = 2;
      } else if (mover.y > mover.targetY) {
        mover.facing = 0;
      }
      tryStep(mover, mover.walkSpeed);
      // Snaps to the target once closer than one step whether or not tryStep moved, e.g. speed 4
      // from x 0 to 10 goes 4, 8, then snaps to 10.
      if (Math.abs(mover.targetX - mover.x) < mover.walkSpeed) {
        mover.x = mover.targetX;
      }
      if (Math.abs(mover.targetY - mover.y) < mover.walkSpeed) {
        mover.y = mover.targetY;
      }
      return;
    }
    else if ((mover.path != null) && (mover.path.size() > 0))
    {
      // Splits at the first "&" and scales by tile size, e.g. "3&5" with tileWidth 16 gives x 48;
      // the new target is walked from the next frame.
      String entry = (String)mover.path.elementAt(0);
      mover.path.removeElementAt(0);
      int i = entry.indexOf("&");
      String xPart = entry.substring(0, i);
      entry = entry.substring(i + 1, entry.length());
      setTarget(mover, Integer.parseInt(xPart) * TileMap.tileWidth, Integer.parseInt(entry) * TileMap.tileHeight);
      return;
    }
    // No target distance and no waypoints left: the walk is finished.
    mover.cameraFollows = false;
    stepMoveAnimation(mover);
    // Only the dash state releases onDone and advances the world queue; state 2 just restores.
    if (mover.moveState == 3)
    {
      mover.moveState = mover.prevMoveState;
      mover.world.releaseDialog(mover.onDone);
      mover.onDone = null;
      mover.world.advanceQueue();
    }
    else
    {
      mover.moveState = mover.prevMoveState;
    }
  }
  
  static boolean tryStep(Mover mover, int distance)
  {
    // When this mover is the world's currentScene, only the moving animation is set and success is
    // reported without changing the position.
    if (mover.world.currentScene == mover)
    {
      stepMoveAnimation(mover);
      return true;
    }
    boolean moved = true;
    stepIdleAnimation(mover);
    switch (mover.facing)
    {
    case -1: 
      // The step is refused, leaving x and y unchanged, if checkMoveBlocked returns nonzero or the
      // new position lies outside the map; a facing outside -1..2 moves nothing but still returns
      // true.
      if ((mover.world.checkMoveBlocked(-1, distance, mover.x, mover.y, mover) != 0) || (!mover.world.isInsideMap(mover.x - distance, mover.y)))
      {
        moved = false;
      }
      else
      {
        mover.x -= distance;
        // The camera scrolls by the same distance so the view keeps pace with the mover.
        if (mover.cameraFollows) {
          mover.world.scrollLeft(distance);
        }
      }
      break;
    case 1: 
      if ((mover.world.checkMoveBlocked(1, distance, mover.x, mover.y, mover) != 0) || (!mover.world.isInsideMap(mover.x + distance, mover.y)))
      {
        moved = false;
      }
      else
      {
        mover.x += distance;
        if (mover.cameraFollows) {
          mover.world.scrollRight(distance);
        }
      }
      break;
    case 0: 
      if ((mover.world.checkMoveBlocked(0, distance, mover.x, mover.y, mover) != 0) || (!mover.world.isInsideMap(mover.x, mover.y - distance)))
      {
        moved = false;
      }
      else
      {
        mover.y -= distance;
        if (mover.cameraFollows) {
          mover.world.scrollUp(distance);
        }
      }
      break;
    case 2: 
      if ((mover.world.checkMoveBlocked(2, distance, mover.x, mover.y, mover) != 0) || (!mover.world.isInsideMap(mover.x, mover.y + distance)))
      {
        moved = false;
      }
      else
      {
        mover.y += distance;
        if (mover.cameraFollows) {
          mover.world.scrollDown(distance);
        }
      }
      break;
    }
    return moved;
  }
}
