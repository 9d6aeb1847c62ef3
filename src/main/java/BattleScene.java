/*
 * Runs the turn-based battle screen. It draws the two lines of units, the party markers, the
 * cursor and the action banner, and reads keys for picking a unit, the action menu, targets,
 * skills and swaps. Chosen moves become Action records queued on `game.pendingActions`. Almost all
 * state lives on the shared `game` object (slots, parties, cursors, battleMode, ownUnit and
 * lastActor), so the methods talk to each other by changing it. updateState moves battleMode
 * along, plays queued actions one at a time, and, when the queue is empty, calls checkBattleEnd to
 * pass the turn or autoTurn to plan the other side's move. Sub-screens such as target selection
 * are entered by pushing the current GameScreen.state onto stateStack and left with popState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScene {
    /**
     * Shared screen object; every method here reads and writes its battle fields instead of
     * keeping local state, so changes here are seen at once by render, updateState and the key
     * handlers.
     */
    GameScreen game;
    GameCanvas canvas;
    /**
     * Eight x,y offsets from the action banner's top-left corner, running around a square (top
     * row, right column, bottom row, left column); drawActionPanel draws one 6x6 frame at each
     * point while a non-first menu entry is highlighted.
     */
    int[][] ringOffsets = new int[][]{{7, 8}, {29, 8}, {50, 8}, {50, 29}, {50, 49}, {29, 49}, {7, 49}, {7, 29}};
    /**
     * Animation for the annihilate effect; created in startAnnihilate, painted by drawAnnihilate
     * and released by tickAnnihilate when the effect ends.
     */
    Animation animation;
    /**
     * Tick count for the annihilate effect, reset to 0 in startAnnihilate; it picks the frame to
     * paint and decides when the effect ends.
     */
    int frameCount = 0;
    /**
     * Set to true when the item option is picked from the action menu, before the item menu opens.
     */
    boolean showItemList;

    public BattleScene(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Draws the whole battle frame: background, optional flash, both lines of units, then the
     * party markers, cursor, banner and unit card in battleModes 0 to 2. Nothing is drawn while
     * battleOutcome is -1, the value updateState and replaceDeadUnits set when the front side has
     * nobody alive. It also writes each unit's frame size and screen position back onto the unit,
     * so it must run before code that reads those fields.
     */
    void render(Graphics graphics) {
        if (this.game.battleOutcome == -1) {
            return;
        }
        // The caller's colour is saved here and restored only on the path that reaches the unit
        // card at the end of the mode 0 to 2 branch.
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        int panelHeight = 80;
        int frontY;
        // Tall screens push the front line lower: with panelHeight 80, a 320-pixel-high canvas
        // gives frontY = 320 - 80 + 25 = 265, while a 240-pixel one gives 240 - 80 + 5 = 165.
        if (GameScreen.canvas.getHeight() > 300) {
            frontY = GameScreen.canvas.getHeight() - panelHeight + 25;
        } else {
            frontY = GameScreen.canvas.getHeight() - panelHeight + 5;
        }
        int backY;
        // The back line is drawn near the top: y = 160 on canvases taller than 300 pixels,
        // otherwise y = 80.
        if (GameScreen.canvas.getHeight() > 300) {
            backY = panelHeight + 80;
        } else {
            backY = panelHeight;
        }
        // Without a WorldMap instance the attack image is centred across the top; otherwise the
        // big map image is drawn at the map's current scroll offsets, behind the units.
        if (WorldMap.instance == null) {
            graphics.drawImage(this.game.attackImage, (GameScreen.canvas.getWidth() - this.game.attackImage.getWidth()) / 2, 0, 0);
        } else {
            graphics.drawImage(WorldMap.instance.getBigMapImage(), WorldMap.offsetX, WorldMap.offsetY, 0);
        }
        // While criticalFlash is set, each frame fills the screen with a random colour. Cases 0 to
        // 2 pick black, white or red. The fourth outcome keeps the colour already set, which is
        // the black from the clear above, so black shows up about half the time.
        if (this.game.criticalFlash) {
            switch (GraphicsUtil.nextRandom(GameScreen.random, 4)) {
                case 0:
                    graphics.setColor(0, 0, 0);
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    break;
                case 2:
                    graphics.setColor(255, 0, 0);
                    break;
                default:
                    break;
            }
            graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        }
        // liftOffset stays 0, so the selected unit is drawn at the same height as the others even
        // though its draw call is separate.
        int liftOffset = 0;
        BattleUnit selected = null;
        // In modes 1 and 2 slotCursor covers both sides in one range: values below attackMaxMan
        // index frontSlots, higher values index backSlots after subtracting attackMaxMan. For
        // example, with attackMaxMan 3, slotCursor 4 means backSlots[1].
        if (this.game.battleMode == 1 || this.game.battleMode == 2) {
            if (this.game.slotCursor < GameScreen.attackMaxMan) {
                selected = this.game.frontSlots[this.game.slotCursor];
            } else {
                selected = this.game.backSlots[this.game.slotCursor - GameScreen.attackMaxMan];
            }
        }
        // The two branches differ only in the order the front line is drawn: from slot 0 upward
        // while ownUnit's actionState is 1 or 6, and from the last slot down otherwise, which
        // changes which overlapping sprites end up on top. The back line is always drawn first, so
        // front units overlap it.
        if (this.game.ownUnit != null && (this.game.ownUnit.actionState == 1 || this.game.ownUnit.actionState == 6)) {
            for (int index = 0; index < this.game.backSlots.length; index++) {
                if (this.game.backSlots[index] != null) {
                    if (this.game.backSlots[index] == selected) {
                        // Back units are drawn facing 1 and front units facing -1. The x position
                        // subtracts backShiftX for the back line, while the front line adds
                        // frontShiftX.
                        BattleUnit.drawUnit(this.game.backSlots[index], graphics, BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backX[index] - this.game.backShiftX[index], backY - liftOffset, 1);
                    } else {
                        BattleUnit.drawUnit(this.game.backSlots[index], graphics, BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backX[index] - this.game.backShiftX[index], backY, 1);
                    }
                    // The current frame's width and height are cached on the unit, and
                    // screenX/screenY get the slot's base position without the shift. lastActorX,
                    // in contrast, includes the shift, so effects follow a unit that is stepping
                    // forward.
                    this.game.backSlots[index].frameWidth = Animation.getFrameSize(BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backSlots[index].animAction, this.game.backSlots[index].animFrame)[0];
                    this.game.backSlots[index].frameHeight = Animation.getFrameSize(BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backSlots[index].animAction, this.game.backSlots[index].animFrame)[1];
                    this.game.backSlots[index].screenX = this.game.backX[index];
                    this.game.backSlots[index].screenY = backY;
                    if (this.game.backSlots[index] == this.game.lastActor) {
                        this.game.lastActorX = this.game.backX[index] - this.game.backShiftX[index];
                        this.game.lastActorY = backY;
                    }
                }
            }
            for (int index = 0; index < this.game.frontSlots.length; index++) {
                if (this.game.frontSlots[index] != null) {
                    if (this.game.frontSlots[index] == selected) {
                        BattleUnit.drawUnit(this.game.frontSlots[index], graphics, BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontX[index] + this.game.frontShiftX[index], frontY - liftOffset + this.game.frontOffsets[index], -1);
                    } else {
                        BattleUnit.drawUnit(this.game.frontSlots[index], graphics, BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontX[index] + this.game.frontShiftX[index], frontY + this.game.frontOffsets[index], -1);
                    }
                    this.game.frontSlots[index].frameWidth = Animation.getFrameSize(BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontSlots[index].animAction, this.game.frontSlots[index].animFrame)[0];
                    this.game.frontSlots[index].frameHeight = Animation.getFrameSize(BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontSlots[index].animAction, this.game.frontSlots[index].animFrame)[1];
                    this.game.frontSlots[index].screenX = this.game.frontX[index];
                    this.game.frontSlots[index].screenY = frontY + this.game.frontOffsets[index];
                    // ownUnitX/ownUnitY record where the acting front unit is drawn, shift
                    // included but without its frontOffsets entry, for code that places effects on
                    // it.
                    if (this.game.frontSlots[index] == this.game.ownUnit) {
                        this.game.ownUnitX = this.game.frontX[index] + this.game.frontShiftX[index];
                        this.game.ownUnitY = frontY;
                    }
                }
            }
            // Effect animations of the two acting units are drawn after every unit, so a cast
            // shown while actionState is 6 appears on top of both lines.
            if (this.game.ownUnit != null && this.game.ownUnit.actionState == 6 && this.game.ownUnit.currentAnim != null) {
                this.game.ownUnit.currentAnim.draw(graphics);
            }
            if (this.game.lastActor != null && this.game.lastActor.actionState == 6 && this.game.lastActor.currentAnim != null) {
                this.game.lastActor.currentAnim.draw(graphics);
            }
        } else {
            // Same work as the back-line loop in the branch above; only the front loop below runs
            // in reverse order.
            for (int index = 0; index < this.game.backSlots.length; index++) {
                if (this.game.backSlots[index] != null) {
                    if (this.game.backSlots[index] == selected) {
                        BattleUnit.drawUnit(this.game.backSlots[index], graphics, BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backX[index] - this.game.backShiftX[index], backY - liftOffset, 1);
                    } else {
                        BattleUnit.drawUnit(this.game.backSlots[index], graphics, BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backX[index] - this.game.backShiftX[index], backY, 1);
                    }
                    this.game.backSlots[index].frameWidth = Animation.getFrameSize(BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backSlots[index].animAction, this.game.backSlots[index].animFrame)[0];
                    this.game.backSlots[index].frameHeight = Animation.getFrameSize(BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game), this.game.backSlots[index].animAction, this.game.backSlots[index].animFrame)[1];
                    this.game.backSlots[index].screenX = this.game.backX[index];
                    this.game.backSlots[index].screenY = backY;
                    if (this.game.backSlots[index] == this.game.lastActor) {
                        this.game.lastActorX = this.game.backX[index] - this.game.backShiftX[index];
                        this.game.lastActorY = backY;
                    }
                }
            }
            for (int index = this.game.frontSlots.length - 1; index >= 0; index--) {
                if (this.game.frontSlots[index] != null) {
                    if (this.game.frontSlots[index] == selected) {
                        BattleUnit.drawUnit(this.game.frontSlots[index], graphics, BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontX[index] + this.game.frontShiftX[index], frontY - liftOffset + this.game.frontOffsets[index], -1);
                    } else {
                        BattleUnit.drawUnit(this.game.frontSlots[index], graphics, BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontX[index] + this.game.frontShiftX[index], frontY + this.game.frontOffsets[index], -1);
                    }
                    this.game.frontSlots[index].frameWidth = Animation.getFrameSize(BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontSlots[index].animAction, this.game.frontSlots[index].animFrame)[0];
                    this.game.frontSlots[index].frameHeight = Animation.getFrameSize(BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game), this.game.frontSlots[index].animAction, this.game.frontSlots[index].animFrame)[1];
                    this.game.frontSlots[index].screenX = this.game.frontX[index];
                    this.game.frontSlots[index].screenY = frontY + this.game.frontOffsets[index];
                    if (this.game.frontSlots[index] == this.game.ownUnit) {
                        this.game.ownUnitX = this.game.frontX[index] + this.game.frontShiftX[index];
                        this.game.ownUnitY = frontY;
                    }
                }
            }
            if (this.game.ownUnit != null && this.game.ownUnit.actionState == 6 && this.game.ownUnit.currentAnim != null) {
                this.game.ownUnit.currentAnim.draw(graphics);
            }
            if (this.game.lastActor != null && this.game.lastActor.actionState == 6 && this.game.lastActor.currentAnim != null) {
                this.game.lastActor.currentAnim.draw(graphics);
            }
        }
        // The status overlay is drawn only in battleModes 0 to 2. Front-party markers start at the
        // bottom left, 70 pixels above the canvas bottom; back-party markers start at the top
        // right and grow leftward.
        if (this.game.battleMode == 0 || this.game.battleMode == 1 || this.game.battleMode == 2) {
            int x = 0;
            int baseY = canvas.getHeight() - 70;
            GraphicsUtil.drawFrame(GameScreen.canvas, graphics, this.game.diwoImage, x, baseY, 13, 13, 0, 0);
            x += 13;
            // The first `ready` markers, where ready is the number of alive members, use frame 0
            // and are spaced 18 pixels apart; the rest use frame 1 and are spaced 12 apart. The
            // count is all that matters: markers do not follow which member is alive.
            int size = this.game.frontParty.size();
            int ready = countReady(this.game.frontParty);
            for (int k = 0; k < size; k++) {
                if (k < ready) {
                    // A new random pick is drawn for each marker, and a marker bobs by
                    // frameCounter / 3 % 2 pixels only when the pick equals its own index. With 3
                    // alive members, each marker bobs on about one frame in three.
                    int pick = GraphicsUtil.nextRandom(GameScreen.random, ready);
                    GraphicsUtil.drawFrame(GameScreen.canvas, graphics, this.game.ballImage, x + k * 18, baseY + (k == pick ? GameScreen.frameCounter / 3 % 2 : 0), 18, 17, 0, 0);
                } else {
                    GraphicsUtil.drawFrame(GameScreen.canvas, graphics, this.game.ballImage, x + k * 12, baseY, 18, 17, 1, 0);
                }
            }
            int rightX = GameScreen.canvas.getWidth() - 13;
            int rightY = 5;
            GraphicsUtil.drawFrame(GameScreen.canvas, graphics, this.game.diwoImage, rightX, rightY, 13, 13, 1, 0);
            int aliveSize = this.game.backParty.size();
            int aliveReady = countReady(this.game.backParty);
            for (int k = 0; k < aliveSize; k++) {
                if (k < aliveReady) {
                    int pick2 = GraphicsUtil.nextRandom(GameScreen.random, aliveReady);
                    // The back party mirrors the front one: marker k is placed at rightX - (k + 1)
                    // * 18, so the row grows from the top-right corner toward the left.
                    GraphicsUtil.drawFrame(GameScreen.canvas, graphics, this.game.ballImage, rightX - (k + 1) * 18, rightY + (k == pick2 ? GameScreen.frameCounter / 3 % 2 : 0), 18, 17, 0, 0);
                } else {
                    GraphicsUtil.drawFrame(GameScreen.canvas, graphics, this.game.ballImage, rightX - (k + 1) * 12, rightY, 18, 17, 1, 0);
                }
            }
            // State 88 is the one startTargetSelect enters. The pointer and the unit card then
            // follow targetCursor on the side chosen by targetBack, and the method returns early,
            // skipping the slot cursor and the colour restore.
            if (GameScreen.state == 88) {
                if (!this.game.targetBack) {
                    int[] frameSize = Animation.getFrameSize(BattleUnit.monsterRef(this.game.frontSlots[this.game.targetCursor].kind, this.game), this.game.frontSlots[this.game.targetCursor].animAction, this.game.frontSlots[this.game.targetCursor].animFrame);
                    int cardX = this.game.frontX[this.game.targetCursor] + 15;
                    // The pointer sits two thirds of the frame height above the line. For example,
                    // a 60-pixel frame on a front line at 265 puts it at y = 265 - 40 = 225.
                    int cardY = frontY - frameSize[1] / 3 * 2;
                    GraphicsUtil.drawTwoFrames(graphics, 2, GameScreen.cursorImage, cardX, cardY - liftOffset, 0, 0, GameScreen.cursorImage.getWidth() / 3, GameScreen.cursorImage.getHeight(), 0);
                    this.game.drawUnitCard(graphics, this.game.frontSlots[this.game.targetCursor], -1);
                    return;
                }
                int[] frameSize = Animation.getFrameSize(BattleUnit.monsterRef(this.game.backSlots[this.game.targetCursor].kind, this.game), this.game.backSlots[this.game.targetCursor].animAction, this.game.backSlots[this.game.targetCursor].animFrame);
                int cardX = this.game.backX[this.game.targetCursor] + 15;
                int cardY = backY - frameSize[1] / 3 * 2;
                // On the back side the pointer also moves left by 2 pixels every other 6-frame
                // period.
                GraphicsUtil.drawTwoFrames(graphics, 2, GameScreen.cursorImage, cardX - GameScreen.frameCounter / 6 % 2 * 2, cardY + liftOffset, 0, 0, GameScreen.cursorImage.getWidth() / 3, GameScreen.cursorImage.getHeight(), 0);
                this.game.drawUnitCard(graphics, this.game.backSlots[this.game.targetCursor], 1);
                return;
            }
            int[] frameSize;
            BattleUnit current;
            int side;
            // The slot under slotCursor must hold a unit here; the key handlers skip empty slots
            // when moving the cursor.
            if (this.game.slotCursor < GameScreen.attackMaxMan) {
                current = this.game.frontSlots[this.game.slotCursor];
                Animation anim = BattleUnit.monsterRef(current.kind, this.game);
                int action = current.animAction;
                int frame = current.animFrame;
                frameSize = Animation.getFrameSize(anim, action, frame);
                side = -1;
            } else {
                Animation anim = BattleUnit.monsterRef(this.game.backSlots[this.game.slotCursor - GameScreen.attackMaxMan].kind, this.game);
                int action = this.game.backSlots[this.game.slotCursor - GameScreen.attackMaxMan].animAction;
                int frame = this.game.backSlots[this.game.slotCursor - GameScreen.attackMaxMan].animFrame;
                frameSize = Animation.getFrameSize(anim, action, frame);
                current = this.game.backSlots[this.game.slotCursor - GameScreen.attackMaxMan];
                side = 1;
            }
            int cursorX;
            int cursorY;
            int frames;
            if (this.game.slotCursor < GameScreen.attackMaxMan) {
                // The cursor sways by 0 or 2 pixels every 6 frames while no action menu is open.
                // It moves right on the front side and left on the back side, and stops once
                // inputLocked freezes the selection.
                cursorX = this.game.frontX[this.game.slotCursor] + 10 + (!this.game.inputLocked ? GameScreen.frameCounter / 6 % 2 * 2 : 0);
                cursorY = frontY - frameSize[1] / 3 * 2;
                frames = 2;
            } else {
                cursorX = this.game.backX[this.game.slotCursor - GameScreen.attackMaxMan] + 10 - (!this.game.inputLocked ? GameScreen.frameCounter / 6 % 2 * 2 : 0);
                cursorY = backY - frameSize[1] / 3 * 2;
                frames = 2;
            }
            // The pointer is drawn only in battleMode 1. When a front unit's menu is open, the
            // banner for the highlighted label is drawn over the scene as well.
            if (this.game.battleMode == 1) {
                GraphicsUtil.drawTwoFrames(graphics, frames, GameScreen.cursorImage, cursorX, cursorY + liftOffset, 0, 0, GameScreen.cursorImage.getWidth() / 3, GameScreen.cursorImage.getHeight(), 0);
                if (this.game.slotCursor < GameScreen.attackMaxMan && this.game.inputLocked) {
                    drawActionPanel(graphics, cursorX, cursorY, this.game.labels[this.game.battleMenuCursor]);
                }
            }
            this.game.drawUnitCard(graphics, current, side);
            graphics.setColor(color);
            GameScreen.drawArrows(graphics, true, true);
        }
    }

    /**
     * A unit can act unless its ailment is sleep or freeze; no ailment, or any other ailment type,
     * returns true.
     */
    boolean canAct(BattleUnit unit) {
        if (unit.ailment == null) {
            return true;
        }
        if (unit.ailment.type == StatusEffect.TYPE_SLEEP || unit.ailment.type == StatusEffect.TYPE_FREEZE) {
            return false;
        }
        return true;
    }

    /**
     * Returns false as soon as one slot holds a unit that is alive, has not acted this turn and
     * can act. An empty array, or one with only null slots, gives true.
     */
    boolean noneCanAct(BattleUnit[] units) {
        boolean result = true;
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].alive && !units[index].acted && canAct(units[index])) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Draws the action banner centred on the canvas and raised 10 pixels. The glow image is drawn
     * four times with different transform values in the four quadrants, which builds a panel twice
     * the image's width and height. The x, y and text arguments do not affect the drawing; the
     * label image comes from battleMenuCursor.
     */
    void drawActionPanel(Graphics graphics, int x, int y, String text) {
        int width = this.game.bannerGlowImage.getWidth() * 2;
        int height = this.game.bannerGlowImage.getHeight() * 2;
        int left = GameScreen.canvas.getWidth() - width >> 1;
        int top = GameScreen.canvas.getHeight() - height >> 1;
        top -= 10;
        int shakeX = 0;
        int shakeY = 0;
        // During every other 3-frame period the label is shaken: each axis gets a sign times a
        // random 0 or 1, so offsets of -1, 0 and 1, with 0 the most likely.
        if (GameScreen.frameCounter / 3 % 2 == 0) {
            shakeX = (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1) * GraphicsUtil.nextRandom(GameScreen.random, 2);
            shakeY = (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1) * GraphicsUtil.nextRandom(GameScreen.random, 2);
        }
        // Nothing is drawn while target selection (state 88) is active, so the banner disappears
        // as soon as a target has to be picked.
        if (GameScreen.state != 88) {
            GraphicsUtil.drawRegion(graphics, this.game.bannerGlowImage, 0, 0, this.game.bannerGlowImage.getWidth(), this.game.bannerGlowImage.getHeight(), 0, left, top, 0);
            GraphicsUtil.drawRegion(graphics, this.game.bannerGlowImage, 0, 0, this.game.bannerGlowImage.getWidth(), this.game.bannerGlowImage.getHeight(), 5, left + this.game.bannerGlowImage.getWidth(), top, 0);
            GraphicsUtil.drawRegion(graphics, this.game.bannerGlowImage, 0, 0, this.game.bannerGlowImage.getWidth(), this.game.bannerGlowImage.getHeight(), 3, left + this.game.bannerGlowImage.getWidth(), top + this.game.bannerGlowImage.getHeight(), 0);
            GraphicsUtil.drawRegion(graphics, this.game.bannerGlowImage, 0, 0, this.game.bannerGlowImage.getWidth(), this.game.bannerGlowImage.getHeight(), 6, left, top + this.game.bannerGlowImage.getHeight(), 0);
            // Entry 0 gets only the glow and its label. Any later entry also draws
            // damageFrames[cursor - 1] in a 2x2 arrangement of 16x17 quarters and a 6x6 frame of
            // cachedText at each ringOffsets point, so those image arrays need one entry fewer
            // than labels.
            if (this.game.battleMenuCursor != 0) {
                GraphicsUtil.drawRegion(graphics, this.game.damageFrames[this.game.battleMenuCursor - 1], 0, 0, 16, 17, 0, left + 16, top + 15, 0);
                GraphicsUtil.drawRegion(graphics, this.game.damageFrames[this.game.battleMenuCursor - 1], 0, 0, 16, 17, 5, left + 16 + 16, top + 15, 0);
                GraphicsUtil.drawRegion(graphics, this.game.damageFrames[this.game.battleMenuCursor - 1], 0, 0, 16, 17, 3, left + 16 + 16, top + 15 + 17, 0);
                GraphicsUtil.drawRegion(graphics, this.game.damageFrames[this.game.battleMenuCursor - 1], 0, 0, 16, 17, 6, left + 16, top + 15 + 17, 0);
                for (int index = 0; index < this.ringOffsets.length; index++) {
                    GraphicsUtil.drawFrame(this.canvas, graphics, this.game.cachedText, left + this.ringOffsets[index][0], top + this.ringOffsets[index][1], 6, 6, this.game.battleMenuCursor - 1, 0);
                }
            }
            // labelImages must be indexed in the same order as the labels array built in
            // openActionMenu, since both use battleMenuCursor.
            graphics.drawImage(this.game.labelImages[this.game.battleMenuCursor], left + (width - this.game.labelImages[this.game.battleMenuCursor].getWidth()) / 2 + shakeX, top + (height - this.game.labelImages[this.game.battleMenuCursor].getHeight()) / 2 + shakeY, 0);
        }
    }

    /**
     * Counts the alive units in a Vector whose elements must all be BattleUnit; anything else
     * fails the cast.
     */
    int countReady(Vector units) {
        int size = units.size();
        int count = 0;
        for (int index = 0; index < size; index++) {
            if (((BattleUnit) units.elementAt(index)).alive) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the full scene, then a title bar across the top, as tall as the font plus 6, with a
     * centred prompt asking the player to choose a target.
     */
    void drawTargetSelect(Graphics graphics) {
        render(graphics);
        int color = graphics.getColor();
        int width = this.canvas.getWidth();
        GameScreen.drawFramedPanel(graphics, 0, 0, width, GameCanvas.font.getHeight() + 6, 0, 0, 0, 0, 0, 0, 2, 3, true, GameScreen.panelImage, false);
        graphics.setColor(255, 255, 255);
        String text = "请选择目标";
        GraphicsUtil.drawShadowString(graphics, text, (width - GameCanvas.font.stringWidth(text)) / 2, 3, 16777215, 3815737, 0);
        graphics.setColor(color);
    }

    /**
     * Starts the scroll-down transition: updateState then adds 6 to scrollOffset per call until it
     * reaches bottomMargin, then calls beginTurn. With a bottomMargin of 30 that takes 5 calls.
     */
    void startFade() {
        this.game.battleMode = 8;
        this.game.scrollOffset = 0;
    }

    /**
     * Returns the index of the first non-null, alive unit that has not acted, without checking
     * ailments. If no slot qualifies it returns 0.
     */
    int firstReady(BattleUnit[] units) {
        int result = 0;
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].alive && !units[index].acted) {
                result = index;
                break;
            }
        }
        return result;
    }

    void setMode(int mode) {
        this.game.battleMode = mode;
    }

    /**
     * Moves the battle one step according to battleMode, then advances the idle animation of every
     * unit that is waiting.
     */
    void updateState() {
        if (this.game.battleMode == 0) {
            // flag is always 1, so the slide-in code below runs on every call in mode 0.
            int flag = 1;
            int step = 12;
            if (flag != 0) {
                int allZero = 1;
                // Only one slot moves per call. The scan goes from the last index down, takes 12
                // off the first non-zero offset (never below 0) and stops. With offsets {0, 30}
                // the second offset goes 30, 18, 6, 0 over three calls, and the fourth call finds
                // them all zero and starts the turn.
                int index = this.game.frontOffsets.length - 1;
                while (index >= 0) {
                    if (this.game.frontOffsets[index] == 0) {
                        index--;
                        continue;
                    }
                    allZero = 0;
                    this.game.frontOffsets[index] -= step;
                    if (this.game.frontOffsets[index] < 0) {
                        this.game.frontOffsets[index] = 0;
                    }
                    break;
                }
                if (allZero != 0) {
                    beginTurn();
                }
            }
        } else if (this.game.battleMode == 8) {
            this.game.scrollOffset += 6;
            if (this.game.scrollOffset >= this.game.bottomMargin) {
                this.game.scrollOffset = this.game.bottomMargin;
                beginTurn();
            }
        } else if (this.game.battleMode == 9) {
            // The reverse scroll: scrollOffset shrinks by 6 per call, and at 0 battleMode takes
            // the value stored in buttonCount.
            this.game.scrollOffset -= 6;
            if (this.game.scrollOffset <= 0) {
                this.game.scrollOffset = 0;
                this.game.battleMode = this.game.buttonCount;
            }
        } else if (this.game.battleMode == 2) {
            int size = this.game.pendingActions.size();
            // The queue waits until ownUnit, lastActor and every skill target have finished their
            // animations. A null actor counts as idle. allIdle also accepts units whose
            // actionState is 8.
            if ((this.game.ownUnit == null || this.game.ownUnit.actionState == 0) && (this.game.lastActor == null || this.game.lastActor.actionState == 0) && allIdle(this.game.skillTargets) && this.game.battleMode == 2) {
                if (size > 0) {
                    // maxBullets works here as a delay between actions: each idle call counts it
                    // down, and at 0 it is reset to 15 and the oldest queued action is removed and
                    // played. So queued actions start about 15 ticks apart, in the order they were
                    // added.
                    this.game.maxBullets--;
                    if (this.game.maxBullets <= 0) {
                        this.game.maxBullets = 15;
                        Action action = (Action) this.game.pendingActions.elementAt(0);
                        this.game.pendingActions.removeElementAt(0);
                        BattleUnit actor = action.actor;
                        switch (action.type) {
                            case 1:
                                // Type 1 is a plain attack: the actor steps out with the signed HP
                                // change in value, and the log says whether it was a critical hit.
                                BattleUnit.startMove(actor, action.value, action.critical, action.side);
                                if (action.critical) {
                                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(actor, true))).append(" 爆击！").toString());
                                    break;
                                } else {
                                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(actor, true))).append(" 进行攻击！").toString());
                                    break;
                                }
                            case 6:
                                // Type 6 is a skill: the cast animation gets the precomputed
                                // effects and the game.skillTargets array, which planAttack,
                                // applySkill and useItemOnTeam fill in before queueing.
                                BattleUnit.startCast(actor, action.skillId, action.effects, action.skillLevel, this.game.skillTargets);
                                this.game.addLine(String.valueOf(new StringBuffer(String.valueOf(this.game.describeUnit(actor, true))).append(" 使用特技 ").append(SpriteLayer.getTitle(action.skillId, this.game))));
                                break;
                            case 7:
                                // Type 7 is a swap. A flipped actor only has its flag cleared,
                                // without the swap-out animation. Either way the actor and its
                                // replacement are stored per side, so replaceDeadUnits can put the
                                // replacement in the same slot once the actor reaches actionState
                                // 8.
                                if (actor.flipped) {
                                    actor.flipped = false;
                                } else {
                                    BattleUnit.startSwapOut(actor, action.side);
                                }
                                if (action.side == -1) {
                                    this.game.ownUnit = action.actor;
                                    this.game.frontReplacement = action.target;
                                    break;
                                } else if (action.side == 1) {
                                    this.game.lastActor = action.actor;
                                    this.game.backReplacement = action.target;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (size == 0) {
                    // With the queue empty, outcome 0 means the fight goes on. checkBattleEnd
                    // either passes the turn (true, so return) or says the front side still has
                    // units to command (false), in which case a new player turn begins.
                    if (this.game.battleOutcome == 0) {
                        this.game.skillTargets = null;
                        if (checkBattleEnd()) {
                            return;
                        }
                        beginTurn();
                        return;
                    } else if (this.game.battleOutcome == 1) {
                        this.game.finishVictory();
                    } else if (this.game.battleOutcome == -1) {
                        this.game.onBattleLost();
                    }
                }
            }
            // Each involved unit is updated once per call. The checks skip lastActor when it is
            // ownUnit, and skip skill targets that are either of the two.
            if (this.game.ownUnit != null) {
                BattleUnit.updateUnit(this.game.ownUnit);
            }
            if (this.game.lastActor != null && this.game.ownUnit != this.game.lastActor) {
                BattleUnit.updateUnit(this.game.lastActor);
            }
            if (this.game.skillTargets != null) {
                for (int index = 0; index < this.game.skillTargets.length; index++) {
                    if (this.game.skillTargets[index] != null && this.game.skillTargets[index] != this.game.ownUnit && this.game.skillTargets[index] != this.game.lastActor) {
                        BattleUnit.updateUnit(this.game.skillTargets[index]);
                    }
                }
            }
            // Finished units are replaced before the outcome is checked, so a pending reserve
            // keeps its side alive. The back-side check runs last, so if both sides are empty in
            // the same tick the outcome ends as 1.
            replaceDeadUnits();
            if (!this.game.hasAlive(true)) {
                this.game.battleOutcome = -1;
            }
            if (!this.game.hasAlive(false)) {
                this.game.battleOutcome = 1;
            }
        }
        // Idle animation: a waiting unit (actionState 0, not acted, able to act, valid animAction)
        // shows frame frameCounter / 6 % sequence length, so each frame lasts 6 ticks. With a
        // 4-frame sequence, frameCounter 30 gives frame 1. Units that have acted or are asleep or
        // frozen keep their frame.
        for (int index = 0; index < this.game.frontSlots.length; index++) {
            if (this.game.frontSlots[index] != null && this.game.frontSlots[index].actionState == 0 && !this.game.frontSlots[index].acted && this.game.frontSlots[index].actionState == 0 && canAct(this.game.frontSlots[index]) && this.game.frontSlots[index].animAction < BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game).sequences.length) {
                this.game.frontSlots[index].animFrame = GameScreen.frameCounter / 6 % BattleUnit.monsterRef(this.game.frontSlots[index].kind, this.game).sequences[this.game.frontSlots[index].animAction].length;
            }
        }
        for (int index = 0; index < this.game.backSlots.length; index++) {
            if (this.game.backSlots[index] != null && this.game.backSlots[index].actionState == 0 && !this.game.backSlots[index].acted && this.game.backSlots[index].actionState == 0 && canAct(this.game.backSlots[index]) && this.game.backSlots[index].animAction < BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game).sequences.length) {
                this.game.backSlots[index].animFrame = GameScreen.frameCounter / 6 % BattleUnit.monsterRef(this.game.backSlots[index].kind, this.game).sequences[this.game.backSlots[index].animAction].length;
            }
        }
    }

    /**
     * Starts a command phase: mode 1, cursor on the first front unit still free to act, and no
     * unit or menu selected.
     */
    void beginTurn() {
        this.game.battleMode = 1;
        this.game.slotCursor = firstReady(this.game.frontSlots);
        clearSelection();
    }

    /**
     * Selects a unit and opens its action menu. inputLocked makes handleKey move battleMenuCursor
     * through the labels instead of moving between units. onMenuSelect dispatches on the label
     * text, so the order here only has to match the image arrays indexed by battleMenuCursor.
     */
    void openActionMenu(BattleUnit unit) {
        this.game.ownUnit = unit;
        BattleUnit.resetAction(this.game.ownUnit);
        this.game.inputLocked = true;
        this.game.labels = new String[]{"普通攻击", "特技攻击", "物品行囊", "战士替换", "逃跑", "灭"};
        this.game.battleMenuCursor = 0;
    }

    /**
     * Clears both acting units, unlocks the unit cursor and drops the menu labels; beginTurn and
     * the back key in the menu both rely on this.
     */
    void clearSelection() {
        this.game.ownUnit = null;
        this.game.lastActor = null;
        this.game.inputLocked = false;
        this.game.labels = null;
    }

    /**
     * Handles keys only in battleMode 1 on the player's turn. Without a menu open, keys move
     * slotCursor across units; with a menu open, they move battleMenuCursor or pick an entry.
     */
    void handleKey(int key) {
        int sideOffset = 0;
        if (this.game.battleMode == 1 && this.game.playerTurn) {
            if (!this.game.inputLocked) {
                switch (key) {
                    case KeyCodes.KEY_SOFT1:
                    case KeyCodes.KEY_SELECT:
                    case KeyCodes.KEY_5:
                        // Only front units that have not acted and are not asleep or frozen get a
                        // menu; selecting a back unit does nothing.
                        if (this.game.slotCursor < GameScreen.attackMaxMan && !this.game.frontSlots[this.game.slotCursor].acted && canAct(this.game.frontSlots[this.game.slotCursor])) {
                            openActionMenu(this.game.frontSlots[this.game.slotCursor]);
                            break;
                        }
                        break;
                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.KEY_6:
                        {
                            // Left and right stay on the current side. The side offset is removed,
                            // the cursor steps with wrap-around inside 0 to attackMaxMan - 1,
                            // empty slots are skipped, and the offset is added back. For example,
                            // with attackMaxMan 3, cursor 4 and backSlots {A, B, null}: 4 becomes
                            // 1, then 2 (empty), then wraps to 0 (A), giving 3. The side needs at
                            // least one filled slot for the skip loop to end.
                            if (this.game.slotCursor >= GameScreen.attackMaxMan) {
                                sideOffset = GameScreen.attackMaxMan;
                            }
                            this.game.slotCursor -= sideOffset;
                            this.game.slotCursor++;
                            if (this.game.slotCursor >= GameScreen.attackMaxMan) {
                                this.game.slotCursor = 0;
                            }
                            BattleUnit[] slots;
                            if (sideOffset > 0) {
                                slots = this.game.backSlots;
                            } else {
                                slots = this.game.frontSlots;
                            }
                            while (slots[this.game.slotCursor] == null) {
                                this.game.slotCursor++;
                                if (this.game.slotCursor >= GameScreen.attackMaxMan) {
                                    this.game.slotCursor = 0;
                                }
                            }
                            this.game.slotCursor += sideOffset;
                            break;
                        }
                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_4:
                        {
                            if (this.game.slotCursor >= GameScreen.attackMaxMan) {
                                sideOffset = GameScreen.attackMaxMan;
                            }
                            this.game.slotCursor -= sideOffset;
                            this.game.slotCursor--;
                            if (this.game.slotCursor < 0) {
                                this.game.slotCursor = GameScreen.attackMaxMan - 1;
                            }
                            BattleUnit[] slots;
                            if (sideOffset > 0) {
                                slots = this.game.backSlots;
                            } else {
                                slots = this.game.frontSlots;
                            }
                            while (slots[this.game.slotCursor] == null) {
                                this.game.slotCursor--;
                                if (this.game.slotCursor < 0) {
                                    this.game.slotCursor = GameScreen.attackMaxMan - 1;
                                }
                            }
                            this.game.slotCursor += sideOffset;
                            break;
                        }
                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.KEY_8:
                        // Down moves from the back line to the front slot with the same index. If
                        // that slot is empty, a right-key press is simulated to reach the next
                        // filled front slot. Up below does the same toward the back line.
                        if (this.game.slotCursor >= GameScreen.attackMaxMan) {
                            this.game.slotCursor -= GameScreen.attackMaxMan;
                            if (this.game.frontSlots[this.game.slotCursor] == null) {
                                handleKey(KeyCodes.KEY_RIGHT);
                                break;
                            }
                        }
                        break;
                    case KeyCodes.KEY_UP:
                    case KeyCodes.KEY_2:
                        if (this.game.slotCursor < GameScreen.attackMaxMan) {
                            this.game.slotCursor += GameScreen.attackMaxMan;
                            if (this.game.backSlots[this.game.slotCursor - GameScreen.attackMaxMan] == null) {
                                handleKey(KeyCodes.KEY_RIGHT);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (key) {
                    case KeyCodes.KEY_BACK:
                        // Back closes the menu but leaves slotCursor where it was.
                        clearSelection();
                        break;
                    case KeyCodes.KEY_SOFT1:
                    case KeyCodes.KEY_SELECT:
                    case KeyCodes.KEY_5:
                        onMenuSelect(this.game.labels[this.game.battleMenuCursor]);
                        break;
                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.KEY_6:
                    case KeyCodes.KEY_8:
                        // Menu movement wraps at both ends of labels. Right and down, as well as 6
                        // and 8, step forward; the other arrows step back.
                        this.game.battleMenuCursor++;
                        if (this.game.battleMenuCursor >= this.game.labels.length) {
                            this.game.battleMenuCursor = 0;
                            break;
                        }
                        break;
                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_UP:
                    case KeyCodes.KEY_2:
                    case KeyCodes.KEY_4:
                        this.game.battleMenuCursor--;
                        if (this.game.battleMenuCursor < 0) {
                            this.game.battleMenuCursor = this.game.labels.length - 1;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens target selection. purpose goes to targetAction (onActionKey reads 0 as a normal
     * attack, 1 as a skill, 2 as an item use). The current state is pushed as "state@0" before
     * switching to 88, so popState returns to it. The cursor starts on the first filled slot of
     * the chosen side, which needs at least one.
     */
    void startTargetSelect(int purpose, boolean enemySide) {
        this.game.targetBack = enemySide;
        this.game.targetAction = purpose;
        GameScreen.stateStack.addElement(new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString());
        GameScreen.state = 88;
        this.game.targetCursor = 0;
        if (this.game.targetBack) {
            while (this.game.backSlots[this.game.targetCursor] == null) {
                this.game.targetCursor++;
            }
        } else {
            while (this.game.frontSlots[this.game.targetCursor] == null) {
                this.game.targetCursor++;
            }
        }
    }

    /**
     * Ends the annihilate effect after three passes through sequence 0: with 10 frames, the 30th
     * tick releases the animation, returns to the pushed state and calls finishVictory.
     */
    void tickAnnihilate() {
        this.frameCount++;
        if (this.frameCount >= Animation.getFrameCount(this.animation, 0) * 3) {
            Animation.release(this.animation);
            GameScreen.popState();
            this.game.finishVictory();
        }
    }

    /**
     * Flashes the screen black or white at random each frame and paints the current annihilate
     * frame centred; frameCount wraps with the sequence length, so the three passes repeat the
     * same frames.
     */
    void drawAnnihilate(Graphics graphics) {
        render(graphics);
        int color = graphics.getColor();
        switch (GraphicsUtil.nextRandom(GameScreen.random, 2)) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.paintFrame(this.animation, graphics, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0, this.frameCount % Animation.getFrameCount(this.animation, 0), false);
                break;
            case 1:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.paintFrame(this.animation, graphics, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0, this.frameCount % Animation.getFrameCount(this.animation, 0), false);
                break;
            default:
                break;
        }
        graphics.setColor(color);
    }

    /**
     * Loads the effect animation, resets its counter and pushes the current state before entering
     * state 103, so tickAnnihilate's popState goes back to the battle.
     */
    void startAnnihilate() {
        this.animation = new Animation("/mie.ani");
        this.frameCount = 0;
        GameScreen.stateStack.addElement(new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString());
        GameScreen.state = 103;
    }

    /**
     * Dispatches on the label text rather than the index, so it also accepts labels that
     * openActionMenu does not build.
     */
    void onMenuSelect(String text) {
        if (text.equals("灭")) {
            startAnnihilate();
        } else if (text.equals("普通攻击")) {
            startTargetSelect(0, true);
        } else if (text.equals("逃跑")) {
            // Escape needs two selections. The first shows a confirmation message; once
            // GameScreen.confirmed is set, the next selection clears the flag and tries to escape.
            if (!GameScreen.confirmed) {
                GameScreen.enterMessageState("是否确定逃跑？");
            } else {
                GameScreen.confirmed = false;
                tryEscape();
            }
        } else if (text.equals("特技攻击")) {
            // A unit without skills gets a message instead of the skill list.
            if (this.game.ownUnit.skillCount <= 0) {
                GameScreen.queueText("目前暂无特技", null);
            } else {
                openSkillList();
            }
        } else if (text.equals("物品行囊")) {
            this.showItemList = true;
            this.game.openItemMenu();
        } else if (text.equals("人物状态")) {
            this.game.openHeroDetail(this.game.ownUnit);
        } else if (text.equals("战士替换")) {
            openSwap();
        } else if (text.equals("收服")) {
            startTargetSelect(2, true);
        }
    }

    /**
     * Keys during target selection. The slot array is chosen by targetBack, and left and right
     * wrap within attackMaxMan, skipping empty slots.
     */
    void onActionKey(int key) {
        BattleUnit[] units;
        if (this.game.targetBack) {
            units = this.game.backSlots;
        } else {
            units = this.game.frontSlots;
        }
        switch (key) {
            case KeyCodes.KEY_BACK:
                GameScreen.popState();
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                // The highlighted unit becomes lastActor before dispatching, since resolveCounter
                // and useSkill both read their target from there.
                this.game.lastActor = units[this.game.targetCursor];
                switch (this.game.targetAction) {
                    case 0:
                        // For a normal attack the selection screen is closed, the queue mode
                        // starts and the attack is computed and queued at once.
                        GameScreen.popState();
                        setMode(2);
                        resolveCounter();
                        return;
                    case 1:
                        // useSkill closes the screens itself: two pops on success, one when MP is
                        // short.
                        useSkill();
                        return;
                    case 2:
                        {
                            // Opens the item menu with itemCursor forced to 10 and, if
                            // getEntityList returns a non-empty list for that entry, goes straight
                            // into its sub-list at the first row.
                            this.game.openItemMenu();
                            this.game.shopMenu.itemCursor = 10;
                            int skillId = this.game.shopMenu.itemIds[this.game.shopMenu.itemCursor];
                            Vector targets = this.game.getEntityList(skillId);
                            if (targets != null && targets.size() > 0) {
                                this.game.shopMenu.subState = 1;
                                this.game.shopMenu.subCursor = 0;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                this.game.targetCursor++;
                if (this.game.targetCursor >= GameScreen.attackMaxMan) {
                    this.game.targetCursor = 0;
                }
                while (units[this.game.targetCursor] == null) {
                    this.game.targetCursor++;
                    if (this.game.targetCursor >= GameScreen.attackMaxMan) {
                        this.game.targetCursor = 0;
                    }
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                this.game.targetCursor--;
                if (this.game.targetCursor < 0) {
                    this.game.targetCursor = GameScreen.attackMaxMan - 1;
                }
                while (units[this.game.targetCursor] == null) {
                    this.game.targetCursor--;
                    if (this.game.targetCursor < 0) {
                        this.game.targetCursor = GameScreen.attackMaxMan - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether a capture attempt succeeds. The odds start at 30. Item slots 160 to 163 add
     * 0, 16, 32 or 48 and take 16 off for each tier of the unit's kind; other slots get no tier
     * penalty. Then 30 is added, and 3 is taken off for each full 10% of HP left. For example,
     * slot 161, tier 1, 50 of 100 HP: 30 + 16 - 16 + 30 = 60, minus 5 * 3 = 45. maxHp must not be
     * 0.
     */
    public boolean rollCapture(ItemTable item, BattleUnit unit) {
        int odds = 30;
        int tier = BattleUnit.loadLevel(unit.kind, this.game);
        switch (item.slot) {
            case 160:
                odds -= tier * 16;
                break;
            case 161:
                odds += 16;
                odds -= tier * 16;
                break;
            case 162:
                odds += 32;
                odds -= tier * 16;
                break;
            case 163:
                odds += 48;
                odds -= tier * 16;
                break;
            default:
                break;
        }
        odds += 30;
        int chance = odds - unit.hp * 100 / unit.maxHp / 10 * 3;
        // The chance is clamped to 2..98, so every attempt can fail or succeed.
        if (chance <= 0) {
            chance = 2;
        } else if (chance >= 100) {
            chance = 98;
        }
        // Units above level 50 with more than two thirds of their HP are almost impossible to
        // catch: the chance becomes 3 whatever the item.
        if (unit.level > 50 && unit.hp > unit.maxHp / 3 * 2) {
            chance = 3;
        }
        boolean result;
        // The attempt succeeds when the roll is at most the chance, so the comparison includes the
        // chance value itself.
        if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= chance) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Opens the front-party list for swapping (state 17) with the cursor on the first member. It
     * does nothing when the front party is empty.
     */
    void openSwap() {
        if (this.game.frontParty.size() <= 0) {
            return;
        }
        this.game.cursorY = 0;
        GameScreen.stateStack.addElement(new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString());
        GameScreen.state = 17;
    }

    /**
     * Runs an action chosen by index. It reads slotCursor, not battleMenuCursor, with 0 to 5
     * following the same order as the labels in openActionMenu, except that 5 opens the item menu
     * at entry 1.
     */
    void executeAction() {
        switch (this.game.slotCursor) {
            case 0:
                // The scroll-down starts before the attack is queued, so the attack plays once the
                // transition has finished and the turn is running.
                startFade();
                resolveCounter();
                break;
            case 1:
                if (this.game.ownUnit.skillCount <= 0) {
                    GameScreen.queueText("目前暂无特技", null);
                    break;
                } else {
                    openSkillList();
                    break;
                }
            case 2:
                this.game.openItemMenu();
                break;
            case 3:
                openSwap();
                break;
            case 4:
                if (!GameScreen.confirmed) {
                    GameScreen.enterMessageState("是否确定逃跑？");
                    break;
                } else {
                    GameScreen.confirmed = false;
                    tryEscape();
                    break;
                }
            case 5:
                {
                    this.game.openItemMenu();
                    this.game.shopMenu.itemCursor = 1;
                    int skillId = this.game.shopMenu.itemIds[this.game.shopMenu.itemCursor];
                    Vector targets = this.game.getEntityList(skillId);
                    if (targets != null && targets.size() > 0) {
                        this.game.shopMenu.subState = 1;
                        this.game.shopMenu.subCursor = 0;
                        break;
                    } else {
                        return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Opens the options for the highlighted party member (state 18). GameScreen.loadPercent is
     * reset and reused as the option cursor. The swap option is offered only when canSwapIn allows
     * it, which also changes the option count that onUnitListKey wraps on.
     */
    void openStatusMenu() {
        GameScreen.stateStack.addElement(new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString());
        GameScreen.state = 18;
        GameScreen.loadPercent = 0;
        if (this.game.canSwapIn((BattleUnit) this.game.frontParty.elementAt(this.game.cursorY))) {
            this.game.equipment = new String[3];
            this.game.equipment[0] = "更换出战";
            this.game.equipment[1] = "状态属性";
            this.game.equipment[2] = "取消";
        } else {
            this.game.equipment = new String[2];
            this.game.equipment[0] = "状态属性";
            this.game.equipment[1] = "取消";
        }
    }

    /**
     * Opens the skill list (state 19) at the first skill. Clearing textLines makes the description
     * pages be built again for the new cursor row.
     */
    void openSkillList() {
        this.game.cursorY = 0;
        GameScreen.stateStack.addElement(new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString());
        MainMenuScreen.textLines = null;
        GameScreen.state = 19;
    }

    /**
     * Race matchup on a four-race cycle: 1 beats 3, 3 beats 4, 4 beats 2 and 2 beats 1, each
     * giving 1, with the reverse pair giving -1. Any other pair, including a race against itself,
     * gives 0.
     */
    int raceAdvantage(int from, int to) {
        if (from == 1 && to == 3) {
            return 1;
        }
        if (from == 3 && to == 1) {
            return -1;
        }
        if (from == 3 && to == 4) {
            return 1;
        }
        if (from == 4 && to == 3) {
            return -1;
        }
        if (from == 4 && to == 2) {
            return 1;
        }
        if (from == 2 && to == 4) {
            return -1;
        }
        if (from == 2 && to == 1) {
            return 1;
        }
        if (from == 1 && to == 2) {
            return -1;
        }
        return 0;
    }

    /**
     * Skill damage. The defender's race is checked against the attacker's: a 1 raises the defence
     * used by a third, a -1 lowers it by a third. Skills 24, 25, 47 and 48 compare attack against
     * that defence; all others use spirit. Below a margin of 40 the result is 30 plus a random
     * part below 30.
     */
    int calcDamage(int attack, int defense, int speed, int luck, int spirit, int element, int targetAttack, int targetDefense, int targetSpeed, int targetLuck, int targetSpirit, int targetElement, int skillId, int skillLevel) {
        int direction = raceAdvantage(targetElement, element);
        int power = targetDefense;
        if (direction == 1) {
            power += power / 3;
        } else if (direction == -1) {
            power -= power / 3;
        }
        int range;
        if (skillId != 24 && skillId != 25 && skillId != 47 && skillId != 48) {
            range = spirit - power;
        } else {
            range = attack - power;
        }
        int damage;
        if (range < 40) {
            int minDamage = 30;
            damage = minDamage + GraphicsUtil.nextRandom(GameScreen.random, minDamage);
        } else {
            // Otherwise the damage is the margin plus a random part of up to a third of it. For
            // example, spirit 200 against defence 90 with no race effect gives a margin of 110 and
            // damage from 110 upward.
            damage = range + GraphicsUtil.nextRandom(GameScreen.random, range / 3);
        }
        // The skill's power times its level acts as a percentage applied in tenths. Damage 130
        // with power 5 at level 2 gives a bonus of 10, so 130 + 13 * 10 / 10 = 143.
        int bonusPercent = SpriteLayer.getPower(skillId, this.game) * skillLevel;
        return damage + (damage / 10) * bonusPercent / 10;
    }

    // Returns {damage, 1 when the hit is critical}.
    int[] calcHitRoll(int attack, int defense, int speed, int luck, int spirit, int element, int targetAttack, int targetDefense, int targetSpeed, int targetLuck, int targetSpirit, int targetElement) {
        // Normal-attack roll; only the player and back-side attack paths call it, each passing the
        // attacker's critRate as luck.
        int[] result = new int[2];
        // A faster target can dodge. The chance is the speed difference, capped at 50. On a dodge
        // the damage is 0 half the time and otherwise a small random amount below 15; no critical
        // is possible.
        int chance = targetSpeed - speed;
        if (chance <= 0) {
            int minRate = 3;
        } else {
            if (chance >= 50) {
                chance = 50;
            }
            if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= chance) {
                if (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0) {
                    result[0] = GraphicsUtil.nextRandom(GameScreen.random, 15);
                } else {
                    result[0] = 0;
                }
                return result;
            }
        }
        int direction = raceAdvantage(targetElement, element);
        int power = targetDefense;
        if (direction == 1) {
            power += power / 3;
        } else if (direction == -1) {
            power -= power / 3;
        }
        // Same race adjustment as calcDamage, but attack is always used. A margin under 20 gives
        // 20 plus a random part below 20 and never a critical.
        int range = attack - power;
        if (range < 20) {
            int minDamage = 20;
            result[0] = minDamage + GraphicsUtil.nextRandom(GameScreen.random, minDamage);
            return result;
        }
        int damage = range + GraphicsUtil.nextRandom(GameScreen.random, range / 3);
        // The critical rate is the luck difference clamped to 10..60. A hit doubles the damage and
        // sets result[1]. For example, luck 40 against 10 gives a 30% rate, and a margin of 90
        // rolls at least 90 damage, 180 or more on a critical.
        int critDelta = luck - targetLuck;
        int critRate = critDelta;
        if (critDelta < 10) {
            critRate = 10;
        } else if (critDelta > 60) {
            critRate = 60;
        }
        if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= critRate) {
            damage *= 2;
            result[1] = 1;
        }
        result[0] = damage;
        return result;
    }

    /**
     * Queues a type-7 swap for the given unit. Side -1 looks for a reserve in the front party,
     * side 1 in the back party. The action is always added to the queue, but its target is set
     * only when findReserve returns a unit, and the return value says whether it did. Callers use
     * it after predicting that a hit will bring the unit to 0 HP or below.
     */
    boolean queueReserveSwap(int side, BattleUnit unit) {
        Action action = new Action();
        BattleUnit target;
        if (side == -1) {
            target = this.game.findReserve(this.game.frontParty, this.game.frontSlots, this.game.pendingActions);
            action.type = 7;
            action.side = side;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = unit;
            this.game.pendingActions.addElement(action);
            if (target != null) {
                action.target = target;
                return true;
            }
        } else {
            target = this.game.findReserve(this.game.backParty, this.game.backSlots, this.game.pendingActions);
            action.type = 7;
            action.side = side;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = unit;
            this.game.pendingActions.addElement(action);
            if (target != null) {
                action.target = target;
                return true;
            }
        }
        return false;
    }

    /**
     * Select keys set the canvas screenState to 9; other keys are ignored.
     */
    void onConfirmKey(int key) {
        switch (key) {
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                this.canvas.screenState = 9;
                break;
            default:
                break;
        }
    }

    /**
     * Starts a capture: a 100-tick timer, the success result already decided, and state 34.
     * repaint followed by serviceRepaints draws the new state before the message is queued and the
     * scroll transition starts.
     */
    void startCapture(boolean capture) {
        this.game.captureTimer = 100;
        this.game.captureSucceeds = capture;
        GameScreen.state = 34;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        GameScreen.queueText("开始捕缚", null);
        startFade();
    }

    void openResult() {
        GameScreen.state = 16;
    }

    /**
     * Changes the acting unit into the next kind: kind + 1, level 1 and a new experience target.
     * The old kind's images are released and gc is requested. ownUnit is cleared before the
     * message, which uses both kind names. The current screen is popped first.
     */
    void evolveUnit() {
        GameScreen.popState();
        int kind = this.game.ownUnit.kind;
        int next = kind + 1;
        this.game.ownUnit.kind = next;
        this.game.ownUnit.level = 1;
        this.game.ownUnit.nextExp = this.game.expToLevelUp(this.game.ownUnit, this.game.ownUnit.level);
        this.game.markVisited(next);
        BattleUnit.releaseMonsterImages(kind);
        this.game.ownUnit = null;
        System.gc();
        GameScreen.queueText(new StringBuffer(String.valueOf(BattleUnit.monsterName(kind, this.game))).append(" 已经进化成 ").append(BattleUnit.monsterName(next, this.game)).toString(), null);
    }

    /**
     * Evolution happens once evolveProgress goes above 99, so it takes 100 calls when starting
     * from 0; the counter itself is not reset here.
     */
    void checkEvolve() {
        this.game.evolveProgress++;
        if (this.game.evolveProgress > 99) {
            evolveUnit();
        }
    }

    /**
     * Adds to a per-unit damage total kept in damageRecords as {front-party index, total} pairs. A
     * unit already listed has its total increased; a new unit gets a new pair. Units not in
     * frontParty get index -1 and share one entry.
     */
    void recordDamage(BattleUnit unit, int amount) {
        int size = this.game.damageRecords.size();
        int indexOf = this.game.frontParty.indexOf(unit);
        for (int index = 0; index < size; index++) {
            int[] entry = (int[]) this.game.damageRecords.elementAt(index);
            if (entry[0] == indexOf) {
                entry[1] += amount;
                return;
            }
        }
        int[] entry = new int[2];
        entry[0] = indexOf;
        entry[1] = amount;
        this.game.damageRecords.addElement(entry);
    }

    /**
     * The player's normal attack: ownUnit hits lastActor. The target's passive skill 49 (20%
     * chance) or 50 (70% chance) cuts the hit to 1 damage with no critical; both checks can fire,
     * each logging its own message. The queued type-1 action carries the negative damage. The
     * action is returned so the caller can predict the target's HP.
     */
    Action resolveAttack(int targetHp, int targetAttack, int targetDefense, int targetSpeed, int targetLuck, int targetSpirit, int targetElement) {
        int hp = this.game.ownUnit.hp;
        int attack = this.game.ownUnit.attack;
        int defense = this.game.ownUnit.defense;
        int speed = this.game.ownUnit.speed;
        int spirit = this.game.ownUnit.magic;
        int[] result = calcHitRoll(attack, defense, speed, this.game.ownUnit.critRate, spirit, BattleUnit.monsterRace(this.game.ownUnit.kind, this.game), targetAttack, targetDefense, targetSpeed, targetLuck, targetSpirit, BattleUnit.monsterRace(this.game.lastActor.kind, this.game));
        if (BattleUnit.hasSkill(this.game.lastActor, 49) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 20) {
            result[1] = 0;
            result[0] = 1;
            this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(this.game.lastActor, true))).append("使用 虚实术 无视物理攻击").toString());
        }
        if (BattleUnit.hasSkill(this.game.lastActor, 50) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 70) {
            result[1] = 0;
            result[0] = 1;
            GameScreen.queueText(new StringBuffer(String.valueOf(this.game.describeUnit(this.game.lastActor, true))).append("使用 幻体术 无视物理攻击").toString(), null);
        }
        Action action = new Action();
        action.type = 1;
        action.critical = result[1] != 0;
        action.side = -1;
        action.value = -1 * result[0];
        action.skillId = -1;
        action.skillLevel = -1;
        action.actor = this.game.ownUnit;
        this.game.pendingActions.addElement(action);
        // The attacker's credit is based on the rolled damage, even when a passive skill has
        // reduced the hit to 1.
        recordDamage(this.game.ownUnit, this.game.expForDamage(this.game.ownUnit, result[0], this.game.lastActor));
        return action;
    }

    /**
     * Returns the non-null units of one side, packed together in slot order: back slots when enemy
     * is true, front slots otherwise. Empty slots are left out, so the array can be shorter than
     * the slot arrays.
     */
    BattleUnit[] collectTeam(boolean enemy) {
        BattleUnit[] units;
        if (enemy) {
            Vector vector = new Vector();
            for (int index = 0; index < this.game.backSlots.length; index++) {
                if (this.game.backSlots[index] != null) {
                    vector.addElement(this.game.backSlots[index]);
                }
            }
            int size = vector.size();
            units = new BattleUnit[size];
            for (int index = 0; index < size; index++) {
                units[index] = (BattleUnit) vector.elementAt(index);
            }
            vector.removeAllElements();
        } else {
            Vector vector = new Vector();
            for (int index = 0; index < this.game.frontSlots.length; index++) {
                if (this.game.frontSlots[index] != null) {
                    vector.addElement(this.game.frontSlots[index]);
                }
            }
            int size = vector.size();
            units = new BattleUnit[size];
            for (int index = 0; index < size; index++) {
                units[index] = (BattleUnit) vector.elementAt(index);
            }
            vector.removeAllElements();
        }
        return units;
    }

    /**
     * Plans the back unit's move: lastActor acts and ownUnit is the main target, whose stats come
     * in as parameters. The normal-attack chance is 50 + (attack - magic) / 5, clamped to 20..75,
     * so units stronger in attack than magic attack more often. For example, attack 150 and magic
     * 50 give 70.
     */
    Action planAttack(int targetHp, int targetAttack, int targetDefense, int targetSpeed, int targetLuck, int targetSpirit, int targetElement) {
        int hp = this.game.lastActor.hp;
        int attack = this.game.lastActor.attack;
        int defense = this.game.lastActor.defense;
        int speed = this.game.lastActor.speed;
        int luck = this.game.lastActor.critRate;
        int spirit = this.game.lastActor.magic;
        Action action = new Action();
        int skillDamage = 0;
        int type = 1;
        int chance = 50 + (attack - spirit) / 5;
        if (chance < 20) {
            chance = 20;
        } else if (chance > 75) {
            chance = 75;
        }
        int isNormal;
        if (GraphicsUtil.nextRandom(GameScreen.random, 100) + 1 < chance) {
            isNormal = 1;
        } else {
            isNormal = 0;
        }
        // Units without skills always attack normally.
        if (this.game.lastActor.skillCount <= 0) {
            isNormal = 1;
        }
        int skillIndex = 0;
        if (isNormal == 0) {
            if (this.game.lastActor.skillCount > 0) {
                skillIndex = GraphicsUtil.nextRandom(GameScreen.random, this.game.lastActor.skillCount);
                // Skills 49 to 58 are passive (onSkillKey refuses them too), so drawing one turns
                // the move back into a normal attack.
                if (this.game.lastActor.learnedSkills[skillIndex][0] >= 49 && this.game.lastActor.learnedSkills[skillIndex][0] <= 58) {
                    isNormal = 1;
                }
            } else {
                isNormal = 1;
            }
        }
        if (isNormal != 0) {
            // A normal attack uses the same dodge, critical and passive-skill rules as the
            // player's attack, with the two roles swapped.
            int[] result = calcHitRoll(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(this.game.lastActor.kind, this.game), targetAttack, targetDefense, targetSpeed, targetLuck, targetSpirit, BattleUnit.monsterRace(this.game.ownUnit.kind, this.game));
            if (BattleUnit.hasSkill(this.game.ownUnit, 49) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 20) {
                result[1] = 0;
                result[0] = 1;
                this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(this.game.ownUnit, true))).append("使用 虚实术 无视物理攻击").toString());
            }
            if (BattleUnit.hasSkill(this.game.ownUnit, 50) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 70) {
                result[1] = 0;
                result[0] = 1;
                GameScreen.queueText(new StringBuffer(String.valueOf(this.game.describeUnit(this.game.ownUnit, true))).append("使用 幻体术 无视物理攻击").toString(), null);
            }
            int damage = result[0];
            action.critical = result[1] != 0;
            action.type = 1;
            action.side = 1;
            action.value = -1 * damage;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = this.game.lastActor;
            this.game.pendingActions.addElement(action);
        } else {
            // getType gives the skill's category and getTarget its target scope. Category 0 deals
            // damage, category 1 heals, and the listed status categories may add an ailment; any
            // other pairing queues nothing and returns the blank action.
            int skillId = this.game.lastActor.learnedSkills[skillIndex][0];
            int skillKind = SpriteLayer.getTarget(skillId, this.game);
            int skillCategory = SpriteLayer.getType(skillId, this.game);
            switch (skillCategory) {
                case 0:
                    switch (skillKind) {
                        case 0:
                            {
                                // A single-target damage skill hits ownUnit with the passed-in
                                // stats. Here action.value keeps the positive damage while
                                // values[0] and the effect carry it negated.
                                int damage = calcDamage(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(this.game.lastActor.kind, this.game), targetAttack, targetDefense, targetSpeed, targetLuck, targetSpirit, targetElement, this.game.lastActor.learnedSkills[skillIndex][0], this.game.lastActor.learnedSkills[skillIndex][1]);
                                this.game.skillTargets = new BattleUnit[1];
                                this.game.skillTargets[0] = this.game.ownUnit;
                                action.type = 6;
                                action.side = 1;
                                action.value = damage;
                                int[] values = new int[1];
                                values[0] = -1 * damage;
                                action.values = values;
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect effect = new StatusEffect();
                                effect.hpChange = -1 * damage;
                                effect.percent = -1 * damage;
                                effect.type = skillCategory;
                                effects[0] = effect;
                                action.effects = effects;
                                action.skillId = this.game.lastActor.learnedSkills[skillIndex][0];
                                action.skillLevel = this.game.lastActor.learnedSkills[skillIndex][1];
                                action.actor = this.game.lastActor;
                                this.game.pendingActions.addElement(action);
                                return action;
                            }
                        case 1:
                            {
                                // A damage skill on the whole front side works out the damage for
                                // each unit from that unit's own stats and race, not from the
                                // parameters.
                                this.game.skillTargets = collectTeam(false);
                                int[] values = new int[this.game.skillTargets.length];
                                StatusEffect[] effects = new StatusEffect[this.game.skillTargets.length];
                                for (int k = 0; k < this.game.skillTargets.length; k++) {
                                    int damage = calcDamage(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(this.game.lastActor.kind, this.game), this.game.skillTargets[k].attack, this.game.skillTargets[k].defense, this.game.skillTargets[k].speed, this.game.skillTargets[k].critRate, this.game.skillTargets[k].magic, BattleUnit.monsterRace(this.game.skillTargets[k].kind, this.game), this.game.lastActor.learnedSkills[skillIndex][0], this.game.lastActor.learnedSkills[skillIndex][1]);
                                    values[k] = -1 * damage;
                                    StatusEffect effect = new StatusEffect();
                                    effect.type = skillCategory;
                                    effect.hpChange = -1 * damage;
                                    effect.percent = -1 * damage;
                                    effects[k] = effect;
                                }
                                action.type = 6;
                                action.side = 1;
                                action.values = values;
                                action.effects = effects;
                                action.skillId = this.game.lastActor.learnedSkills[skillIndex][0];
                                action.skillLevel = this.game.lastActor.learnedSkills[skillIndex][1];
                                action.actor = this.game.lastActor;
                                this.game.pendingActions.addElement(action);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (skillKind) {
                        case 2:
                            {
                                this.game.skillTargets = new BattleUnit[1];
                                // A single-target heal picks the back unit with the lowest HP and
                                // restores maxHp / 10 * percent / 10 * level. For example, maxHp
                                // 500, percent 4, level 3 gives 50 * 4 / 10 * 3 = 60.
                                this.game.skillTargets[0] = pickFirstReady(this.game.backSlots);
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect effect = new StatusEffect();
                                effect.percent = (this.game.skillTargets[0].maxHp / 10) * SpriteLayer.getPercent(this.game.lastActor.learnedSkills[skillIndex][0], this.game) / 10 * this.game.lastActor.learnedSkills[skillIndex][1];
                                effect.hpChange = effect.percent;
                                effect.type = skillCategory;
                                effects[0] = effect;
                                int[] values = new int[1];
                                values[0] = effect.percent;
                                action.values = values;
                                action.effects = effects;
                                action.type = 6;
                                action.side = 1;
                                action.skillId = this.game.lastActor.learnedSkills[skillIndex][0];
                                action.skillLevel = this.game.lastActor.learnedSkills[skillIndex][1];
                                action.actor = this.game.lastActor;
                                this.game.pendingActions.addElement(action);
                                break;
                            }
                        case 3:
                            {
                                this.game.skillTargets = collectTeam(true);
                                int[] values = new int[this.game.skillTargets.length];
                                StatusEffect[] effects = new StatusEffect[this.game.skillTargets.length];
                                for (int k = 0; k < this.game.skillTargets.length; k++) {
                                    // A heal on the whole back side sets every values entry to
                                    // skillDamage, which is still 0 here. Each effect's percent is
                                    // set to 100 after hpChange has already copied the computed
                                    // heal.
                                    values[k] = skillDamage;
                                    StatusEffect effect = new StatusEffect();
                                    effect.type = skillCategory;
                                    effect.percent = (this.game.skillTargets[k].maxHp / 10) * SpriteLayer.getPercent(this.game.lastActor.learnedSkills[skillIndex][0], this.game) / 10 * this.game.lastActor.learnedSkills[skillIndex][1];
                                    effect.hpChange = effect.percent;
                                    effects[k] = effect;
                                    effects[k].percent = 100;
                                }
                                action.type = 6;
                                action.side = 1;
                                action.values = values;
                                action.effects = effects;
                                action.skillId = this.game.lastActor.learnedSkills[skillIndex][0];
                                action.skillLevel = this.game.lastActor.learnedSkills[skillIndex][1];
                                action.actor = this.game.lastActor;
                                this.game.pendingActions.addElement(action);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    switch (skillKind) {
                        case 0:
                            {
                                this.game.skillTargets = new BattleUnit[1];
                                this.game.skillTargets[0] = this.game.ownUnit;
                                action.type = 6;
                                action.side = 1;
                                // A status skill deals damage only when its power is above 0.
                                // Whether the ailment lands depends on its chance roll and on
                                // isAfflictable for the target; the duration comes from
                                // getDuration.
                                if (SpriteLayer.getPower(this.game.lastActor.learnedSkills[skillIndex][0], this.game) > 0) {
                                    skillDamage = calcDamage(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(this.game.lastActor.kind, this.game), targetAttack, targetDefense, targetSpeed, targetLuck, targetSpirit, targetElement, this.game.lastActor.learnedSkills[skillIndex][0], this.game.lastActor.learnedSkills[skillIndex][1]);
                                }
                                action.value = -1 * skillDamage;
                                int[] values = new int[1];
                                values[0] = -1 * skillDamage;
                                action.values = values;
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect effect = new StatusEffect();
                                effect.hpChange = action.value;
                                effect.percent = SpriteLayer.getPercent(this.game.lastActor.learnedSkills[skillIndex][0], this.game);
                                effect.type = skillCategory;
                                effect.turns = SpriteLayer.getDuration(this.game.lastActor.learnedSkills[skillIndex][0], this.game);
                                int effectChance = SpriteLayer.getChance(this.game.lastActor.learnedSkills[skillIndex][0], this.game);
                                if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= effectChance) {
                                    effect.takesEffect = true;
                                } else {
                                    effect.takesEffect = false;
                                }
                                if (effect.takesEffect && !BattleUnit.isAfflictable(this.game.skillTargets[0], skillCategory)) {
                                    effect.takesEffect = false;
                                }
                                effects[0] = effect;
                                action.effects = effects;
                                action.skillId = this.game.lastActor.learnedSkills[skillIndex][0];
                                action.skillLevel = this.game.lastActor.learnedSkills[skillIndex][1];
                                action.actor = this.game.lastActor;
                                this.game.pendingActions.addElement(action);
                                return action;
                            }
                        case 1:
                            {
                                this.game.skillTargets = collectTeam(false);
                                int[] values = new int[this.game.skillTargets.length];
                                StatusEffect[] effects = new StatusEffect[this.game.skillTargets.length];
                                for (int k = 0; k < this.game.skillTargets.length; k++) {
                                    if (SpriteLayer.getPower(this.game.lastActor.learnedSkills[skillIndex][0], this.game) > 0) {
                                        // skillDamage is declared outside the loop, so when power
                                        // is above 0 each target overwrites it with its own value.
                                        skillDamage = calcDamage(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(this.game.lastActor.kind, this.game), this.game.skillTargets[k].attack, this.game.skillTargets[k].defense, this.game.skillTargets[k].speed, this.game.skillTargets[k].critRate, this.game.skillTargets[k].magic, BattleUnit.monsterRace(this.game.skillTargets[k].kind, this.game), this.game.lastActor.learnedSkills[skillIndex][0], this.game.lastActor.learnedSkills[skillIndex][1]);
                                    }
                                    values[k] = -1 * skillDamage;
                                    StatusEffect effect = new StatusEffect();
                                    effect.hpChange = -1 * skillDamage;
                                    effect.percent = SpriteLayer.getPercent(this.game.lastActor.learnedSkills[skillIndex][0], this.game);
                                    effect.type = skillCategory;
                                    effect.turns = SpriteLayer.getDuration(this.game.lastActor.learnedSkills[skillIndex][0], this.game);
                                    int effectChance = SpriteLayer.getChance(this.game.lastActor.learnedSkills[skillIndex][0], this.game);
                                    if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= effectChance) {
                                        effect.takesEffect = true;
                                    } else {
                                        effect.takesEffect = false;
                                    }
                                    if (effect.takesEffect && !BattleUnit.isAfflictable(this.game.skillTargets[k], skillCategory)) {
                                        effect.takesEffect = false;
                                    }
                                    effects[k] = effect;
                                }
                                action.type = 6;
                                action.side = 1;
                                action.values = values;
                                action.effects = effects;
                                action.skillId = this.game.lastActor.learnedSkills[skillIndex][0];
                                action.skillLevel = this.game.lastActor.learnedSkills[skillIndex][1];
                                action.actor = this.game.lastActor;
                                this.game.pendingActions.addElement(action);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return action;
    }

    /**
     * Queues the player's normal attack on lastActor and predicts the result: the target's HP plus
     * the negative value. If that is 0 or less, a back-side swap is queued right after, so the
     * replacement comes in once the target is removed.
     */
    void resolveCounter() {
        int hp = this.game.ownUnit.hp;
        int attack = this.game.ownUnit.attack;
        int defense = this.game.ownUnit.defense;
        int speed = this.game.ownUnit.speed;
        int spirit = this.game.ownUnit.magic;
        int luck = this.game.ownUnit.critRate;
        int hp1 = this.game.lastActor.hp;
        int attack1 = this.game.lastActor.attack;
        int defense1 = this.game.lastActor.defense;
        int luck1 = this.game.lastActor.critRate;
        int next = hp1 + resolveAttack(hp1, attack1, defense1, this.game.lastActor.speed, luck1, this.game.lastActor.magic, BattleUnit.monsterRace(this.game.lastActor.kind, this.game)).value;
        if (next <= 0 && queueReserveSwap(1, this.game.lastActor)) {
        }
    }

    /**
     * Marks every alive unit as having acted; tryEscape uses it so that no front unit is left to
     * command.
     */
    void markAllActed(BattleUnit[] units) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].alive) {
                units[index].acted = true;
            }
        }
    }

    /**
     * Makes every alive unit free to act again at the change of turn. Units that are not alive
     * keep their acted flag.
     */
    void clearActed(BattleUnit[] units) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].alive) {
                units[index].acted = false;
            }
        }
    }

    /**
     * A fixed fight cannot be escaped. A failed escape is treated the same way: the whole front
     * side counts as having acted, and checkBattleEnd passes the turn. Otherwise the roll succeeds
     * when it is at most 50.
     */
    void tryEscape() {
        if (this.game.fixedFight) {
            this.game.addLine("固定战斗中不能逃脱！");
            setMode(2);
            markAllActed(this.game.frontSlots);
            checkBattleEnd();
            return;
        }
        if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= 50) {
            this.game.escapeBattle();
            this.game.addLine("逃跑成功");
        } else {
            this.game.addLine("逃跑失败!");
            setMode(2);
            markAllActed(this.game.frontSlots);
            checkBattleEnd();
        }
    }

    /**
     * Keys on the front-party list (the screen openSwap opens). The cursor wraps over the party
     * size, and select opens the options for the highlighted member. Nothing happens when the
     * party is empty.
     */
    void onTurnMenuKey(int key) {
        int size = this.game.frontParty.size();
        if (size <= 0) {
            return;
        }
        switch (key) {
            case KeyCodes.KEY_BACK:
                GameScreen.popState();
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                openStatusMenu();
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                this.game.cursorY++;
                if (this.game.cursorY >= size) {
                    this.game.cursorY = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                this.game.cursorY--;
                if (this.game.cursorY < 0) {
                    this.game.cursorY = size - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys on the member options. loadPercent is the cursor and wraps over the options array. Back
     * also clears the array, so nothing that reads it may run after this state has been left.
     */
    void onUnitListKey(int key) {
        switch (key) {
            case KeyCodes.KEY_BACK:
                GameScreen.popState();
                this.game.equipment = null;
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                onTurnConfirm();
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                GameScreen.loadPercent++;
                if (GameScreen.loadPercent >= this.game.equipment.length) {
                    GameScreen.loadPercent = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                GameScreen.loadPercent--;
                if (GameScreen.loadPercent < 0) {
                    GameScreen.loadPercent = this.game.equipment.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Has no body; applySkill calls it once per target with the caster's skill points.
     */
    void onUnitEvent(BattleUnit unit, int i, int i1) {
    }

    /**
     * Applies a skill cast by a front unit (side -1). The action is queued before its arrays are
     * filled; values is filled through the same array object, and effects is attached after the
     * loop. updateState plays the action only on a later call, once all these fields are set. Each
     * target's result is also credited to the caster through recordDamage.
     */
    void applySkill(int skillId, int skillLevel, BattleUnit caster, BattleUnit[] targets) {
        int hp = caster.hp;
        int attack = caster.attack;
        int defense = caster.defense;
        int speed = caster.speed;
        int spirit = caster.magic;
        int luck = caster.critRate;
        int[] values = new int[targets.length];
        StatusEffect[] effects = new StatusEffect[targets.length];
        Action action = new Action();
        action.type = 6;
        action.side = -1;
        action.values = values;
        action.skillId = skillId;
        action.skillLevel = skillLevel;
        action.actor = caster;
        this.game.pendingActions.addElement(action);
        for (int index = 0; index < targets.length; index++) {
            BattleUnit target = targets[index];
            int targetHp = target.hp;
            int targetAttack = target.attack;
            int targetDefense = target.defense;
            int targetSpeed = target.speed;
            int targetSpirit = target.magic;
            int targetLuck = target.critRate;
            onUnitEvent(caster, this.game.skillPoints(caster, skillId), 1);
            int damage = 0;
            int kindOfSkill = SpriteLayer.getType(skillId, this.game);
            StatusEffect effect = new StatusEffect();
            switch (kindOfSkill) {
                case 0:
                    // Category 0 damage: values gets the positive damage while the effect carries
                    // it negated. A predicted knockout queues a back-side swap for the target.
                    damage = calcDamage(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(caster.kind, this.game), targetAttack, targetDefense, targetSpeed, targetLuck, targetSpirit, BattleUnit.monsterRace(target.kind, this.game), skillId, skillLevel);
                    effect.type = kindOfSkill;
                    effect.hpChange = -1 * damage;
                    effect.percent = -1 * damage;
                    if (targetHp + effect.percent <= 0 && queueReserveSwap(1, target)) {
                    }
                    break;
                case 1:
                    // Category 1 heals maxHp / 10 * power / 10 * level. For example, maxHp 500,
                    // power 4, level 3 gives 50 * 4 / 10 * 3 = 60.
                    damage = target.maxHp / 10 * SpriteLayer.getPower(skillId, this.game) / 10 * skillLevel;
                    effect.type = kindOfSkill;
                    effect.percent = damage;
                    effect.hpChange = damage;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    {
                        effect.type = kindOfSkill;
                        effect.turns = SpriteLayer.getDuration(skillId, this.game);
                        effect.percent = SpriteLayer.getPercent(skillId, this.game);
                        int chance = SpriteLayer.getChance(skillId, this.game);
                        if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= chance) {
                            effect.takesEffect = true;
                        } else {
                            effect.takesEffect = false;
                        }
                        if (effect.takesEffect && !BattleUnit.isAfflictable(target, kindOfSkill)) {
                            effect.takesEffect = false;
                        }
                        // Status skills deal damage only when the ailment lands and the skill has
                        // power. The damage is stored negative in both hpChange and values, and a
                        // predicted knockout queues a back-side swap.
                        if (effect.takesEffect && SpriteLayer.getPower(skillId, this.game) > 0) {
                            damage = calcDamage(attack, defense, speed, luck, spirit, BattleUnit.monsterRace(caster.kind, this.game), targetAttack, targetDefense, targetSpeed, targetLuck, targetSpirit, BattleUnit.monsterRace(target.kind, this.game), skillId, skillLevel) * -1;
                            effect.hpChange = damage;
                            if (targetHp + damage <= 0 && queueReserveSwap(1, target)) {
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            recordDamage(caster, this.game.expForDamage(caster, damage, target));
            values[index] = damage;
            effects[index] = effect;
        }
        action.effects = effects;
        action.values = values;
    }

    /**
     * Takes the amount off the unit's mp, not off its hp, stopping at 0.
     */
    void spendHp(BattleUnit unit, int amount) {
        unit.mp -= amount;
        if (unit.mp < 0) {
            unit.mp = 0;
        }
    }

    /**
     * Casts the highlighted skill on lastActor, the unit just picked on the target screen. If MP
     * covers the cost, the cast is queued, its cost paid, both the target screen and the skill
     * list closed, and queue mode started. Otherwise only the target screen is closed and a
     * not-enough-MP message is queued.
     */
    void useSkill() {
        int skillId = this.game.ownUnit.learnedSkills[this.game.cursorY][0];
        int skillLevel = this.game.ownUnit.learnedSkills[this.game.cursorY][1];
        int cost = SpriteLayer.getCost(skillId, this.game);
        if (cost <= this.game.ownUnit.mp) {
            this.game.skillTargets = new BattleUnit[1];
            this.game.skillTargets[0] = this.game.lastActor;
            applySkill(skillId, skillLevel, this.game.ownUnit, this.game.skillTargets);
            spendHp(this.game.ownUnit, cost);
            GameScreen.popState();
            GameScreen.popState();
            setMode(2);
        } else {
            GameScreen.popState();
            GameScreen.queueText("战士内力不够!", null);
        }
    }

    /**
     * Casts the highlighted skill on a whole side (back when enemy is true). No target screen was
     * pushed for this path, so a single pop closes the skill list.
     */
    void useItemOnTeam(boolean enemy) {
        int cost = SpriteLayer.getCost(this.game.ownUnit.learnedSkills[this.game.cursorY][0], this.game);
        if (cost <= this.game.ownUnit.mp) {
            this.game.skillTargets = collectTeam(enemy);
            applySkill(this.game.ownUnit.learnedSkills[this.game.cursorY][0], this.game.ownUnit.learnedSkills[this.game.cursorY][1], this.game.ownUnit, this.game.skillTargets);
            spendHp(this.game.ownUnit, cost);
            GameScreen.popState();
            setMode(2);
        } else {
            GameScreen.popState();
            GameScreen.queueText("战士内力不够!", null);
        }
    }

    /**
     * Runs the highlighted member option. A swap closes both the options and the party list,
     * starts queue mode and queues the swap; status opens the member's detail; cancel closes only
     * the options.
     */
    void onTurnConfirm() {
        String text = this.game.equipment[GameScreen.loadPercent];
        if (text.equals("更换出战")) {
            GameScreen.popState();
            GameScreen.popState();
            setMode(2);
            this.game.equipment = null;
            queueSwap();
        } else if (text.equals("状态属性")) {
            BattleUnit unit = (BattleUnit) this.game.frontParty.elementAt(this.game.cursorY);
            this.game.openHeroDetail(unit);
        } else if (text.equals("取消")) {
            GameScreen.popState();
            this.game.equipment = null;
        }
    }

    /**
     * Queues the player's swap of ownUnit for the highlighted front-party member. frontReplacement
     * is set now and updated again when the queued action is played.
     */
    void queueSwap() {
        Action action = new Action();
        action.type = 7;
        action.side = -1;
        action.skillId = -1;
        action.skillLevel = -1;
        this.game.frontReplacement = (BattleUnit) this.game.frontParty.elementAt(this.game.cursorY);
        action.actor = this.game.ownUnit;
        action.target = this.game.frontReplacement;
        this.game.pendingActions.addElement(action);
    }

    /**
     * Keys on the skill list. Up and down change the skill and clear textLines so its description
     * is rebuilt. Left and right page through textLines, which must already be built.
     */
    void onSkillKey(int key) {
        int size = this.game.skillCount(this.game.ownUnit);
        if (size <= 0) {
            return;
        }
        switch (key) {
            case KeyCodes.KEY_BACK:
                GameScreen.popState();
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                if (this.game.ownUnit.learnedSkills[this.game.cursorY][0] >= 49 && this.game.ownUnit.learnedSkills[this.game.cursorY][0] <= 58) {
                    GameScreen.queueText(new StringBuffer(String.valueOf(SpriteLayer.getTitle(this.game.ownUnit.learnedSkills[this.game.cursorY][0], this.game))).append("是被动技能，无法直接使用！").toString(), null);
                    return;
                }
                // The skill's target scope decides the next step: 0 picks one enemy and 2 picks
                // one of the player's own units, both on the target screen; 1 hits all enemies and
                // 3 all of the player's own units at once.
                switch (SpriteLayer.getTarget(this.game.ownUnit.learnedSkills[this.game.cursorY][0], this.game)) {
                    case 0:
                        startTargetSelect(1, true);
                        break;
                    case 1:
                        useItemOnTeam(true);
                        break;
                    case 2:
                        startTargetSelect(1, false);
                        break;
                    case 3:
                        useItemOnTeam(false);
                        break;
                    default:
                        break;
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                MainMenuScreen.textScrollIndex++;
                if (MainMenuScreen.textScrollIndex >= MainMenuScreen.textLines.length) {
                    MainMenuScreen.textScrollIndex = 0;
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                MainMenuScreen.textScrollIndex--;
                if (MainMenuScreen.textScrollIndex < 0) {
                    MainMenuScreen.textScrollIndex = MainMenuScreen.textLines.length - 1;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                this.game.cursorY++;
                MainMenuScreen.textLines = null;
                if (this.game.cursorY >= size) {
                    this.game.cursorY = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                this.game.cursorY--;
                MainMenuScreen.textLines = null;
                if (this.game.cursorY < 0) {
                    this.game.cursorY = size - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plans one back-side move. The unit to be hit is the weakest front unit half the time,
     * otherwise a random filled front slot (the draw repeats until it finds one). The actor is the
     * first back unit still free to act. After planning, each affected unit's HP is predicted and
     * a front-side swap is queued for any that would drop to 0 or below.
     */
    void autoTurn() {
        BattleUnit attacker = null;
        if (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0) {
            attacker = pickFirstReady(this.game.frontSlots);
        } else {
            for (; attacker == null; attacker = this.game.frontSlots[GraphicsUtil.nextRandom(GameScreen.random, this.game.frontSlots.length)]) {
            }
        }
        this.game.ownUnit = attacker;
        this.game.lastActor = pickFirstTarget(this.game.backSlots);
        Action action = planAttack(this.game.ownUnit.hp, this.game.ownUnit.attack, this.game.ownUnit.defense, GameScreen.instance.ownUnit.speed, this.game.ownUnit.critRate, this.game.ownUnit.magic, BattleUnit.monsterRace(this.game.ownUnit.kind, this.game));
        int count = 1;
        // A single-target normal attack has no values array, so it is checked once against
        // ownUnit. Skill actions carry one value per entry in skillTargets and are checked entry
        // by entry.
        if (action.values != null && action.values.length > 0) {
            count = action.values.length;
        }
        for (int index = 0; index < count; index++) {
            if (action.values == null) {
                int newHp = this.game.ownUnit.hp + action.value;
                action = null;
                if (newHp <= 0 && queueReserveSwap(-1, this.game.ownUnit)) {
                }
            } else if (this.game.skillTargets[index].hp + action.values[index] <= 0 && queueReserveSwap(-1, this.game.skillTargets[index])) {
            }
        }
    }

    /**
     * Returns the unit with less HP; on a tie it returns the first argument.
     */
    BattleUnit weaker(BattleUnit a, BattleUnit b) {
        return a.hp <= b.hp ? a : b;
    }

    /**
     * Despite the name, returns the non-null unit with the lowest HP, the earliest slot on ties,
     * without looking at alive, acted or ailments. It returns null when every slot is empty.
     */
    BattleUnit pickFirstReady(BattleUnit[] units) {
        BattleUnit result = null;
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null) {
                if (result == null) {
                    result = units[index];
                } else {
                    result = weaker(result, units[index]);
                }
            }
        }
        return result;
    }

    /**
     * Decides what happens after the queue empties. true means the turn moved on or an enemy move
     * was queued; false means the front side should get a command phase. Status effects count down
     * only at the change of turn, and only on the side whose turn is ending.
     */
    boolean checkBattleEnd() {
        if (this.game.playerTurn) {
            // When no front unit can act, the turn passes to the back side: acted flags are
            // cleared on both sides, and each front unit's buff and ailment lose one turn.
            if (noneCanAct(this.game.frontSlots)) {
                this.game.playerTurn = false;
                clearActed(this.game.frontSlots);
                clearActed(this.game.backSlots);
                for (int index = 0; index < this.game.frontSlots.length; index++) {
                    if (this.game.frontSlots[index] != null) {
                        if (this.game.frontSlots[index].buffEffect != null) {
                            // A buff that runs out is removed and the unit's stats are
                            // recalculated, so its bonus stops at once.
                            this.game.frontSlots[index].buffEffect.turns--;
                            if (this.game.frontSlots[index].buffEffect.turns <= 0) {
                                this.game.frontSlots[index].buffEffect = null;
                                BattleUnit.recalcStats(this.game.frontSlots[index]);
                            }
                        }
                        if (this.game.frontSlots[index].ailment != null) {
                            // The ailment is counted down before it is applied, so applyEffect
                            // sees the remaining turns. For example, 2 turns become 1, the effect
                            // is applied and it stays; next time it reaches 0, is applied once
                            // more and is removed.
                            this.game.frontSlots[index].ailment.turns--;
                            applyEffect(this.game.frontSlots[index], this.game.frontSlots[index].ailment);
                            if (this.game.frontSlots[index].ailment.turns <= 0) {
                                this.game.frontSlots[index].ailment = null;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // On the back side's turn, once no back unit can act, its effects count down the same way.
        // Control goes back to the player only if some front unit can act; otherwise it stays with
        // the back side.
        if (noneCanAct(this.game.backSlots)) {
            clearActed(this.game.frontSlots);
            clearActed(this.game.backSlots);
            for (int index = 0; index < this.game.backSlots.length; index++) {
                if (this.game.backSlots[index] != null) {
                    if (this.game.backSlots[index].buffEffect != null) {
                        this.game.backSlots[index].buffEffect.turns--;
                        if (this.game.backSlots[index].buffEffect.turns <= 0) {
                            this.game.backSlots[index].buffEffect = null;
                            BattleUnit.recalcStats(this.game.backSlots[index]);
                        }
                    }
                    if (this.game.backSlots[index].ailment != null) {
                        this.game.backSlots[index].ailment.turns--;
                        applyEffect(this.game.backSlots[index], this.game.backSlots[index].ailment);
                        if (this.game.backSlots[index].ailment.turns <= 0) {
                            this.game.backSlots[index].ailment = null;
                        }
                    }
                }
            }
            if (!noneCanAct(this.game.frontSlots)) {
                this.game.playerTurn = true;
                return false;
            }
            this.game.playerTurn = false;
            return true;
        }
        // While some back unit can still act, another back-side move is planned and queued, and
        // mode 2 keeps playing the queue.
        autoTurn();
        return true;
    }

    /**
     * Applies one turn of an ailment. Types 2 and 4 only log a message while more than 1 turn
     * remains. Types 3 and 5 take maxHp / 10 * percent / 10 but never bring HP below 1 (maxHp 230
     * with percent 8 loses 18). Type 6 heals by the same formula, capped at maxHp.
     */
    void applyEffect(BattleUnit unit, StatusEffect effect) {
        switch (effect.type) {
            case 2:
                if (effect.turns > 1) {
                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(unit, true))).append("继续睡眠中").toString());
                    break;
                }
                break;
            case 3:
                {
                    int damage = unit.maxHp / 10 * effect.percent / 10;
                    unit.hp -= damage;
                    if (unit.hp <= 0) {
                        unit.hp = 1;
                    }
                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(unit, true))).append("中毒中，受到伤害").append(damage).toString());
                    break;
                }
            case 4:
                if (effect.turns > 1) {
                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(unit, true))).append("继续冰冻中").toString());
                    break;
                }
                break;
            case 5:
                {
                    int damage = unit.maxHp / 10 * effect.percent / 10;
                    unit.hp -= damage;
                    if (unit.hp <= 0) {
                        unit.hp = 1;
                    }
                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(unit, true))).append("燃烧中，受到伤害").append(damage).toString());
                    break;
                }
            case 6:
                {
                    int heal = unit.maxHp / 10 * effect.percent / 10;
                    unit.hp += heal;
                    if (unit.hp > unit.maxHp) {
                        unit.hp = unit.maxHp;
                    }
                    this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(unit, true))).append("恢复体力").append(heal).toString());
                    break;
                }
            default:
                break;
        }
    }

    /**
     * A null array counts as idle. Units at actionState 0 or 8 count as idle, so a unit that is
     * being removed does not block the queue.
     */
    boolean allIdle(BattleUnit[] units) {
        if (units == null) {
            return true;
        }
        boolean result = true;
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].actionState != 0 && units[index].actionState != 8) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first back unit findReadyIndex finds, or else the first non-null slot. The array
     * needs at least one unit, because index -1 would be read otherwise.
     */
    BattleUnit pickFirstTarget(BattleUnit[] units) {
        int index = 0;
        int readyIndex = findReadyIndex(units);
        if (readyIndex == -1) {
            for (int slot = 0; slot < units.length; slot++) {
                if (units[slot] != null) {
                    readyIndex = slot;
                    break;
                }
            }
        }
        return units[readyIndex];
    }

    /**
     * Returns -1 when noneCanAct finds nobody. Otherwise it returns the first non-null slot that
     * has not acted and can act; this loop does not check alive.
     */
    int findReadyIndex(BattleUnit[] units) {
        int result = -1;
        if (noneCanAct(units)) {
            return -1;
        }
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].acted && canAct(units[index])) {
                result = index;
                break;
            }
        }
        return result;
    }

    /**
     * Clears units at actionState 8 from their slots and releases their images. A pending
     * replacement takes over the same slot and plays its swap-in. Without one, the unit is reset
     * and the outcome is set if its side has nobody alive.
     */
    void replaceDeadUnits() {
        if (this.game.ownUnit != null && this.game.ownUnit.actionState == 8) {
            int deadIndex = this.game.indexOfSprite(this.game.ownUnit, true);
            BattleUnit.releaseMonsterImages(this.game.ownUnit.kind);
            this.game.frontSlots[deadIndex] = null;
            int replaced = 0;
            if (this.game.frontReplacement != null) {
                this.game.ownUnit = this.game.frontReplacement;
                this.game.frontReplacement = null;
                replaced = 1;
            }
            if (replaced != 0) {
                this.game.frontSlots[deadIndex] = this.game.ownUnit;
                // The newcomer starts with an offset of its frame width + 30. render adds this to
                // the front line's y, and mode 0 reduces it back to 0.
                this.game.frontOffsets[deadIndex] = Animation.getFrameSize(BattleUnit.monsterRef(this.game.ownUnit.kind, this.game), this.game.ownUnit.animAction, this.game.ownUnit.animFrame)[0] + 30;
                BattleUnit.startSwapIn(this.game.ownUnit, -1);
                this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(this.game.ownUnit, true))).append(" 加入战斗").toString());
            } else {
                BattleUnit.resetAction(this.game.ownUnit);
                if (!this.game.hasAlive(true)) {
                    this.game.battleOutcome = -1;
                }
            }
        }
        if (this.game.lastActor != null && this.game.lastActor.actionState == 8) {
            int deadIndex = this.game.indexOfSprite(this.game.lastActor, false);
            BattleUnit.releaseMonsterImages(this.game.lastActor.kind);
            this.game.backSlots[deadIndex] = null;
            int replaced = 0;
            if (this.game.backReplacement != null) {
                this.game.lastActor = this.game.backReplacement;
                this.game.backReplacement = null;
                replaced = 1;
            }
            if (replaced != 0) {
                this.game.backSlots[deadIndex] = this.game.lastActor;
                this.game.backSwapOffsets[deadIndex] = Animation.getFrameSize(BattleUnit.monsterRef(this.game.lastActor.kind, this.game), this.game.lastActor.animAction, this.game.lastActor.animFrame)[0] + 30;
                BattleUnit.startSwapIn(this.game.lastActor, 1);
                this.game.addLine(new StringBuffer(String.valueOf(this.game.describeUnit(this.game.lastActor, true))).append(" 加入战斗").toString());
            } else {
                BattleUnit.resetAction(this.game.lastActor);
                if (!this.game.hasAlive(false)) {
                    this.game.battleOutcome = 1;
                }
            }
        }
    }

    /**
     * Draws the front-party list used for swapping, inside an 80-pixel box centred on the canvas.
     * Members allowed to swap in are drawn white and the rest grey; an empty party shows a single
     * placeholder.
     */
    void drawUnitList(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(255, 255, 255);
        int size = this.game.frontParty.size();
        int boxHeight = 80;
        int boxWidth = this.canvas.getWidth() - 20;
        int boxX = (this.canvas.getWidth() - boxWidth) / 2;
        int boxY = (this.canvas.getHeight() - boxHeight) / 2;
        GameScreen.drawFramedPanel(graphics, boxX, boxY, boxWidth, boxHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, GameScreen.panelImage, false);
        if (size > 0) {
            int lineHeight = GameCanvas.font.getHeight();
            // The rows that fit are (80 - line height) / line height, e.g. 4 with a 16-pixel font.
            int visibleRows = (boxHeight - lineHeight) / lineHeight;
            int visibleCount = size;
            if (visibleCount > visibleRows) {
                int shown = visibleRows;
            } else {
                int shown = visibleCount;
            }
            int firstRow;
            int lastRow;
            // The list scrolls only once the cursor passes the visible rows, and then keeps it on
            // the last visible row. For example, with 4 rows, 7 members and cursor 5, firstRow = 5
            // - 3 = 2 and lastRow = 6.
            if (this.game.cursorY < visibleRows) {
                firstRow = 0;
                if (firstRow + visibleRows < visibleCount) {
                    lastRow = firstRow + visibleRows;
                } else {
                    lastRow = visibleCount;
                }
            } else {
                firstRow = this.game.cursorY - (visibleRows - 1);
                if (firstRow + visibleRows < visibleCount) {
                    lastRow = firstRow + visibleRows;
                } else {
                    lastRow = visibleCount;
                }
            }
            int textY = boxY + 7;
            for (int row = firstRow; row < lastRow; row++) {
                BattleUnit unit = (BattleUnit) this.game.frontParty.elementAt(row);
                if (this.game.cursorY == row) {
                    GameScreen.paintSelector(graphics, boxX, textY + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0, GameScreen.frameCounter);
                }
                String label = String.valueOf(new StringBuffer(String.valueOf(this.game.describeUnit(unit, true))).append(" LV:").append(unit.level));
                if (this.game.canSwapIn(unit)) {
                    graphics.setColor(255, 255, 255);
                    GraphicsUtil.drawShadowString(graphics, label, boxX + 18, textY, 16777215, 5066319, 0);
                } else {
                    graphics.setColor(200, 200, 200);
                    GraphicsUtil.drawShadowString(graphics, label, boxX + 18, textY, 13158600, 5066319, 0);
                }
                textY += lineHeight;
            }
            // Bobbing arrows above and below the box show that rows are hidden before firstRow or
            // after lastRow.
            if (firstRow > 0) {
                GraphicsUtil.drawFrame(GameScreen.canvas, graphics, GameScreen.arrowImage2, this.canvas.getWidth() - 14 >> 1, boxY - 6 - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 0, 0);
            }
            if (lastRow < visibleCount) {
                GraphicsUtil.drawFrame(GameScreen.canvas, graphics, GameScreen.arrowImage2, this.canvas.getWidth() - 14 >> 1, boxY + boxHeight - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 1, 0);
            }
        } else {
            String label = "无";
            GraphicsUtil.drawShadowString(graphics, label, boxX + (boxWidth - GameCanvas.font.stringWidth(label) >> 1), boxY + 20, 16777215, 5066319, 0);
        }
        graphics.setColor(color);
        GameScreen.drawArrows(graphics, true, true);
    }

    /**
     * Draws the member options as a centred scroll list, wide enough for the swap label plus 40
     * and one line per option plus 20, with loadPercent as the highlighted row. equipment must not
     * be null here.
     */
    void drawSwapMenu(Graphics graphics) {
        int lineHeight = GameCanvas.font.getHeight();
        int width = GameCanvas.font.stringWidth("更换出战") + 40;
        int height = lineHeight * this.game.equipment.length + 20;
        int x = this.canvas.getWidth() - width >> 1;
        int y = this.canvas.getHeight() - height >> 1;
        this.game.drawScrollList(graphics, this.game.equipment, x, y, width, height, GameScreen.loadPercent, GameScreen.panelImage, null, null);
        GameScreen.drawArrows(graphics, true, true);
    }
}
