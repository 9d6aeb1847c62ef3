/*
 * Shows a hero's detail screen. There are three pages, cycled with left and right: stats
 * (menuState 0), skills (1) and equipment (2). Two overlays sit on top of them: a skill
 * description (8) and an action menu for an equipped item (9). onKey and paintCurrent both switch
 * on menuState, so a key handler changes the page and the next paint draws it. The static lines
 * and lineScroll hold wrapped text shared by both overlays; setting lines to null makes the next
 * paint wrap fresh text. Unequipping or discarding takes two runAction calls: the first shows a
 * prompt, and a later call made while game.confirmed is true changes the hero's equipment.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class HeroMenu {

	/**
	 * Supplies the canvas, images, frame counter, drawing helpers and the confirmation flag used
	 * by every page.
	 */
	GameScreen game;
	/**
	 * Every paint and key method dereferences this, so it must be set before the screen is shown;
	 * release sets it back to null.
	 */
	BattleUnit hero = null;
	
	/**
	 * 8 is the skill description overlay and 9 is the item action menu; only 0 to 2 are reached by
	 * paging.
	 */
	int menuState = 0;		//0:属性 1:特技 2：装备
	
	/**
	 * Holds the hero's animation frames; updateAnimFrame reads its frame counts and paintInfo
	 * draws from it.
	 */
	Animation sheet = null;
	/**
	 * Set by openItemMenu; the action menu description and runAction both act on it.
	 */
	ItemTable  selectedItem = null;
	/**
	 * runAction matches these labels by string equality, so they must stay identical to the ones
	 * added in openItemMenu.
	 */
	String[] actionNames = null;
	/**
	 * On the skill page this indexes learnedSkills; on the equipment page 0 is the weapon row and
	 * openSelectedItem maps n above 0 to equipments[n-1].
	 */
	int cursor = 0;
	int actionCursor = 0;
	/**
	 * Wrapped lines for whichever overlay is open; null means the next paint wraps the text again.
	 */
	static String[]  lines = null;
	/**
	 * Index of the first wrapped line shown; the key handlers wrap it around at both ends.
	 */
	static int   lineScroll = 0;
	
	public HeroMenu(GameScreen game){
		this.game = game;
		
	}
	
	/**
	 * Advances one frame every 4 ticks, looping over action 5's frames for kinds 0, 1, 4, 5 and 6,
	 * and over action 0's frames otherwise. Example: frameCounter 37 with 6 frames gives 37/4 = 9,
	 * then 9 % 6 = 3.
	 */
	void updateAnimFrame(){
		if( this.hero.kind == 0||this.hero.kind==1||this.hero.kind==4||this.hero.kind==5||this.hero.kind==6)
			hero.animFrame = game.frameCounter/4 % (Animation.getFrameCount(sheet, 5));
		else
			hero.animFrame = game.frameCounter/4 % (Animation.getFrameCount(sheet, 0));
	}
	
	void paintPage(Graphics g){
		switch( game.state ){
		// Only game state 20 draws the menu; any other state leaves the screen untouched here.
		case 20:
			paintCurrent(g);
		}
	}
	
	void paintInfo(Graphics g){
		//画出背景
		game.drawFramedPanel(g, 0, 0,
				game.canvas.getWidth(), game.canvas.getHeight()
				, 100, 0, 100, 255, 100, 100, 2, 2, true, game.panelImage, false);
		
		int x = 0; 
		int w = 235;
		int y ;
		int h ;
		// Screens taller than 300 px get a taller inner panel placed lower.
		if( game.canvas.getHeight() > 300){
			y = 30;		//内部面板的顶部
			h = 235;
		}else{
			y = 15;		//内部面板的顶部
			h = 150;
		}
        
		int lineH    = GameCanvas.font.getHeight();
		
		g.setColor( 0x986848 );
		g.fillRoundRect(x+7, y, game.canvas.getWidth()-14, h, 8, 8);
		
		// The clip limits the next diamond draw to an 85x40 window, and resetClip lifts it so
		// later draws are not cut off.
		g.setClip(x+16+7, y+3+game.coverImage.getHeight()+(game.diamondImage.getHeight())-7, 85, 40);
		g.drawImage(game.diamondImage, x+5+7, y+3+game.coverImage.getHeight()+(game.diamondImage.getHeight())-7-22, 0);
		GraphicsUtil.resetClip(g);
		
		g.drawImage(game.diamondImage, x+5+7, y+3+game.coverImage.getHeight()-7, 0);
		GraphicsUtil.drawRegion(g, game.diamondImage, 0, 0, game.diamondImage.getWidth(), game.diamondImage.getHeight(), 3, x+16+7, y+3+game.coverImage.getHeight()+(game.diamondImage.getHeight())-7+40, 0);
		
		// The shift binds after the subtraction, so the cover is centred in an 80 px column; a 60
		// px cover gets (80-60)>>1 = 10.
		g.drawImage( game.coverImage, x+16+7+(80-game.coverImage.getWidth()>>1), y+3, 0 );
		
		// The y offset includes the height of the current frame (element 1 of getFrameSize) plus
		// 5.
		Animation.paintFrame( sheet, g, x + 80-17, y+3+game.coverImage.getHeight()+Animation.getFrameSize( sheet, hero.animAction, hero.animFrame)[1]+5, hero.animAction, hero.animFrame, false);

		//画出名字
		int iy = y + 3+ 55+game.coverImage.getHeight();
		GraphicsUtil.drawFrame( game.canvas, g, game.bigImage, x+17+10, iy, 32, 13,5, 0);
		String name = game.describeUnit(hero, true);
		iy = iy + 20;
		GraphicsUtil.drawShadowString(g, name, x+17+11+3, iy, 0xffffff, 0x4D4E4F, 0);
		//画出武器
		iy +=  (lineH+7);
		GraphicsUtil.drawFrame(game.canvas,g, game.bigImage, x+17+10, iy, 32, 13, 6,0);
		String weaponName=null;
		// Falls back to a placeholder label when no weapon is equipped.
		if( hero.equipped != null )
			weaponName = ItemTable.getTitle( hero.equipped, hero.equipped.slot, game);
		else	
			weaponName = "无装备";
		iy += 20;
		GraphicsUtil.drawShadowString(g, weaponName, x+17+11+3, iy , 0xffffff, 0x4D4E4F, 0);
		
		int ix = x+119+game.bigImage.getWidth()+5;
		iy =  y+game.coverImage.getHeight();
		// Draws five rows 30 px apart, each with a label frame i from bigImage, a two-part
		// crossbar and a value: level, mp, hp, attack, magic. Row 0 omits i*30 because it would be
		// zero.
		for( int i=0; i<5; ++i ){
			GraphicsUtil.drawFrame( game.canvas, g, game.bigImage, x+119, y+game.coverImage.getHeight()+30*i, 32, 13, i, 0);
			//画出横线
			GraphicsUtil.drawRegion(g, game.crossImage, 0, 0, game.crossImage.getWidth(), game.crossImage.getHeight(), 0, ix, iy+30*i-3, 0);
			GraphicsUtil.drawRegion(g, game.crossImage, 0, 0, game.crossImage.getWidth(), game.crossImage.getHeight(), 2, ix+game.crossImage.getWidth(), iy+30*i-3, 0);
			switch( i ){
			case 0:
				game.paintNumber( g, hero.level, ix+10, iy-3+5);
				break;
			case 1:
				game.paintNumber( g, hero.mp, ix+10, iy-3+5+i*30);
				break;
			case 2:
				game.paintNumber( g, hero.hp, ix+10, iy-3+5+i*30);
				break;
			case 3:
				game.paintNumber( g, hero.attack, ix+10, iy-3+5+i*30);
				break;
			case 4:
				game.paintNumber( g, hero.magic, ix+10, iy-3+5+i*30);
				break;
			}
		}
		// frameCounter/3%2 switches between 0 and 1 every 3 ticks, so the side arrows bob by one
		// pixel.
		GraphicsUtil.drawFrame(game.canvas, g, game.lrArrowImage, 0+game.frameCounter/3%2, game.canvas.getHeight()-14>>1, 8, 14, 0, 0 );
		GraphicsUtil.drawFrame(game.canvas, g, game.lrArrowImage, game.canvas.getWidth()-8-game.frameCounter/3%2, game.canvas.getHeight()-14>>1, 8, 14, 1, 0 );
		game.drawArrows( g, true, true );
	}
	
	void release() {
		// The animation sheet is freed only when game.backSlots is null; otherwise it is kept for
		// reuse.
		if( game.backSlots == null ){
			Animation.release( sheet );
			sheet = null;
		}
		
		hero = null;
		ItemTable.release();
		
        System.gc();
	}

	/**
	 * Draws the name, mp with level, and hp with experience in a panel four font lines tall. It
	 * returns that height so list pages start drawing below it, and it restores the caller's
	 * colour.
	 */
	int paintTopPanel(Graphics g){
		int color = g.getColor();
		int w = game.canvas.getWidth();
		int h = GameCanvas.font.getHeight();
		int panelH = h*4;	//顶部面板的高度取4行
		
		int x = 0;
		int y = 0;
		game.drawFramedPanel(g, x, y,
				w, panelH
				, 100, 0, 100, 255, 100, 100, 2, 2, true, game.backgroundImage, false);	
		x += 5; y += 5;
		g.setColor(0xffffff);
		
		//画出名字
		String name = game.describeUnit(hero,true);
		GraphicsUtil.drawShadowString(g, name, x+5, y, 0xffffff, 0x4D4E4F, 0);
		int usedW= GameCanvas.font.stringWidth(name);
		BattleUnit.raceName(BattleUnit.monsterRace(hero.kind, game));
		usedW = usedW+36;
		
		g.setColor(0xFFFFFF);
		// paintNumberPair draws its fifth argument first, so hero.mp comes before displayMp; the
		// level is placed 5 px after the width it returns.
		usedW = paintNumberPair( g, x, y+h, hero.displayMp, hero.mp, true);
		game.drawLevel(g, hero.level, x + 5 + usedW, y + h);
		
		// The hp pair sits on the third line, and the exp/nextExp pair follows it using the width
		// just returned.
		usedW = paintNumberPair( g, x, y+h*2, hero.displayHp, hero.hp, false);
		game.drawResourcePair(g, x + 5 + usedW, y + h * 2, hero.exp, hero.nextExp);
		
		g.setColor(color);
		
		return panelH;
	}
	
	// draws an icon followed by "_cur <separator> _max", returns the width used
	static int paintNumberPair( Graphics g, int x, int y, int _max, int _cur, boolean blue )
	{
		// Width is 27 for the icon and gap, plus the first number's width, plus 6 for the
		// separator, plus the second number's width; numbers 18 and 24 px wide give 75.
		int w = 0;
				
		GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.coinIcon, x, y, 22, 11, blue?0:2, 0 );
		w += 22+5;
		w += GameScreen.paintNumber( g, _cur, x+w, y+1 );
		GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.charsImage, x+w, y+1, 9, 10, 10, 0 );
		w += 5+1;
		w += GameScreen.paintNumber( g, _max, x+w, y+1 );
		
		return w;
	}
	
	/**
	 * Lists learned skills below the top panel, each with its title and cost, and puts the
	 * selector on the row equal to cursor. When there are no skills it shows a centred placeholder
	 * instead.
	 */
	void paintSkillList( Graphics g ){
		int color = g.getColor();
		int h = GameCanvas.font.getHeight();
		int topH = paintTopPanel(g);
		int height = game.canvas.getHeight()-topH;

		g.setColor(0xffffff);

		int slotCount = game.skillCount(  hero );
		
		//画出背景框
		int x = 0; int y = topH; int w = game.canvas.getWidth();
		game.drawFramedPanel(g, x, y,
				w, height
				, 100, 0, 100, 255, 100, 100, 2, 2, true, game.backgroundImage, false);					
		
		
		//画出特技的基本信息
		if( slotCount > 0 ){
			// Rows that fit are counted in whole font lines; a partly fitting row is not shown.
			int visibleRows = height / h;
			int lastline = slotCount;
			
			if( slotCount > visibleRows ){
				lastline = visibleRows;
			}
			
				
			int beg=0, end=0;
			// While cursor is in the first screenful the list starts at 0; after that, the first
			// row is chosen so the cursor sits on the last visible row. Example: 5 rows, 12
			// skills, cursor 7 gives beg 3 and end 8.
			if( cursor < visibleRows ){
				beg = 0;
				end = ( beg+visibleRows < slotCount?beg+visibleRows:slotCount );			
			}else{
				beg = (cursor - (visibleRows-1));
				end = ( beg+visibleRows < slotCount?beg+visibleRows:slotCount );
			}
			
			int iy = y + 3;
			for( int i=beg; i<end; ++i ){
				int type = hero.learnedSkills[i][0];
				if( cursor == i ){
					game.paintSelector( g, x+0+10, iy+10 + (h-game.cursorImage.getHeight() )/2, 0, game.frameCounter );
				}
				String text = SpriteLayer.getTitle(type, game)+
				" 消耗 " + (SpriteLayer.getCost(hero.learnedSkills[i][0], game));
		        g.setColor( 0xffffff );
		        GraphicsUtil.drawShadowString(g, text, x + 0 + 30 + 20, iy + 10, 0xffffff, 0x4D4E4F, 0 );
				
				iy+=h;
			}
			// The up arrow appears when rows are hidden above, and the down arrow when rows remain
			// past end.
			if( beg > 0  ){
				GraphicsUtil.drawFrame( game.canvas, g, game.arrowImage2, (game.canvas.getWidth()-14)>>1, y-6-game.frameCounter/6%2*2, 14, 8, 0, 0 );
			}
			if( end < slotCount  ){
				GraphicsUtil.drawFrame( game.canvas, g, game.arrowImage2, (game.canvas.getWidth()-14)>>1, y+height-(game.frameCounter/6%2*2), 14, 8, 1, 0 );
			}
		}else{
			String text = "无特技";
			GraphicsUtil.drawShadowString(g, text, x+((w-GameCanvas.font.stringWidth(text))>>1), y+20, 0xffffff, 0x4D4E4F, 0 ); 
		}
		GraphicsUtil.drawFrame(game.canvas, g, game.lrArrowImage, 0+game.frameCounter/3%2, game.canvas.getHeight()-14>>1, 8, 14, 0, 0 );
		GraphicsUtil.drawFrame(game.canvas, g, game.lrArrowImage, game.canvas.getWidth()-8-game.frameCounter/3%2, game.canvas.getHeight()-14>>1, 8, 14, 1, 0 );
		game.drawArrows( g, true, true );
		
		g.setColor(color);
	}
	
	/**
	 * Draws the weapon row first and then one row per entry in equipIds, h px apart and starting
	 * at topH+10. That spacing is what lets the selector at topH+10+cursor*h line up with row
	 * cursor.
	 */
	void paintEquipList(Graphics g){
		int color = g.getColor();
		int h = GameCanvas.font.getHeight();
		int topH = paintTopPanel(g);
		int height = game.canvas.getHeight()-topH;
		
		int x = 0; int y = topH; int w = game.canvas.getWidth();
		
		//画出背景框
		game.drawFramedPanel(g, x, y,
				w, height
				, 100, 0, 100, 255, 100, 100, 2, 2, true, game.backgroundImage, false);	
		g.setColor(0xffffff);
		
		x = 30;
		y = y + 10;
		GraphicsUtil.drawShadowString(g, "武器：", x, y, 0xffffff, 0x4D4E4F, 0 );
		x += 5;
		x += GameCanvas.font.stringWidth("武器:");
		if( hero.equipped != null ){
			// A filled slot shows its 16x16 icon frame with itemFrameImage over it, its title in
			// the item's colour, and then its size.
			GraphicsUtil.drawFrame( game.canvas, g, ItemTable.getIcon( hero.equipped.slot, game ), x,y,16,16,ItemTable.getIconFrame( hero.equipped.slot, game ),0);
			g.drawImage( game.itemFrameImage, x, y, 0 );
			x += 16+2;
			int[] rgb = ItemTable.getColor(hero.equipped.slot, game);
			g.setColor( rgb[0], rgb[1], rgb[2] );
			rgb=null;
			GraphicsUtil.drawShadowString( g, ItemTable.getTitle( hero.equipped,hero.equipped.slot, game),x, y, g.getColor(), 0x4D4E4F, 0  );
			g.setColor(0xffffff);
			x += 5;
			x+=GameCanvas.font.stringWidth( ItemTable.getTitle( hero.equipped,hero.equipped.slot, game) );
			game.paintNumber( g, hero.equipped.size, x, y+(h-12)/2 );
		}else{
			GraphicsUtil.drawShadowString(g, "无装备",x,y, 0xffffff, 0x4D4E4F, 0 );
		}
		
		for( int i=0; i<hero.equipIds.length; ++i ){			
			x = 30;
			y = y + h;
			GraphicsUtil.drawShadowString(g, ItemTable.getTypeName(hero.equipIds[i])+"：", x, y, 0xffffff, 0x4D4E4F, 0  );
			x += 5;
			x+=GameCanvas.font.stringWidth( ItemTable.getTypeName(hero.equipIds[i])+":" );
			// Each row finds its slot by looking up the equipment id in the hero, not by the loop
			// index.
			int idx = BattleUnit.indexOfEquip(hero, hero.equipIds[i]);	
			if( hero.equipments[idx] != null ){
				GraphicsUtil.drawFrame( game.canvas, g, ItemTable.getIcon( hero.equipments[idx].slot, game ), x,y,16,16,ItemTable.getIconFrame( hero.equipments[idx].slot, game ),0);
				g.drawImage( game.itemFrameImage, x, y, 0 );
				x += 16+2;
				int[] rgb = ItemTable.getColor(hero.equipments[idx].slot, game);
				g.setColor( rgb[0], rgb[1], rgb[2] );
				rgb=null;
				g.drawString( ItemTable.getTitle(hero.equipments[idx], hero.equipments[idx].slot, game), x, y, 0 );
				g.setColor(0xffffff);
				x += 5;
				x+=GameCanvas.font.stringWidth( ItemTable.getTitle( hero.equipments[idx],hero.equipments[idx].slot, game) );
				game.paintNumber( g, hero.equipments[idx].size, x, y+(h-12)/2 );
			}else{
				GraphicsUtil.drawShadowString( g, "无装备",x, y, 0xffffff, 0x4D4E4F, 0  );
			}
		}
		
		//精于武器
		GraphicsUtil.drawShadowString( g, "擅长武器："+ItemTable.getTypeName(BattleUnit.favoredWeapon(this.hero.kind, game)), 30,y+h,0xffffff, 0x4D4E4F, 0 );
		
		game.paintSelector( g, 3, topH+10+cursor*h, 0, game.frameCounter );
		
		GraphicsUtil.drawFrame(game.canvas, g, game.lrArrowImage, 0+game.frameCounter/3%2, game.canvas.getHeight()-14>>1, 8, 14, 0, 0 );
		GraphicsUtil.drawFrame(game.canvas, g, game.lrArrowImage, game.canvas.getWidth()-8-game.frameCounter/3%2, game.canvas.getHeight()-14>>1, 8, 14, 1, 0 );		
		game.drawArrows( g, true, true );
		
		g.setColor(color);
	}
	
	void paintCurrent(Graphics g){
		// Any menuState other than 0, 1, 2, 8 or 9 draws nothing.
		switch( menuState ){
		case 0:
			paintInfo(g);
			break;
		case 1:
			paintSkillList(g);
			break;
		case 2:
			paintEquipList(g);
			break;
		case 8:
			paintDescription(g);
			break;
		case 9:
			paintActionMenu(g);
			break;
		}
	}

	
	//描述
	void paintDescription(Graphics g){
		//画边框
		int w = game.canvas.getWidth()-10;
		// The box holds three text lines plus 18 px of padding, so maxLines below works out to 3
		// with no leftover.
		int h = GameCanvas.font.getHeight()*3+18;
		int x = (game.canvas.getWidth()-w)>>1;
		int y = ((game.canvas.getHeight()-h)>>1)-20;
		y = (game.canvas.getHeight()-h)>>1;
		
		game.drawFramedPanel(g, x+0, y, w, h, 100, 0, 100, 255, 100, 100, 2, 2, true, game.panelImage, false);	  
		//画描述文字
		int color = g.getColor();
		g.setColor(0xffffff);
		
		// Wrapping happens once per opening, since onKeySkillList clears lines; it uses the skill
		// under cursor and starts at the first line.
		if( lines== null ){
			 lines = GraphicsUtil.wrapText(SpriteLayer.getDescription(hero.learnedSkills[cursor][0], game), game.canvas.getWidth()-20, game.canvas);
			 lineScroll = 0;
		}
		if( lineScroll > 0 ){
			GraphicsUtil.drawFrame( game.canvas, g, game.lrArrowImage, x + (game.frameCounter/4%2)*2, y+((h-game.lrArrowImage.getHeight())>>1), 8, 14, 0, 0 );
		}
		// The right arrow shows while lines after lineScroll remain, and the left arrow once the
		// view has scrolled.
		if( lineScroll < (lines.length-1) ){
			GraphicsUtil.drawFrame( game.canvas, g, game.lrArrowImage, game.canvas.getWidth()-8-(game.frameCounter/4%2)*2, y+((h-game.lrArrowImage.getHeight())>>1), 8, 14, 1, 0 );
		}
		
		int maxLines = (h-18)/GameCanvas.font.getHeight();
		int leftover = h-18-maxLines*GameCanvas.font.getHeight();
		x = x + 0; y = y + 6;
		for( int i=0; i<maxLines; ++i ){
			if( lineScroll+i < lines.length )
				GraphicsUtil.drawMarkupString(game.canvas, g, lines[lineScroll+i], x+10, y+3+i*GameCanvas.font.getHeight()+leftover/2, 0 );
		}
		g.setColor( color );
		game.drawArrows( g, true, true );
	}

	/**
	 * Shows the item action list centred above a 40 px description bar at the bottom. The list
	 * width comes from the first label, which openItemMenu always puts first.
	 */
	void paintActionMenu(Graphics g){
		int h = GameCanvas.font.getHeight();
		int w = GameCanvas.font.stringWidth( actionNames[0] )+20*2;
		// The shift applies last, so the list is centred in the space above the bar; height 320,
		// font 16 and 3 labels give (320-40-68)>>1 = 106.
		int y = game.canvas.getHeight()-40-(h*actionNames.length+20) >>1;
		int x = (game.canvas.getWidth()-w)>>1;
		
		game.drawScrollList( g, actionNames, x+0, y, w, h*actionNames.length+20, actionCursor, game.panelImage, null, null);
		
		//画描述
		int barH=40;
		game.drawFramedPanel(g, 0, game.canvas.getHeight()-barH,
				game.canvas.getWidth(), barH
				, 100, 0, 100, 255, 100, 100, 2, 2, true, game.panelImage, false);
		
		// The item description is wrapped only when lines is null; openItemMenu does not clear it
		// itself.
		if( lines== null ){
			 lines = GraphicsUtil.wrapText(
					 ItemTable.describe( selectedItem, selectedItem.slot, game),
					 game.canvas.getWidth()-10, game.canvas );
			 lineScroll = 0;
		}
		if( lineScroll > 0 ){
			GraphicsUtil.drawFrame( game.canvas, g, game.lrArrowImage, 5 + (game.frameCounter/4%2)*2, game.canvas.getHeight()-barH+((barH-game.lrArrowImage.getHeight())>>1), 8, 14, 0, 0 );
		}
		if( lineScroll < (lines.length-1) ){
			GraphicsUtil.drawFrame( game.canvas, g, game.lrArrowImage, game.canvas.getWidth()-3-(game.frameCounter/4%2)*2, game.canvas.getHeight()-barH+((barH-game.lrArrowImage.getHeight())>>1), 8, 14, 1, 0 );
		}		

		// With a 16 px font, (40-3)/16 gives 2 lines, and the 5 px remainder is split to centre
		// them.
		int maxLines = (barH-3)/h;
		int leftover = barH-3-maxLines*h;
		x = 5; y = game.canvas.getHeight()-barH;
		g.setColor(0xffffff);
		for( int i=0; i<maxLines; ++i ){
			if( lineScroll+i < lines.length )
				GraphicsUtil.drawMarkupString(game.canvas, g, lines[lineScroll+i], x+5, y+3+i*h+leftover/2, 0 );
		}		
	}
	
	/**
	 * Maps a type to an icon frame, then draws the number after it and returns 25 plus the
	 * number's width. Types not listed fall back to frame 0, the same as type 10.
	 */
	static int paintSkillIcon( Graphics g, int x, int y, int num, int type ){
		int w = 0;
		int frame = 0;
		switch(type){
		case 1:
			frame = 2;
			break;
		case 2:
			frame = 4;
			break;
		case 4:
			frame = 1;
			break;
		case 5:
			frame = 3;
			break;
		case 6:
			frame = 5;
			break;
		case 10:
			frame = 0;
			break;
		case 7:
			frame = 6;
	        break;
		}
        GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.coinIcon, x, y, 22, 11, frame, 0);
		w = w + 22+3;
		w = w + GameScreen.paintNumber( g, num, x+w, y+1 );
		
		return w;	
	}	
	
	/**
	 * On the stats page all four directions change page, wrapping from 0 to 2 and back. cursor is
	 * reset because each page indexes a different list.
	 */
	void onKeyPage(int key){
		switch( key ){
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_UP:
		case KeyCodes.KEY_2:
		case KeyCodes.KEY_4:
			menuState--;
			if( menuState < 0 ){
				menuState = 2;
			}
			cursor = 0;
			break;
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_DOWN:
		case KeyCodes.KEY_6:
		case KeyCodes.KEY_8:
			menuState++;
			if( menuState >= 3 ){
				menuState = 0;
			}
			cursor = 0;
			break;
		case KeyCodes.KEY_SOFT1:
		case KeyCodes.KEY_SELECT:
		case KeyCodes.KEY_5:
			game.closeHeroDetail();
			break;
		case KeyCodes.KEY_BACK:
			game.closeHeroDetail();
			break;
		}		
	}
	
	/**
	 * Up and down move cursor here, so only left, right, 4 and 6 change page.
	 */
	void onKeySkillList( int key ){
		int slotCount = game.skillCount( hero );
		
		switch( key ){
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_4:
			menuState--;
			if( menuState < 0 ){
				menuState = 2;
			}
			cursor = 0;
			break;
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_6:
			menuState++;
			if( menuState >= 3 ){
				menuState = 0;
			}
			cursor = 0;
			break;	
		case KeyCodes.KEY_SOFT1:
		case KeyCodes.KEY_SELECT:
		case KeyCodes.KEY_5:
			// Opening the description clears lines so the next paint wraps the text for the
			// selected skill; with no skills the detail view closes instead.
			if( slotCount > 0 ){
				menuState = 8;
				lines = null;
			}else{
				game.closeHeroDetail();
			}
			break;
		case KeyCodes.KEY_BACK:
			game.closeHeroDetail();
			break;
		case KeyCodes.KEY_UP:
		case KeyCodes.KEY_2:
			// With no skills, moving is skipped so cursor cannot become -1.
			if( slotCount == 0 ){
				break;
			}
			
			cursor--;
			if( cursor < 0 ){
				cursor = slotCount-1;
			}
			break;
		case KeyCodes.KEY_DOWN:
		case KeyCodes.KEY_8:
			if( slotCount == 0 ){
				break;
			}		
			
			cursor++;
			if( cursor >= slotCount ){
				cursor = 0;
			}			
			break;
		}
	}
	
	/**
	 * Builds the action list: unequip always, discard only when the item's group type is
	 * droppable, and a back entry last. It then switches to the action overlay.
	 */
	void openItemMenu(ItemTable info){
		selectedItem = info;
		Vector vector = new Vector();
		vector.addElement("卸下装备");
		if ((ItemTable.types[ItemTable.getGroup(info.slot, game)]).droppable){
			vector.addElement("丢弃装备");
		}
		vector.addElement("返回");
		actionNames = new String[vector.size()];
		vector.copyInto(actionNames);
		vector.removeAllElements();
		 vector = null;
		 menuState = 9;
	}
	
	/**
	 * Resets the action cursor, then opens the menu for the weapon (cursor 0) or
	 * equipments[cursor-1]. An empty slot leaves the page unchanged.
	 */
	void openSelectedItem(){
		ItemTable info = null;
		
		this.actionCursor = 0;
		switch( cursor ){
		case 0:
			info = hero.equipped;
			break;
		default:
			info = hero.equipments[cursor-1];
		}
		
		if( info != null ){
			openItemMenu( info );
		}
	}

	
	/**
	 * The cursor runs from 0 to equipIds.length inclusive to cover the weapon row plus one row per
	 * slot; with 4 slots, up from 0 goes to 4.
	 */
	void onKeyEquip( int key ){
		switch( key ){
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_4:
			menuState--;
			if( menuState < 0 ){
				menuState = 2;
			}
			cursor = 0;
			break;
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_6:
			menuState++;
			if( menuState >= 3 ){
				menuState = 0;
			}
			cursor = 0;
			break;	
		case KeyCodes.KEY_SOFT1:
		case KeyCodes.KEY_SELECT:
		case KeyCodes.KEY_5:
			openSelectedItem();
			break;
		case KeyCodes.KEY_BACK:
			game.closeHeroDetail();
			break;
		case KeyCodes.KEY_UP:
		case KeyCodes.KEY_2:		
			cursor--;
			if( cursor < 0 ){
				cursor = hero.equipIds.length;
			}
			break;
		case KeyCodes.KEY_DOWN:
		case KeyCodes.KEY_8:
			cursor++;
			if( cursor >= hero.equipIds.length+1 ){
				cursor = 0;
			}			
			break;
		}
	}
	
	void onKey( int key ){
		switch( menuState ){
		case 0:
			onKeyPage( key );
			break;
		case 1:
			onKeySkillList(key);
			break;
		case 2:
			onKeyEquip(key);
			break;
		case 8:
			onKeyDescription( key );
			break;
		case 9:
			onKeyActions( key );
			break;
		}
	}
	
	/**
	 * Returns to the equipment page, the only page that opens the action menu, and clears lines so
	 * the next overlay wraps new text. cursor is kept, so the same row stays selected.
	 */
	void reset(){
		actionNames = null;
		selectedItem = null;
		lines = null;
		menuState = 2;
	}
	
	/**
	 * Scrolls one wrapped line per key, wrapping at both ends. Back and select return to the skill
	 * list and drop the wrapped text.
	 */
	void onKeyDescription( int key ){
		switch( key ){
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_4:
			lineScroll--;
			if( lineScroll < 0 ){
				lineScroll = lines.length-1;
			}
			break;
		case KeyCodes.KEY_BACK:
			menuState = 1;
			lines=null;
			break;
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_6:
			lineScroll++;
			if( lineScroll >= lines.length ){
				lineScroll = 0;
			}			
			break;
		case KeyCodes.KEY_SOFT1:
		case KeyCodes.KEY_SELECT:
		case KeyCodes.KEY_5:
			menuState = 1;
			lines=null;			
			break;
		}
		
	}
	
	/**
	 * Left and right scroll the description, up and down move the action cursor with wrap-around,
	 * and select runs the chosen action.
	 */
	void onKeyActions( int key ){
		switch( key ){
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_4:
			lineScroll--;
			if( lineScroll < 0 ){
				lineScroll = lines.length-1;
			}
			break;
		case KeyCodes.KEY_BACK:
			reset();
			break;
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_6:
			lineScroll++;
			if( lineScroll >= lines.length ){
				lineScroll = 0;
			}
			break;
		case KeyCodes.KEY_SOFT1:
		case KeyCodes.KEY_SELECT:
		case KeyCodes.KEY_5:
			runAction();
			break;
		case KeyCodes.KEY_UP:
		case KeyCodes.KEY_2:
			actionCursor--;
			if( actionCursor < 0 ){
				actionCursor = actionNames.length-1;
			}			
			break;
		case KeyCodes.KEY_DOWN:
		case KeyCodes.KEY_8:
			actionCursor++;
			if( actionCursor >= actionNames.length ){
				actionCursor = 0;
			}			
			break;		
		}
	}
	
	/**
	 * Each action takes effect only on a call made while game.confirmed is true, and that call
	 * clears the flag first; otherwise it only shows a prompt.
	 */
	void runAction(){
		String action = actionNames[actionCursor];
		if( action.equals("返回") ){
			reset();
		}
		else if( action.equals("卸下装备") ){
			if( game.confirmed == false ){
				game.enterMessageState("是否确定卸下 " + (ItemTable.getTitle( selectedItem, selectedItem.slot, game)) + " ?");
			}else{
				game.confirmed = false;
				int type = ItemTable.getGroup(this.selectedItem.slot, this.game);
				// Group 7 items also remove their granted skill from the hero, unless the id
				// equals the 0xffffffff marker.
				if( type == 7 ){
					int skillId = ItemTable.getSkillId(selectedItem.slot, this.game );
					if( skillId != 0xffffffff )
						BattleUnit.removeSkill(hero, skillId);
				}
				// A weapon clears the weapon slot; anything else clears the equipments entry found
				// by its group id.
				if( ItemTable.isWeapon(this.selectedItem.slot, this.game) ){
					hero.equipped = null;
				}else{
					int idx = BattleUnit.indexOfEquip(hero,type);	
					hero.equipments[idx] = null;
				}
				BattleUnit.recalcStats(hero);
				// Unequipping returns the item to the game's list for its group; discarding skips
				// this step, so the item is dropped.
				game.getEntityList(ItemTable.getGroup(this.selectedItem.slot, this.game)).addElement(this.selectedItem);
				reset();
				game.queueText("已经卸下放回行囊", null);
			}
		}
		else if( action.equals("丢弃装备") ){
			if( game.confirmed == false ){
				game.enterMessageState("是否确定丢弃 " + (ItemTable.getTitle( selectedItem, selectedItem.slot, game)) + " ?");
			}else{
				game.confirmed = false;
				int type = ItemTable.getGroup(this.selectedItem.slot, this.game);
				if( type == 7 ){
					int skillId = ItemTable.getSkillId(selectedItem.slot, this.game );
					if( skillId != 0xffffffff )
						BattleUnit.removeSkill(hero, skillId);
				}
				if( ItemTable.isWeapon(this.selectedItem.slot, this.game) ){
					hero.equipped = null;
				}else{
					int idx = BattleUnit.indexOfEquip(hero,type);	
					hero.equipments[idx] = null;
				}
				BattleUnit.recalcStats( hero );
				reset();
				game.queueText("已经丢弃", null);
			}
		}		
	}
}
