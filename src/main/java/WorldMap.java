/*
 * Shows a scrollable world map of named points read from a text resource, lets the player steer a
 * cursor or the hero over it, and then either enters the map tied to the chosen point or returns
 * to the earlier screen. open frees the game's images, builds the single static instance and sets
 * GameScreen.state to 72; handleKey, updateMovement and paint then act on that instance. The
 * cursor position pointX/pointY is kept inside the map, clampOffset turns it into a scroll offset,
 * and findPointAt picks the point under it. leaveMap and enterSelectedPoint both drop the
 * instance, restore the hero's saved facing and set the state back to returnCode. loadPoints must
 * have filled points before any instance is built, since init and paint index it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMap {

	/**
	 * Filled by loadPoints; an index here also indexes GameScreen.openPoints and is what
	 * game.focusIndex receives.
	 */
	static WorldPoint points[];
    static WorldMap instance;
    static int returnMode;	//	地图的入口模式
	static GameScreen game;

	Image bigMapImage;
	Image pointImage;	//	地图标记点的图片
	Image grayPointImage; // 不能访问的地点

	int markerX = 0;//人物标记的位置
	int markerY = 0;

	int selectedIndex = 0; //初始选中的点
	int pathStep = 0;

	boolean walking = false;

	/**
	 * Each row is an x,y waypoint; updateMovement reads columns 0 and 1 and confirms the selection
	 * after the last row, but only while walking is true.
	 */
	int path[][] = null;

    /**
     * After clampOffset these are zero or negative, so the map image is drawn shifted up-left;
     * paint uses Math.abs to turn them back into scroll distances.
     */
    static int offsetX = 0;
    static int offsetY = 0; // 地图偏移量X.Y

	static int selectedPoint = 0;
	int spare = 0;

	boolean moved = false;

	/**
	 * In MODE_AUTO the hero stays drawn at markerX/markerY and a cursor moves; in MODE_MANUAL the
	 * hero is drawn at pointX/pointY, turns and counts steps as it moves.
	 */
	public static final int MODE_AUTO   = 0;
	public static final int MODE_MANUAL = 1;

	static int mode = 0;

	/**
	 * -1 means no timeout; otherwise updateMovement counts it down and leaves the map at 0, and
	 * handleKey ignores every key meanwhile.
	 */
	int delayFrames = -1;
	/**
	 * The GameScreen.state value restored by leaveMap and enterSelectedPoint.
	 */
	static int returnCode = -1;
    int halfWidth;
    int halfHeight;

    int pointX;
    int pointY;

	/**
	 * -1 on an axis means no target there; while either is set, handleKey ignores all keys but
	 * KEY_SOFT1 and updateMovement walks toward it.
	 */
	int targetX = -1;
	int targetY = -1;
	/**
	 * Pixels moved per key press or per updateMovement call; init leaves it at 1 in manual mode
	 * and 6 otherwise.
	 */
	int moveStep = 4;

	/**
	 * The hero's facing captured by open and put back on leaving the map.
	 */
	static int savedFacing;
	/**
	 * With these defaults and a view capped at 240x320, a full-size view makes clampOffset give
	 * offsets of 0 on both axes.
	 */
	static int mapWidth = 240;
	static int mapHeight = 320;

	static int viewWidth;
	static int viewHeight;

    /**
     * Sets selectedPoint to the first point whose 10x10 box, tested by game.rectsOverlap, meets a
     * 16x16 box starting 8 pixels left of (wx, wy); -1 if none does.
     */
    void findPointAt( int wx, int wy )
    {
        selectedPoint = -1;	// 设定当前没有地点
        for ( int i = 0; i < points.length; i++ )
        {
            if ( game.rectsOverlap(wx - 8, wy, 16, 16, points[ i ].x, points[ i ].y, 10, 10 ) )
			{
				selectedPoint = i; //如果人物的坐标 和 点的坐标 接近，则 选中当前的地点
                return;
			}
		}
	}

	/**
	 * Resets movement and view size, centres the view on the given point and puts both the cursor
	 * and the hero marker there.
	 */
	public void init( int pointIndex, int param1 ) {
		pathStep = 0;
		moveStep = 6;
		if( mode == MODE_MANUAL ) {
			moveStep = 1;
		}

		// The view never exceeds 240x320; on a bigger canvas paint centres it with shiftX/shiftY.
		if( GameScreen.canvas.getWidth() > 240 ) {
			viewWidth = 240;
		} else {
			viewWidth = GameScreen.canvas.getWidth();
		}

		if( GameScreen.canvas.getHeight() > 320 ) {
			viewHeight = 320;
		} else {
			viewHeight = GameScreen.canvas.getHeight();
		}

		selectedPoint = pointIndex;
		selectedIndex = selectedPoint;

		// clampOffset reads these halves, so they must be set before it runs below.
		halfWidth = viewWidth / 2;
		halfHeight = viewHeight / 2;

		//设置原始点的位置
        pointX = points[ selectedPoint ].x;
        pointY = points[ selectedPoint ].y;

        clampOffset( pointX, pointY );

        markerX = pointX;
        markerY = pointY;

		walking = false;

        // selectedPoint is re-derived from the position here, so it may differ from pointIndex or
        // become -1.
        findPointAt( pointX, pointY );
	}

    /**
     * Returns the index of the first point whose name occurs anywhere inside the given text, or -1
     * if none does.
     */
    int findPointByName( String name )
    {
        int i;
        int j;
        for ( i = 0; i < points.length; i++ )
        {
            j = name.indexOf( points[ i ].name );
            if ( j != -1 )
            {
                return i;
            }
	}
        return -1;
	}

	/**
	 * initY only reaches init as param1.
	 */
	public WorldMap( GameScreen game, int pointIndex, int initY, int mapmode, int frames, int code )
    {
        WorldMap.returnCode = code;

		WorldMap.game = game;

        pointImage = GraphicsUtil.loadImage( pointImage, "/mappoint.png" );

		grayPointImage = GraphicsUtil.loadImage( grayPointImage, "/mappointhui.png" );

		mode = mapmode;

		// init runs after this and sets moveStep again, to 1 in manual mode.
		if( mode == MODE_AUTO ) {
			moveStep = 6;
		} else {
			moveStep = 6;
		}
		delayFrames = frames;

		// init overwrites both offsets through clampOffset, so this centring value does not
		// outlast construction.
		offsetX = viewWidth - mapWidth >> 1;
		offsetY = viewHeight - mapHeight >> 1;

        selectedPoint = pointIndex;
        init( pointIndex, initY );
	}

	void clampOffset( int wx, int wy ) {
		int vw = viewWidth;
		int vh = viewHeight;

		// Centres the view on (wx, wy) but stops at the map edges, and stores the result negated;
		// e.g. viewWidth 176, halfWidth 88, mapWidth 240: wx 100 gives 12 and offsetX -12, while
		// wx 200 gives 112, at least 64, so offsetX is -64.
		offsetX = wx - halfWidth;
		if( offsetX <= 0 ) {
			offsetX = 0;
		} else {
			if( offsetX >= mapWidth - vw ) {
				offsetX = -1 * ( mapWidth - vw );
			} else {
				offsetX *= -1;
			}
		}

		offsetY = wy - halfHeight;
		if( offsetY <= 0 ) {
			offsetY = 0;
		} else {
			if( offsetY >= mapHeight - vh ) {
				offsetY = ( mapHeight - vh ) * -1;

			} else {
				offsetY *= -1;
			}
		}

	}

	// 绘制选中位置的闪烁方框
	void drawCursor( Graphics g, int x, int y ) {
		int saveColor = g.getColor();
		g.setColor( 0, 0, 255 );
		// Each square's side is 20 minus frameCounter mod 20, shrinking from 20 to 1 around (x,
		// y); the 15 and 25 frame shifts stagger them, so at frame 0 the sides are 20, 5 and 15.
		int t = 20;
		t -= GameScreen.frameCounter % t;
		g.drawRect( x - t / 2, y - t / 2, t, t );
		g.setColor( 255, 0, 0 );
		t = 20;
		t -= ( GameScreen.frameCounter + 15 ) % t;
		g.drawRect( x - t / 2, y - t / 2, t, t );
		g.setColor( 0, 255, 0 );
		t = 20;
		t -= ( GameScreen.frameCounter + 25 ) % t;
		g.drawRect( x - t / 2, y - t / 2, t, t );
		g.setColor( saveColor );
	}

	/**
	 * Paints the hero's current animation frame, flipped when GraphicsUtil.isLeft reports its
	 * facing as left.
	 */
	void drawPlayerMarker( Graphics g, int x, int y ) {
        Animation ani = game.animOf( game.hero );
        Animation.paintFrame( ani, g, x, y, game.hero.action, game.hero.frame, GraphicsUtil.isLeft( game.hero.facing ) );
	}


	/**
	 * Loaded lazily because releaseImages drops it; the point images, by contrast, are only loaded
	 * in the constructor.
	 */
	Image getBigMapImage() {
		if( bigMapImage == null ) {
			bigMapImage = GraphicsUtil.loadImage( bigMapImage, "/bigmap.png" );
		}
		return bigMapImage;
	}

	void paint( Graphics g ) {

		int saveColor = g.getColor();

		int shiftX = 0;
		int shiftY = 0;

		int x;
		int y;

		g.setColor( 0, 0, 0 );
		g.fillRect( 0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight() );		//清屏


		// Example: a 320-wide canvas has viewWidth 240, so everything moves right by 40.
		if( GameScreen.canvas.getWidth() > 240 ) {
			shiftX = ( GameScreen.canvas.getWidth() - viewWidth ) / 2;					//需要平移的大小
		}
		if( GameScreen.canvas.getHeight() > 320 ) {
			shiftY = ( GameScreen.canvas.getHeight() - viewHeight ) / 2;					//需要平移的大小
		}
		g.drawImage( getBigMapImage(), offsetX + shiftX, offsetY + shiftY, 0 );


		for( int i = 0; i < points.length; i++ )				//绘制地点标记
		{
            x = points[ i ].x;
            y = points[ i ].y;
			x = x - Math.abs( offsetX );
			y = y - Math.abs( offsetY );
			// Only points inside the view plus a 10-pixel margin are drawn.
			if( x >= 0 && x < viewWidth + 10 && y >= 0 && y < viewHeight + 10 ) {			//绘制在显示范围之内的

				if( GameScreen.openPoints[ i ] ) {
					if( selectedPoint == i ) {	//画当前地点标记
						// The selected open point shows for 3 frames and hides for 3.
						if( GameScreen.frameCounter / 3 % 2 == 0 ) {
							g.drawImage( this.pointImage, x + shiftX, y + shiftY, 0 );
						}
					} else {							//一般的地点标记
						g.drawImage( this.pointImage, x + shiftX, y + shiftY, 0 );
					}
				} else                                  	//不能再进的点
				{
					g.drawImage( this.grayPointImage, x + shiftX, y + shiftY, 0 );
				}
			}
		}

		if( mode == MODE_AUTO ) {

			// In auto mode the hero stays at its start point while the cursor marks pointX/pointY.
			drawPlayerMarker( g, markerX - Math.abs( offsetX ) + 5 + shiftX, markerY - Math.abs( offsetY ) + 10 + shiftY );

			// 选中位置的光标
			drawCursor( g, pointX - Math.abs( offsetX ) + 6 + shiftX, pointY - Math.abs( offsetY ) + 6 + shiftY );
		} else {
			drawPlayerMarker( g, pointX - Math.abs( offsetX ) + shiftX, pointY - Math.abs( offsetY ) + 10 + shiftY );
		}

		String name;
		if( selectedPoint != -1 ) {

			name = points[ selectedPoint ].name;

			int boxX;
			int boxY;
			int w;
			int h;
			w = GameCanvas.font.stringWidth( name );
			w += 10;
			h = GameCanvas.font.getHeight();

			// The name box goes at the bottom when the cursor is in the upper half of the canvas,
			// otherwise at the top.
			if( pointY - Math.abs( offsetY ) + 6 < GameScreen.canvas.getHeight() / 2 ) {//选中点在上半屏时，名称框画在下方
				boxX = GameScreen.canvas.getWidth() - w - 20;
				boxY = GameScreen.canvas.getHeight() - 10 - h;
			} else {
				boxX = GameScreen.canvas.getWidth() - w - 20;
				boxY = 0;
			}

			GameScreen.drawFrame( g, boxX, boxY, w + 10, h + 14, true, false, GameScreen.panelImage ); //画框

			g.setColor( 255, 255, 255 );
			// Text starts at boxX + 10, since boxX is canvas width minus w minus 20.
			GraphicsUtil.drawShadowString( g, name, GameScreen.canvas.getWidth() - w - 10, boxY + 7, 16446460, 8850086, 0 );

		}

		if( mode == MODE_MANUAL && selectedPoint != -1 ) {

			if( GameScreen.anniuAnim == null ) {
				GameScreen.anniuAnim = new Animation( "/anniu.ani" );
			} //按钮动画

			// Subtraction binds tighter than >>, so x is (width - 12) / 2; the frame index
			// advances once every 4 frames.
			Animation.paintFrame( GameScreen.anniuAnim, g, GameScreen.canvas.getWidth() - 12 >> 1, GameScreen.canvas.getHeight(), 0, GameScreen.frameCounter / 4 % Animation.getFrameCount( GameScreen.anniuAnim, 0 ), false );
		}

		g.setColor( saveColor );

		GameScreen.drawArrows( g, true, true ); //游戏箭头
	}


	void setTarget( int x, int y ) {
		this.targetX = x;
		this.targetY = y;
	}

	void enterSelectedPoint() {
		String name = points[ selectedPoint ].name;

		// Needs a live instance and selectedPoint other than -1, or the calls here throw.
		instance.releaseImages();
		instance = null;

                game.hero.facing = savedFacing;

		Mover.stepIdleAnimation( game.hero );

		GameScreen.state = returnCode;

		game.noEncounter = false;

		game.focusIndex = selectedPoint;

		int tx = 0;
		int ty = 0;

		// The point's dx/dy are aligned through GameScreen before being passed as the entry
		// position in the target map.
		tx = GameScreen.alignToCell( points[ selectedPoint ].dx );//初始点坐标
		ty = GameScreen.alignToGrid( points[ selectedPoint ].dy ); //初始点坐标

		game.enterMap( points[ selectedPoint ].sId, tx, ty, points[ selectedPoint ].dir );
		// The hero is placed at the camera position that enterMap leaves behind.
		game.hero.x = game.cameraX; //把相机坐标赋给英雄
		game.hero.y = game.cameraY;
		GameScreen.setStateIdle();
                game.addLine( game.currentLabel );
	}

	/**
	 * Reached from the manual confirm key and from updateMovement when a walked path ends.
	 */
	void confirmSelection() {
		game.focusIndex = selectedPoint;
		enterSelectedPoint();
	}

	void handleKey( int key ) {
		// KEY_SOFT1 still gets through while a target is being walked; every other key waits.
		if( key != KeyCodes.KEY_SOFT1 && ( targetX != -1 || targetY != -1 ) ) {
			return;
		}

		if( delayFrames != -1 ) {
			return;
		}

		switch( key ) {
		case KeyCodes.KEY_BACK:

			// Manual mode only forwards the back key to handleSubMenuKey and stays on the map.
			if( mode == MODE_AUTO ) {
				leaveMap();
			}
                        game.handleSubMenuKey( key );
			return;

		// Leaves through game.leaveWorldMap in either mode.
		case KeyCodes.KEY_0:				//0
			game.leaveWorldMap();

                        game.handleSubMenuKey( key );
			return;

		case KeyCodes.KEY_5:
		case KeyCodes.KEY_SELECT:
		case KeyCodes.KEY_SOFT1:	//确认键

		  if(mode == MODE_MANUAL) {  //手动移动
		       if( selectedPoint == -1 ) {
		       }	else {
		       if( !GameScreen.openPoints[ selectedPoint ] ) {		//不可达...不触发事件

		             GameScreen.queueText( points[ selectedPoint ].name  + "暂时不能进入！", null );
                             game.handleSubMenuKey( key );
		             return;

                       } else {
                                 // The first press only asks whether to go; the confirm flag is
                                 // cleared before entering, so each confirmation is used once.
                                 if(!GameScreen.confirmed) {// 尚未确认
                                        GameScreen.enterMessageState( new StringBuffer( "是否前往 " ).append( points[ selectedPoint ].name ).append( " ?" ).toString() );
                                 }else {
                                          GameScreen.confirmed = false;
                                          confirmSelection();
                                 }
                                }

		 }
		} else {						//自动 按确认 关闭该界面
                leaveMap();
		}

		 game.handleSubMenuKey( key );
		 return;

		case KeyCodes.KEY_4:
		case KeyCodes.KEY_LEFT:	//左

			// Manual moves use facing -1 left, 1 right, 0 up and 2 down, the same codes loadPoints
			// gives dir.
			if( mode == MODE_MANUAL ) {
				game.hero.facing = -1; //面向左
				Mover.stepIdleAnimation( game.hero );
				game.worldMapSteps++;
			}

			pointX -= moveStep;
			if( pointX < 0 ) {
				pointX = 0;
			}

			clampOffset( pointX, pointY );
			findPointAt( pointX, pointY );
			break;

		case KeyCodes.KEY_6:
		case KeyCodes.KEY_RIGHT:	//右
			if( mode == MODE_MANUAL ) {
				game.hero.facing = 1;
				Mover.stepIdleAnimation( game.hero );
				game.worldMapSteps++;
			}

			pointX += moveStep;
			// The cursor stays within 0 to map size minus 15 on each axis, e.g. 0 to 225 across
			// with mapWidth 240.
			if( pointX > mapWidth - 15 ) {
				pointX = mapWidth - 15;
			}

			clampOffset( pointX, pointY );
			findPointAt( pointX, pointY );
			break;

		case KeyCodes.KEY_2:
		case KeyCodes.KEY_UP:	//上

			if( mode == MODE_MANUAL ) {
				game.hero.facing = 0;

				Mover.stepIdleAnimation( game.hero );
				game.worldMapSteps++;
			}

			pointY -= moveStep;
			if( pointY < 0 ) {
				pointY = 0;
			}

			clampOffset( pointX, pointY );
			findPointAt( pointX, pointY );
			break;

		case KeyCodes.KEY_8:
		case KeyCodes.KEY_DOWN:
			if( mode == MODE_MANUAL ) {
				game.hero.facing = 2;

				Mover.stepIdleAnimation( game.hero );
				game.worldMapSteps++;
			}

			pointY += moveStep;
			if( pointY > mapHeight - 15 ) {
				pointY = mapHeight - 15;
			}

			clampOffset( pointX, pointY );
			findPointAt( pointX, pointY );
			break;

		default: {

			if( mode == MODE_AUTO ) {//跳出
                              leaveMap();
			}
			break;
		}
		}

		return;
	}

	/**
	 * Each call advances the hero's animation, runs the exit timeout and steps moveStep toward any
	 * target.
	 */
	void updateMovement() {
		Mover.updateFrame( game.hero );

		if( delayFrames != -1 ) { //定时自动退出
			delayFrames--;
			if( delayFrames == 0 ) {
				leaveMap();
			}
		}

		if( targetX != -1 || targetY != -1 ) {
			Mover.stepIdleAnimation( game.hero );

                        if((targetX != -1)) {

			// Snaps to the target once it is reached or passed and clears that axis; e.g. pointX
			// 10, target 20, step 6 gives 16, then 22 snapped to 20.
			if( pointX < targetX ) {
				pointX += moveStep;
				game.hero.facing = 1;
				if( pointX >= targetX ) {
					pointX = targetX;
					targetX = -1;
				}
			} else if( pointX >= targetX ) {
				pointX -= moveStep;
				game.hero.facing = -1;
				if( pointX <= targetX ) {
					pointX = targetX;
					targetX = -1;
				}
			}

                       }

                        if((targetY != -1)) {

			if( pointY < targetY ) {
				pointY += moveStep;
				game.hero.facing = 2;
				if( pointY >= targetY ) {
					pointY = targetY;
					targetY = -1;
				}
			} else if( pointY >= targetY ) {
				pointY -= moveStep;
				game.hero.facing = 0;
				if( pointY <= targetY ) {
					pointY = targetY;
					targetY = -1;
				}
			}
                       }

			game.worldMapSteps++;
			clampOffset( pointX,pointY );

			// A new waypoint is taken only when both axes have arrived.
			if( targetY == -1 && targetX == -1 && walking ) {
				pathStep++;
				if( pathStep >= path.length ) {

                                 confirmSelection();

				} else { //取路径的下一个点

					targetX = path[ pathStep ][ 0 ];
					targetY = path[ pathStep ][ 1 ];
				}
			}
		}
	}

	/**
	 * Requires a live instance, since it releases its images before clearing it.
	 */
	static void leaveMap(){

		instance.releaseImages();
		instance = null;

		game.redrawView(false);

                game.hero.facing =savedFacing;

		Mover.stepIdleAnimation( game.hero );

                GameScreen.state = returnCode;
	}

	/**
	 * Drops the image references and the static instance; getBigMapImage can reload the map image,
	 * but the point images come back only through the constructor.
	 */
	void releaseImages()  {
		pointImage = null;
		bigMapImage = null;
		grayPointImage = null;
		instance = null;
	}

	static void open( GameScreen game, int pointIndex, int param2, int mapMode, int entryMode, int code )  {

		game.releaseImages( true );
		game.freeAnimations();

		// An existing instance is reused as is, so pointIndex, mapMode and code are ignored in
		// that case.
		if( instance == null ) {
			instance = new WorldMap( game, pointIndex, param2, mapMode, -1, code );
		}

                returnMode = entryMode;
		savedFacing = WorldMap.game.hero.facing;

		GameScreen.state = 72;
	}

	static  void loadPoints( GameCanvas canvas ) {
		String def = canvas.readText( "/option/bigWorldMap.txt" );
		int startIndex = 0;
		int countStart;
		int countEnd;
		int count;

		int start;
		int end;

		int id;
		int x;
		int y;
		int dx;
		int dy;
		int sID;
		int dir;
		String str;
		String name;

		// Without a CRLF after the count, indexOf yields -1 and substring throws; a non-numeric
		// count makes parseInt throw NumberFormatException.
		countStart = def.indexOf( "=", def.indexOf( "@count=", startIndex ) ) + 1;
		countEnd = def.indexOf( "\r\n", countStart );
		str = def.substring( countStart, countEnd );

		count = Integer.parseInt( str );
		startIndex = countEnd;

		points = new WorldPoint[ count ];

		for( int i = 0; i < points.length; ++i ) {
			// Each key is searched after the previous one, so the fields must keep this order
			// within a record.
			start = def.indexOf( "=", def.indexOf( "@id=", def.indexOf( "@world|", startIndex ) ) );
			id = Integer.parseInt( def.substring( start + 1, def.indexOf( "|", start ) ) );

			start = def.indexOf( "=", def.indexOf( "@x=", start ) );
			x = Integer.parseInt( def.substring( start + 1, def.indexOf( "|", start ) ) );

			start = def.indexOf( "=", def.indexOf( "@y=", start ) );
			y = Integer.parseInt( def.substring( start + 1, def.indexOf( "|", start ) ) );

			start = def.indexOf( "=", def.indexOf( "@name=", start ) );
			name = def.substring( start + 1, def.indexOf( "|", start ) );

			start = def.indexOf( "=", def.indexOf( "@sID=", start ) );
			sID = Integer.parseInt( def.substring( start + 1, def.indexOf( "|", start ) ) );

			start = def.indexOf( "=", def.indexOf( "@dx=", start ) );
			dx = Integer.parseInt( def.substring( start + 1, def.indexOf( "|", start ) ) );

			start = def.indexOf( "=", def.indexOf( "@dy=", start ) );
			dy = Integer.parseInt( def.substring( start + 1, def.indexOf( "|", start ) ) );

			start = def.indexOf( "=", def.indexOf( "@dir=", start ) );
			end = def.indexOf( "\r\n", start );
			str = def.substring( start + 1, end );
			// "up" 0, "left" -1, "right" 1, "down" 2; any other word leaves 0.
			dir = 0;
			if( str.equals( "up" ) ) {
				dir = 0;
			} else if( str.equals( "left" ) ) {
				dir = -1;
			} else if( str.equals( "right" ) ) {
				dir = 1;
			} else if( str.equals( "down" ) ) {
				dir = 2;
			}

			// The next record is searched from this record's line end, so records are read in file
			// order.
			startIndex = end;
			points[ i ] = new WorldPoint();
                     // 名称     // 点的编号   //点的坐标
			points[ i ].name =  name;
                      points[i].id = id;
			points[ i ].x = x;
			points[ i ].y = y;

		//进入那个地图       //进入地图上的点的位置
			points[ i ].sId = sID;
			points[ i ].dx =  dx;
			points[ i ].dy = dy;

			points[ i ].dir = dir;
		}

	}
}
