/*
 * Runs the startup splash as a Scene. loadAssets loads this screen's images and GameScreen's
 * shared ones; update advances a stage and counter state machine each tick; paint draws the
 * current stage; handleKey lets the player skip ahead. After stage 6 the images are dropped and
 * GameScreen.state becomes 300. The next update then runs initGame, which loads every data table
 * and hands over to scene 1 with next state 21. Instances are lazily created singletons that
 * release clears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class SplashScreen implements Scene
{
	GameCanvas canvas;
	
	static SplashScreen instance = null;
	
	/**
	 * The first call creates the screen with g; later calls ignore their argument.
	 */
	public static SplashScreen getInstance(GameCanvas g)
	{
		if(instance == null)
		{
			instance = new SplashScreen(g);
		}
		
		return instance;
	}
	
	/**
	 * Clearing the static reference makes the next getInstance build a fresh screen; this object's
	 * images stay held until it is collected.
	 */
	public void release()
	{
		instance = null;
		System.gc();
	}

	int count = 0;
	int stage = 0;
	/**
	 * All images are null until loadAssets runs.
	 */
	Image bkg, animations[], icon, button, bar, arrow, show, bkg2, bg, rightStill, leftStill;
	
	public SplashScreen(GameCanvas canvas) 
	{
		this.canvas = canvas;
	}

	
	public void loadAssets()
	{
		show = GraphicsUtil.loadImage(show, "/g/show.png");
		bkg = GraphicsUtil.loadImage(bkg, "/g/9.png");
		
		animations = new Image[3];
		animations[0] = GraphicsUtil.loadImage(animations[0], "/g/2.png");
		animations[1] = GraphicsUtil.loadImage(animations[1], "/g/3.png");
		animations[2] = GraphicsUtil.loadImage(animations[2], "/g/4.png");
		
		// icon is read from the same path as bkg.
		icon = GraphicsUtil.loadImage(icon, "/g/9.png");
		bar = GraphicsUtil.loadImage(bar, "/g/10.png");
		arrow = GraphicsUtil.loadImage(arrow, "/g/12.png");
		bkg2 = GraphicsUtil.loadImage(bkg2, "/g/6.png");
		button = GraphicsUtil.loadImage(button, "/g/5.png");
		rightStill = GraphicsUtil.loadImage(rightStill, "/g/8.png");
		leftStill = GraphicsUtil.loadImage(leftStill, "/g/7.png");
		
		this.stage = 0;
		
		GameScreen.loadArrowImages();
		GameScreen.loadImages();
		
		GameScreen.addProgress(5, false);

		
		// bg is loaded last, and paint draws nothing but black while it is null.
		bg = GraphicsUtil.loadImage(bg, "/g/bg.png");
		
		// State 92 makes paint call drawLoadingOverlay, which draws nothing.
		GameScreen.state = 92;
	}
	
	int animCnt = 0;
	int counter = 0;
	Player player = null;
	
	/**
	 * Runs synchronously inside one update call, so the whole load happens in a single tick. Its
	 * progress steps add 95, which with the 5 added just before the call makes 100; only the last
	 * step passes true.
	 */
	void initGame(GameCanvas canvas)
	{
		GameScreen.loadMapManConfig();
		GameScreen.addProgress(10, false);
		GameScreen.loadManConfig();
		GameScreen.addProgress(10, false);
		TaskTable.load(canvas);
		GameScreen.addProgress(10, false);
		ItemTable.load(canvas);
		
		GameScreen.addProgress(10, false);
		BattleUnit.loadMonsterTable(canvas);
		GameScreen.addProgress(10, false);
		WorldMap.loadPoints(canvas);

		GameScreen.addProgress(5, false);
		
		GameScreen.addProgress(5, false);
		
		GameScreen.addProgress(5, false);
		
		MonsterImageTable.load(canvas);
		
		GameScreen.addProgress(5, false);
		
		TileMap.loadMapValues(canvas);
		GameScreen.addProgress(5, false);
		
		MainMenuScreen.loadExitConfig(canvas);
		GameScreen.addProgress(5, false);
		
		GameScreen.loadHints(canvas);
		GameScreen.addProgress(5, false);
		
		LevelData.load(canvas);
		
		GameScreen.addProgress(10, true);
		
	}
	
	public void update()
	{
		// Stage 6 sets state 300. This branch loads the game and sets sceneId and nextState so the
		// canvas moves to another scene; paint and handleKey do nothing in this state.
		if(GameScreen.state == 300)
		{
			GameScreen.addProgress(5, false);
			initGame(canvas);
			canvas.sceneId = 1;
			canvas.nextState = 21;
			return;
		}
		
		// While the loading screen state 15 is active, the stage machine is frozen.
		if(GameScreen.state == 15) 
		{
			return;
		}

		switch(stage)
		{
			case 0:
				counter++;
				
				// The title shows for 51 ticks, then stage 2 starts with music off, skipping stage
				// 1.
				if(counter > 50)
				{
					GameScreen.musicEnabled = false;
					stage = 2;
					counter = 0;
				}
			break;
			
			case 1:
				// Stage 1 holds the counter at 0 and leaves only through handleKey.
				counter = 0;
			break;
						
			
			case 2:
				counter++;
				
				// The menu picture lasts 21 ticks.
				if(counter > 20)
				{
					stage++;					
					counter = 0;
				}
			break;
			
			case 3:
				// Stages 3 to 5 each last 25 ticks while animCnt drives the frames; animCnt wraps
				// to 0 after 1000.
				animCnt++;
				if(animCnt > 1000) animCnt = 0;
				
				counter++;
				
				if(counter >= 25)
				{
					stage++;
					counter = 0;
				}
			break;
			
			case 4:
				animCnt++;
				if(animCnt > 1000) animCnt = 0;
				
				counter++;
				
				if(counter >= 25)
				{
					stage++;
					counter = 0;
				}
			break;
			
			case 5:
				animCnt++;
				if(animCnt > 1000) animCnt = 0;
				
				counter++;
				
				if(counter >= 25)
				{
					stage++;
					counter = 0;
				}
			break;
			
			case 6:
				counter++;
				
				// After 26 ticks the images are freed and state 300 is set; the counter is not
				// reset because the next update takes the state-300 branch.
				if(counter > 25)
				{
					unloadAssets();
					GameScreen.state = 300;
				}
			break;
			
			
		}

	}
	
	/**
	 * Drops image references so their memory can be reclaimed before initGame loads the data
	 * tables.
	 */
	void unloadAssets()
	{
		bg = null;
		animations = null;
		show = null;
		icon = null;
		bar = null;
		arrow = null;
		bkg2 = null;
		button = null;
		
		rightStill = null;
		leftStill = null;
	}

	void drawLoadingOverlay(Graphics g)
	{
		
	}
	
	void drawTitle(Graphics g)
	{
		g.setColor(0,0,0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		
		g.drawImage(show, (canvas.getWidth() - show.getWidth())/2, 0, Graphics.TOP|Graphics.LEFT);

		g.drawImage(icon, (canvas.getWidth() - icon.getWidth())/2, show.getHeight() + 5, Graphics.TOP|Graphics.LEFT);

	}
	
	void drawMenu(Graphics g)
	{
		g.drawImage(bg, (canvas.getWidth() - bg.getWidth())/2, (canvas.getHeight() - bg.getHeight())/2, Graphics.TOP|Graphics.LEFT);

		// Subtraction binds tighter than the shift, so this is (screen height - image height) / 2,
		// which centres the image vertically.
		g.drawImage(icon, (canvas.getWidth() - bg.getWidth())/2 + 43, canvas.getHeight() - icon.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
		g.drawImage(bkg2, (canvas.getWidth() - bg.getWidth())/2 + 100, canvas.getHeight() - bkg2.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
		g.drawImage(button, (canvas.getWidth() - bg.getWidth())/2 + 100 + bkg2.getWidth(), canvas.getHeight() - button.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
	}
	
	public void paint(Graphics g) 
	{
		if(GameScreen.state == 300)
		{
			return;
		}
		
		if(GameScreen.state == 15) 
		{
			GameScreen.drawLoadingScreen(g);
			return;
		}
		
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		
		if(bg == null) return;

		switch(stage)
		{
			case 0:
				drawTitle(g);
			break;
			
			case 1:
				drawTitle(g);
				
				g.fillRect(0,  canvas.getHeight() - 50, canvas.getWidth(), 50);
						
				g.drawImage(bar, canvas.getWidth() - bar.getWidth() >> 1, canvas.getHeight() - 50, Graphics.TOP|Graphics.LEFT);
				GraphicsUtil.drawFrame(canvas, g, arrow, 0, canvas.getHeight() - 17, 40, 17, 0, 0);
				GraphicsUtil.drawFrame(canvas, g, arrow, canvas.getWidth() - 40, canvas.getHeight() - 17, 40, 17, 1, 0);

			break;
			
			case 2:	// show menu
				drawMenu(g);
			break;
			
			case 3:
				g.drawImage(bg, (canvas.getWidth() - bg.getWidth())/2, (canvas.getHeight() - bg.getHeight())/2, Graphics.TOP|Graphics.LEFT);
				
				{
					// Each figure cycles through the three images, advancing one every 3 ticks,
					// and the offsets shift their phase; at animCnt 3, frame1 is 1, frame2 is 2
					// and frame3 is 1.
					int frame1 = (animCnt/3)%3;
					
					g.drawImage(animations[frame1], (canvas.getWidth() - bg.getWidth())/2 + 43, (canvas.getHeight() - animations[frame1].getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
				
				{			
					int frame2 = (animCnt+3)/3%3;
					g.drawImage(animations[frame2], (canvas.getWidth() - bg.getWidth())/2 + 95, (canvas.getHeight() - animations[frame2].getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
				
				{
					int frame3 = (animCnt+2)/3%3;
					g.drawImage(animations[frame3], (canvas.getWidth() - bg.getWidth())/2 + 95 + 52, (canvas.getHeight() - animations[frame3].getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
			break;
			
			case 4:
				// Stages 4 to 6 freeze the figures one by one: the middle becomes icon, then the
				// right becomes rightStill, then the left becomes leftStill.
				g.drawImage(bg, (canvas.getWidth() - bg.getWidth())/2, (canvas.getHeight() - bg.getHeight())/2, Graphics.TOP|Graphics.LEFT);
				
				{
					int frame1 = (animCnt/3)%3;
					g.drawImage(animations[frame1], (canvas.getWidth() - bg.getWidth())/2 + 43, (canvas.getHeight() - animations[frame1].getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
				
				{
					g.drawImage(icon, (canvas.getWidth() - bg.getWidth())/2 + 95, (canvas.getHeight() - icon.getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
				
				{			
					int frame3 = (animCnt+2)/3%3;
					g.drawImage(animations[frame3], (canvas.getWidth() - bg.getWidth())/2 + 95 + 52, (canvas.getHeight() - animations[frame3].getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
			break;
			
			case 5:
				g.drawImage(bg, (canvas.getWidth() - bg.getWidth())/2, (canvas.getHeight() - bg.getHeight())/2, Graphics.TOP|Graphics.LEFT);
				
				{
					int frame1 = (animCnt/3)%3;
					g.drawImage(animations[frame1], (canvas.getWidth() - bg.getWidth())/2 + 43, (canvas.getHeight() - animations[frame1].getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
				
				g.drawImage(icon, (canvas.getWidth() - bg.getWidth())/2 + 95, (canvas.getHeight() - icon.getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				
				{			
					g.drawImage(rightStill, (canvas.getWidth() - bg.getWidth())/2 + 95 + 52, (canvas.getHeight() - rightStill.getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
			break;
			
			case 6:
				g.drawImage(bg, (canvas.getWidth() - bg.getWidth())/2, (canvas.getHeight() - bg.getHeight())/2, Graphics.TOP|Graphics.LEFT);
				
				g.drawImage(leftStill, (canvas.getWidth() - bg.getWidth())/2 + 43, (canvas.getHeight() - leftStill.getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);

				g.drawImage(icon, (canvas.getWidth() - bg.getWidth())/2 + 95, (canvas.getHeight() - icon.getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				
				{			
					g.drawImage(rightStill, (canvas.getWidth() - bg.getWidth())/2 + 95 + 52, (canvas.getHeight() - rightStill.getHeight() >> 1) - 10, Graphics.TOP|Graphics.LEFT);
				}
			break;
		}
		
		switch(GameScreen.state)
		{
			case 15:
				GameScreen.drawLoadingScreen(g);
			break;
			

			case 92:
				drawLoadingOverlay(g);
			break;
		}
		
	}
	
	/**
	 * Shows a width-by-height window of the image starting at (dx, dy) at (lx, ly); e.g. dx 20
	 * draws the image at lx - 20 so its column 20 lands on lx. The clip is then reset to the full
	 * canvas.
	 */
	public void drawClipped(Graphics g, Image image, int lx, int ly, int dx, int dy, int width, int height) 
	{
		g.setClip(lx, ly, width, height);
		g.drawImage(image, lx - dx, ly - dy, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
	
	
	
	public void handleKey(int keyCode)
	{
		if(GameScreen.state == 300)
		{
			return;
		}
		
		if(GameScreen.state == 15) 
		{
			return;
		}
		
		
		switch(stage)
		{
			case 0:
				// Setting the counter past 50 makes the next update leave stage 0 immediately.
				counter = 100;
			break;
			
			case 1:
				// BACK, SELECT and 5 continue with music off; SOFT1 turns music on and prepares
				// and plays audio 3 before continuing to the menu stage.
				switch(keyCode)
				{
					case KeyCodes.KEY_BACK:
					case KeyCodes.KEY_SELECT:
					case KeyCodes.KEY_5:
						GameScreen.musicEnabled = false;
						stage = 2;
					break;
					
					case KeyCodes.KEY_SOFT1:
						GameScreen.musicEnabled = true;
						GameScreen.audioManager.prepare(3);
						GameScreen.audioManager.play();
						stage = 2;
					break;
				}

			break;
			
		}
		
	}

	public void onEvent(int index) {
		
	}

	public void onHide() {
		
	}
	
	public void onShow() {
		
	}
	
}
