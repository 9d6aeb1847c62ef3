/*
 * Drives a full-screen transition or a single picture effect in two phases chosen by renderMode.
 * The wipe phase reveals GameScreen.frameImage through clip rectangles that change with progress.
 * The plain phase moves or draws one picture according to kind. updateByMode advances progress or
 * offset, and render draws from those same fields. Completion is reported through static flags
 * shared by every instance, which reset() clears along with the shared GameScreen images. The
 * split and box wipes close the screen themselves by popping the GameScreen state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 过度贴图
public class ScreenTransition {
    /**
     * Static, so the count covers all instances. It rises once when a tile or stripe wipe ends,
     * and once on the first image load in bob or right-slide rendering.
     */
    public static int finishedCount = 0; // 完成数量
    public static boolean finished = false; // 是否完成
    public static boolean timeout = false; // 是否超时
    public static boolean closeRequested = false; // 是否请求关闭

    /**
     * -1 matches neither mode, so update and render do nothing until the constructor sets a real
     * mode.
     */
    public byte renderMode = -1; // 渲染模式
    public static final byte MODE_WIPE = 0; // 擦除模式
    public static final byte MODE_PLAIN = 1; // 普通模式

    // 种类
    public static final byte KIND_FRAME = 10; // 边框贴图

    /**
     * Read only while in wipe mode; -1 matches no pattern case.
     */
    public byte pattern = -1; // 擦除效果，初始设为无效值

    // 过渡效果常量
    public static final byte PATTERN_TILE = 0; // 平铺效果
    public static final byte PATTERN_STRIPE = 1; // 条纹效果
    public static final byte PATTERN_SPLIT = 2; // 分割效果
    public static final byte PATTERN_BOX = 3; // 左右移动, 重叠效果
    byte kind = -1; // 过渡种类

    int posX; // 坐标X基准点
    int posY; // 坐标Y基准点
    int limit; // 移动长度
    int speed; // 速度
    int progress; // 当前进度

    String imagePath; // 贴图路径
    Image image; // 图像

    int duration; // 持续时间
    int delay; // 延迟时间
    int travel; // 已经走过的路程
    int offset; // 偏移量
    /**
     * renderBob flips this between -1 and 1 and adds it to posY, so the picture toggles by one
     * pixel vertically.
     */
    int bobOffset = -1; // 偏移量 -1 = y + 1, 1 = y - 1

    // 构造函数
    public ScreenTransition(byte kind, int posX, int posY, int limit, int speed, String imagePath) {
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.limit = limit;
        this.speed = speed;
        this.imagePath = imagePath;

        // Only the frame kind starts in wipe mode, with a random pattern. Every other kind goes
        // straight to the plain phase.
        renderMode = MODE_PLAIN;
        if (kind == KIND_FRAME) {
            renderMode = MODE_WIPE;
            pattern = (byte) GraphicsUtil.nextRandom(GameScreen.random, 2);
        }
    }

    // 重置效果
    public void startSplitWipe() {
        // The split wipe counts progress up from 0, and the four panels shrink as it grows.
        // renderMode is left unchanged, so the wipe only advances if the instance is in wipe mode.
        pattern = PATTERN_SPLIT;
        progress = 0;
    }

    // 开始过渡
    public void startBoxWipe() {
        pattern = PATTERN_BOX;
        // The box wipe counts down from the full canvas width, so the revealed stripes shrink back
        // toward nothing.
        progress = GameScreen.canvas.getWidth();
    }

    // 根据模式更新过渡效果
    public void updateByMode() {
        switch (renderMode) {
            case MODE_WIPE:
                updateWipe();
                break;
            case MODE_PLAIN:
                updateSlide();
                break;
        }
    }

    // 更新过渡效果
    public void updateWipe() {
        // Tile and stripe grow progress to a limit, then flag completion and switch to plain mode,
        // so later updates go to updateSlide. Split and box end by popping the GameScreen state,
        // requesting close and returning at once.
        switch (pattern) {
            case PATTERN_TILE:
                // At 4 per tick from 0, it takes 10 ticks to reach 40, the tile size renderWipe
                // uses.
                if (progress < 40) {
                    progress += 4;
                    if (progress >= 40) {
                        finished = true;
                        finishedCount++;
                        renderMode = MODE_PLAIN;
                    }
                }
                break;
            case PATTERN_STRIPE:
                int maxWidth = GameScreen.canvas.getWidth();
                if (progress < maxWidth) {
                    // On a 240-wide canvas, 20 per tick finishes in 12 ticks.
                    progress += 20;
                    if (progress >= maxWidth) {
                        finished = true;
                        finishedCount++;
                        renderMode = MODE_PLAIN;
                    }
                }
                break;
            case PATTERN_SPLIT:
                // shrinking
                int hw = GameScreen.canvas.getWidth() / 2;
                int hh = GameScreen.canvas.getHeight() / 2;
                // Uses the smaller half-dimension. On 240x320, hw is 120 and hh is 160, so min is
                // 120, reached after 20 steps of 6. At that point each panel is 0 wide and only
                // black remains.
                int min = (hw > hh) ? hh : hw;
                if (progress < min) {
                    progress += 6;
                    if (progress >= min) {
                        GameScreen.popState();
                        closeRequested = true;
                        return;
                    }
                }
                break;
            case PATTERN_BOX:
                if (progress > 0) {
                    progress -= 20;
                    // From a width of 240, 12 steps of 20 bring progress to 0.
                    if (progress <= 0) {
                        GameScreen.popState();
                        closeRequested = true;
                        return;
                    }
                }
                break;
        }
    }

    // 更新过渡效果
    public void updateSlide() {
        // Kind 1 only slides; its finished flag is raised by renderSlideRight when the image
        // loads. Kind 2 also counts total travel, sets finished when offset reaches limit, and
        // later raises timeout.
        switch (kind) {
            case 1:
                if (offset < limit) {
                    // The step is not clamped, so offset can pass limit. With limit 100 and speed
                    // 30, offset goes 30, 60, 90, 120.
                    offset += speed;
                }
                break;
            case 2:
                travel += speed;
                if (offset < limit) {
                    offset += speed;
                    if (offset >= limit) {
                        finished = true;
                    }
                }
                // travel keeps growing after offset stops. With limit 100 and speed 10, finished
                // is set on tick 10 and timeout on tick 41, when travel first exceeds 400.
                if (travel > limit + 300) {
                    timeout = true;
                }
                break;
        }
    }

    // 渲染
    public void render(Graphics graphics, Graphics bufer, Image buferimage) {
        // bufer and buferimage are used only by the frame kind's plain rendering.
        switch (renderMode) {
            case MODE_WIPE:
                renderWipe(graphics);
                break;
            case MODE_PLAIN:
                renderByKind(graphics,bufer,buferimage);
                break;
        }
    }

    // 渲染过渡
    public void renderWipe(Graphics graphics) {
        // The clip is reset before and after so the rectangles set here do not affect other
        // drawing on the same graphics.
        GraphicsUtil.resetClip(graphics);
        switch (pattern) {
            case PATTERN_TILE: // 方块展开
                int wt = 40;
                int ht = 40;
                // One extra column and row cover the remainder when the canvas is not a multiple
                // of 40. Each tile shows a progress-by-progress square from its top-left corner,
                // so at 40 the squares join into the full image.
                int cols = GameScreen.canvas.getWidth() / wt;
                cols++;
                int rows = GameScreen.canvas.getHeight() / ht;
                rows++;
                for (int c = 0; c < cols; c++) {
                    for (int r = 0; r < rows; r++) {
                        graphics.setClip(c * wt, r * ht, progress, progress);
                        graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
                    }
                }
                break;
            case PATTERN_STRIPE: // 左右开关
            case PATTERN_BOX:
                // sliding
                graphics.setColor(0x000000);
                // The black fill uses a fixed 240x320 area, not the canvas size.
                graphics.fillRect(0, 0, 240, 320);
                int w = GameScreen.canvas.getWidth();
                int h = GameScreen.canvas.getHeight();
                int stripHeight = 20;
                int y = 0;
                int strips = h / stripHeight;
                strips++;
                for (int r = 0; r < strips; r++) {
                    // Even stripes grow from the left edge and odd ones from the right. When
                    // progress equals the canvas width, every stripe shows its whole row; as box
                    // progress falls, the black shows through again.
                    if ((r % 2) == 0) {
                        graphics.setClip(0, y + r * stripHeight, progress, stripHeight);
                    } else {
                        graphics.setClip(w - progress, y + r * stripHeight, progress, stripHeight);
                    }
                    graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
                }
                break;
            case PATTERN_SPLIT: // 四边开关
                // covering
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                int hw = GameScreen.canvas.getWidth() / 2;
                int hh = GameScreen.canvas.getHeight() / 2;
                // Each quadrant loses progress pixels on its centre-facing sides. Right panels
                // start progress pixels further right and lower panels progress pixels lower, so a
                // black cross widens from the centre while each quarter of the image retreats into
                // its corner.
                for (int c = 0; c < 2; c++) {
                    for (int r = 0; r < 2; r++) {
                        if (c == 0) {
                            graphics.setClip(c * hw, r * hh + r * progress, hw - progress, hh - progress);
                            graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
                        } else {
                            graphics.setClip(c * hw + progress, r * hh + r * progress, hw - progress, hh - progress);
                            graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
                        }
                    }
                }
                break;
        }
        GraphicsUtil.resetClip(graphics);
    }

    // 渲染过渡效果(依种类)
    public void renderByKind(Graphics graphics, Graphics bufer, Image buferimage) {
        // Kinds 0 to 3 have no named constants; KIND_FRAME is 10. Any other kind draws nothing.
        switch (kind) {
            case 0:
                renderBob(graphics);
                break;
            case 1:
                renderSlideRight(graphics);
                break;
            case 2:
                renderSlideLeft(graphics);
                break;
            case 3:
                renderNone(graphics);
                break;
            case KIND_FRAME:
                renderFrame(graphics,bufer,buferimage);
                break;
        }
    }

    // 渲染边框(快速)
    public void renderFrame(Graphics graphics, Graphics bufer, Image buferimage) {
        // Nothing is drawn without an offscreen image. The corner and border images are loaded
        // once into GameScreen statics and kept until reset().
        if(buferimage != null){
            if(GameScreen.cgCornerImage == null){GameScreen.cgCornerImage = GraphicsUtil.loadImage(GameScreen.cgCornerImage, "/ir/corner.png");}
            if(GameScreen.cgBorderImage == null){GameScreen.cgBorderImage = GraphicsUtil.loadImage(GameScreen.cgBorderImage, "/ir/border.png");}
            // 清屏
            bufer.setColor(0x000000);
            // The whole offscreen image is cleared first so the previous frame cannot show through
            // the border.
            bufer.fillRect(0, 0, buferimage.getWidth(), buferimage.getHeight());
            // 边界
            GraphicsUtil.drawRegion(bufer, GameScreen.cgCornerImage, 0, 0, GameScreen.cgCornerImage.getWidth(), GameScreen.cgCornerImage.getHeight(), 0, 0, 0, 0);
            // One corner image is reused for all four corners, with a different transform value
            // each time and anchored flush to the canvas edges. The border image is then centred
            // on the top and bottom edges.
            GraphicsUtil.drawRegion(bufer, GameScreen.cgCornerImage, 0, 0, GameScreen.cgCornerImage.getWidth(), GameScreen.cgCornerImage.getHeight(), 5, GameScreen.canvas.getWidth() - GameScreen.cgCornerImage.getWidth(), 0, 0);
            GraphicsUtil.drawRegion(bufer, GameScreen.cgCornerImage, 0, 0, GameScreen.cgCornerImage.getWidth(), GameScreen.cgCornerImage.getHeight(), 3, GameScreen.canvas.getWidth() - GameScreen.cgCornerImage.getWidth(), GameScreen.canvas.getHeight() - GameScreen.cgCornerImage.getHeight(), 0);
            GraphicsUtil.drawRegion(bufer, GameScreen.cgCornerImage, 0, 0, GameScreen.cgCornerImage.getWidth(), GameScreen.cgCornerImage.getHeight(), 6, 0, GameScreen.canvas.getHeight() - GameScreen.cgCornerImage.getHeight(), 0);
            GraphicsUtil.drawRegion(bufer, GameScreen.cgBorderImage, 0, 0, GameScreen.cgBorderImage.getWidth(), GameScreen.cgBorderImage.getHeight(), 0, (GameScreen.canvas.getWidth() - GameScreen.cgBorderImage.getWidth()) >> 1, 0, 0);
            GraphicsUtil.drawRegion(bufer, GameScreen.cgBorderImage, 0, 0, GameScreen.cgBorderImage.getWidth(), GameScreen.cgBorderImage.getHeight(), 3, (GameScreen.canvas.getWidth() - GameScreen.cgBorderImage.getWidth()) >> 1, GameScreen.canvas.getHeight() - GameScreen.cgBorderImage.getHeight(), 0);
            // 居中绘制贴图
            image = GraphicsUtil.loadImage(image, imagePath);
            // For example, a 200-pixel-wide image on a 240 canvas gets x = (240-200)>>1 = 20.
            int drawX = (GameScreen.canvas.getWidth() - image.getWidth()) >> 1; // 求x坐标，屏幕中心对齐
            int drawY = (GameScreen.canvas.getHeight() - image.getHeight()) >> 1; // 求y坐标，屏幕中心对齐
            bufer.drawImage(image, drawX, drawY, 0);
            // The composed offscreen image reaches the target graphics in a single draw.
            graphics.drawImage(buferimage,0,0,0);
        }
    }

    // 渲染上下跳动
    public void renderBob(Graphics graphics) {
        GraphicsUtil.resetClip(graphics);
        // The first call loads the image and reports completion at once; later calls skip this
        // step.
        if (image == null) {
            image = GraphicsUtil.loadImage(image, imagePath);
            finished = true;
            finishedCount++;
        }
        offset++;
        // offset counts ticks, and the divisor is drawn again on every tick, so the one-pixel flip
        // happens at an uneven pace. offset is reset to 0 after each flip.
        if ((offset % (GraphicsUtil.nextRandom(GameScreen.random, 2) + 5)) == 0) {
            if (bobOffset == -1) {
                bobOffset = 1;
            } else if (bobOffset == 1) {
                bobOffset = -1;
            }
            offset = 0;
        }
        // The picture is drawn 80 pixels right of posX into the shared buffer graphics, then the
        // shared frame image is drawn onto the given graphics.
        GameScreen.bufferGraphics.drawImage(image, posX + 80, posY + bobOffset, 0);
        graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
        GraphicsUtil.resetClip(graphics);
    }

    // 渲染向右滑动
    public void renderSlideRight(Graphics graphics) {
        GraphicsUtil.resetClip(graphics);
        if (image == null) {
            image = GraphicsUtil.loadImage(image, imagePath);
            finished = true;
            finishedCount++;
        }
        GameScreen.bufferGraphics.drawImage(image, posX + offset, posY, 0);
        graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
        GraphicsUtil.resetClip(graphics);
    }

    // 渲染向左滑动
    public void renderSlideLeft(Graphics graphics) {
        GraphicsUtil.resetClip(graphics);
        // Unlike the right slide, loading here reports no completion; kind 2 gets its finished
        // flag from updateSlide.
        if (image == null) {
            image = GraphicsUtil.loadImage(image, imagePath);
        }
        // offset is subtracted, so the picture moves left from posX.
        GameScreen.bufferGraphics.drawImage(image, posX - offset, posY, 0);
        graphics.drawImage(GameScreen.frameImage, 0, 0, 0);
        GraphicsUtil.resetClip(graphics);
    }

    // 什么也不用干
    public void renderNone(Graphics graphics) {

    }

    // 重置
    public static void reset() {
        // The shared images are cleared along with the flags. The corner and border images reload
        // on the next frame render, but bufferGraphics and frameImage must be set again before any
        // wipe or plain slide is drawn.
        GameScreen.cgCornerImage = null;
        GameScreen.cgBorderImage = null;
        GameScreen.bufferGraphics = null;
        GameScreen.frameImage = null;
        finishedCount = 0;
        finished = false;
        timeout = false;
        closeRequested = false;
    }
}
