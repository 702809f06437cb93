/*
 * Runs the raft game on a full-screen canvas. A Timer calls tick() through TickTask every 100 ms.
 * tick() moves the raft, checks collisions, the time limit and the end of the board, then repaints
 * at once. The fields state and stateCounter act as two tick counters: state counts up after a
 * lost life until loseLife() places the raft again, and stateCounter clears the overlay message
 * after about 16 ticks. paint() draws the board in layers, then the HUD and the pause or game-over
 * overlay, while keyPressed() feeds paddle codes to the raft and handles pause and quit.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PlayCanvas extends FullCanvas {
	Rapids app;
	Image[] images;
	/**
	 * Indices into images; IMAGE_COUNT sizes that array, so it must stay one past the highest
	 * index.
	 */
	static final int IMAGE_YES=0;
	static final int IMAGE_NO=1;
	static final int IMAGE_SCORE=2;
	static final int IMAGE_TOP_SCORE=3;
	static final int IMAGE_LEVEL=4;
	static final int IMAGE_LIVES=5;
	static final int IMAGE_PAUSED=6;
	static final int IMAGE_QUIT=7;
	static final int IMAGE_CONTINUE=8;
	static final int IMAGE_OUT_OF_TIME=9;
	static final int IMAGE_GATE_MISSED=10;
	static final int IMAGE_GATES_MISSED=11;
	static final int IMAGE_GAME_OVER=12;
	static final int IMAGE_TIME=13;
	static final int IMAGE_COUNT=14;
	static final int FIELD_SPAN = 38;
	static final int FIELD_EXTENT = FIELD_SPAN;
	
	/**
	 * Horizontal shift applied in paint() to both the raft and its paddle splashes.
	 */
	static final int SPRITE_OFFSET = -8;

	Image borderTop;
	Image borderBottom;
	Image[] digitImages;
	Raft player;
	Board level;
	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * state 0 means normal play; a value above 0 counts ticks of the lost-life sequence, and above
	 * 15 it triggers loseLife().
	 */
	int height, width, state=0;
	int stateCounter = 0;
	long ticks = 0;
	Image message;
	/**
	 * Colour set 0..3, advanced by nextColor() every third finished level and passed to every
	 * board draw and sprite collision test.
	 */
	int imageSet=0;
	int lives = 3;
	TickTask tickTask = new TickTask(this);
	Timer timer = new Timer();
	boolean paused = false, painting = false, ticking = false;
	Image lifeImage;



	/**
	 * Copies the label into a new mutable image and stamps the number right-aligned at x=42; for
	 * 12, the '2' ends at x=42 and the '1' at x=36.
	 */
	public Image makeLevelImage(int level)
	{
		Image img = Image.createImage(images[IMAGE_LEVEL].getWidth(), images[IMAGE_LEVEL].getHeight());
		Graphics g = img.getGraphics();
		g.drawImage(images[IMAGE_LEVEL], 0, 0, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, level, digitImages, 42, 2);
		return img;
	}

	/**
	 * Same as makeLevelImage, but the count ends at x=9, left of the label text.
	 */
	public Image makeGatesMissedImage(int gatesMissed)
	{
		Image img = Image.createImage(images[IMAGE_GATES_MISSED].getWidth(), images[IMAGE_GATES_MISSED].getHeight());
		Graphics g = img.getGraphics();
		g.drawImage(images[IMAGE_GATES_MISSED], 0, 0, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, gatesMissed, digitImages, 9, 2);
		return img;
	}

	/**
	 * Resets to level index 0 with three lives, then takes one, so lives counts the spares left (3
	 * becomes 2), matching loseLife().
	 */
	public void startLevel()
	{
		level.level = 0;
		resetLives();
		level.restart();
		lives--;
		ticks = 0;
		player.time = timeLimit(level.level, level.segmentTypes.length-2);
		state = 0;
		player.tileX = width/2;
		player.tileY = height/2-12;
		player.frame = 0;
		stateCounter = 1;
		imageSet = 0;
		ticks = 0;
		paused = false;
		message = makeLevelImage(level.level+1);

	}

	/**
	 * Strictly greater, so tying the stored top score does not count as new.
	 */
	public boolean isNewTopScore(long score)
	{
		return score > app.topScore;
	}


	/**
	 * Only records the new top values in memory; they reach storage when Rapids.save() runs from
	 * exitSelected(). The score screen gets current and a 3000 ms delay.
	 */
	public void showGameOver(Displayable current, long score, int level)
	{
		app.topScore = score;
		app.topLevel = level;
		System.gc();
		app.showTopScore(current, 3000);
	}

	/**
	 * Does not take a life, unlike startLevel() and loseLife().
	 */
	public void resetLives()
	{
		message = null;
		lives = 3;
		player.score = 0;
		level.reset();
	}

	/**
	 * The life is taken and the clock refilled before the game-over test. Below zero, the game
	 * pauses so paint() shows the game-over image, and the top score is only replaced if beaten.
	 * Otherwise the raft returns to the centre and the level banner shows for stateCounter's run.
	 */
	public void loseLife()
	{
		lives--;
		ticks = 0;
		player.time = timeLimit(level.level, level.segmentTypes.length-2);

		if(lives < 0)
		{
			setPaused(true);
			if(isNewTopScore(player.score))
				showGameOver(this, player.score, level.getLevelNumber());
			return;
		}
		
		state = 0;
		player.tileX = width/2;
		player.tileY = height/2-12;
		player.frame = 0;
		level.reset();
		message = makeLevelImage(level.level+1);
		stateCounter = 1;
	}

    /**
     * Board and raft are sized to the canvas before images load. An IOException stops loading at
     * the failing file, leaving later entries null, and is only logged.
     */
    public PlayCanvas(Rapids app) {
		this.app = app;
        height = getHeight();
        width = getWidth();
		level = new Board(width, height);
		player = new Raft(level, width/2, height/2-12, width, height);
		try
		{
			lifeImage = Image.createImage("/life.png");

			borderTop = Image.createImage("/border_top.png");
			borderBottom = Image.createImage("/border_bottom.png");
			
			images = new Image[IMAGE_COUNT];
			images[IMAGE_YES] = Image.createImage("/yes.png");
			images[IMAGE_NO] = Image.createImage("/no.png");
			images[IMAGE_SCORE] = Image.createImage("/score.png");
			images[IMAGE_TOP_SCORE] = Image.createImage("/top_score.png");
			images[IMAGE_LEVEL] = Image.createImage("/level.png");
			images[IMAGE_LIVES] = Image.createImage("/lives.png");
			images[IMAGE_PAUSED] = Image.createImage("/paused.png");
	        images[IMAGE_QUIT] = Image.createImage("/quit.png");
    	    images[IMAGE_CONTINUE] = Image.createImage("/continue.png");
	        images[IMAGE_OUT_OF_TIME] = Image.createImage("/out_of_time.png");
    	    images[IMAGE_GATE_MISSED] = Image.createImage("/1_gate_missed.png");
	        images[IMAGE_GATES_MISSED] = Image.createImage("/gates_missed.png");
    	    images[IMAGE_GAME_OVER] = Image.createImage("/game_over.png");
	        images[IMAGE_TIME] = Image.createImage("/time.png");

	        digitImages = new Image[10];
   		    for(int i=0; i<10; i++)
			{
       		    digitImages[i] = Image.createImage("/"+i+".png");
        	}
    	}
		catch (IOException e)
		{
			System.out.println("Error: Image.createImage(/life.png) failed. " + e);
		}
		System.gc();

        // The first tick runs 100 ms after construction, and the rest every 100 ms.
        timer.schedule(tickTask, 100, 100);
		
		// Takes the first life (3 becomes 2) and places the raft.
		loseLife();
	}
		

	public synchronized void tick()
	{
		// While paused, the clock, message timer and raft all stay frozen.
		if(paused)
			return;

		ticking = true;
        ticks++;
		// Starting at 1, the counter reaches 16 and is cleared on the following tick, so a message
		// lasts about 1.6 s.
		if(stateCounter>0)
		{
			if(stateCounter>15)
			{
				stateCounter = 0;
				message = null;
			}
			else
				stateCounter++;
		}

		if(state>15)
		{
			loseLife();
			ticking = false;
			return;
		}

		// During the lost-life sequence the raft is not updated; only the counter that paint()
		// uses for blinking advances.
		if(state>0)
        {
            state++;
        }
        else
        {
			// One time unit per 100 ms tick; the HUD shows time/10, so roughly seconds.
			player.time--;
			player.update();
			// The finish is reached when on the last segment, with scrollOffset below 12, and the
			// raft's 24x24 box touches a tile of type 1.
			if(level.segment == level.segmentTypes.length-1 && level.scrollOffset < 12 && level.hasTileType(player.tileX, player.tileY, 24, 24, 1))
			{		
				// Counts type-4 tiles left anywhere in the board area, 144 wide and 144 per
				// segment; any left starts the lost-life sequence.
				int gatesMissed = level.countTilesOfType(0, 0, 144, level.segmentTypes.length*12*12, 4);
				if(gatesMissed > 0)
				{
					state = 1;
					player.tileY-=12;
					level.advanceScroll(-12);
					
					// player lost a life
					if(gatesMissed == 1)
						message = images[IMAGE_GATE_MISSED];
					else
						message = makeGatesMissedImage(gatesMissed);
				}
				else
				{
					// The bonus is the next level number times the time left; at level index 2
					// with 300 left it adds 900.
					player.score+=(level.level+1)*player.time;
					level.nextLevel();
					message = makeLevelImage(level.level+1);
					stateCounter = 1;
					level.restart();
					// phase counts finished levels; every third wraps to 0 and moves to the next
					// colour set.
					level.phase++;
					if(level.phase>2)
					{
						level.phase = 0;
						imageSet = nextColor();
					}
					
					player.tileY = height/2-12+level.scrollOffset;
					player.time = timeLimit(level.level, level.segmentTypes.length-2);
				}
			}
			else
			{
				boolean collision = false;
				// A two-stage test: a box test against the current segment without a mask, and
				// only on a hit the raft is rendered into a 28x28 4444 ARGB buffer and tested
				// again with that pixel mask, the box grown by 2 on each side.
				if(level.segment<level.segmentTypes.length-1 && level.collidesWithSprite(player.tileX, player.tileY, 24, 24, level.segment, null, imageSet))
				{
					int stride = 28;
					short[] pixels = new short[stride*stride];

					Graphics g2 = DirectUtils.createImage(stride, stride, 0xffffff).getGraphics();
					DirectGraphics dg = DirectUtils.getDirectGraphics(g2);
					dg.setARGBColor(0xffffff);
					player.draw(dg, 0, 0);
					dg.getPixels(pixels, 0, stride, 0, 0, stride, stride, DirectGraphics.TYPE_USHORT_4444_ARGB);			
					collision = level.segment<level.segmentTypes.length-1 && level.collidesWithSprite(player.tileX-2, player.tileY-2, 28, 28, level.segment, pixels, imageSet);
				}
				// Same test against the next segment, guarded so segment+1 stays below the last
				// segment index.
				if(level.segment<level.segmentTypes.length-2 && level.collidesWithSprite(player.tileX, player.tileY, 24, 24, level.segment+1, null, imageSet))
				{
					int stride = 28;
					short[] pixels = new short[stride*stride];

					Graphics g2 = DirectUtils.createImage(stride, stride, 0xffffff).getGraphics();
					DirectGraphics dg = DirectUtils.getDirectGraphics(g2);
					dg.setARGBColor(0xffffff);
					player.draw(dg, 0, 0);
					dg.getPixels(pixels, 0, stride, 0, 0, stride, stride, DirectGraphics.TYPE_USHORT_4444_ARGB);
					collision |= level.segment<level.segmentTypes.length-2 && level.collidesWithSprite(player.tileX-2, player.tileY-2, 28, 28, level.segment+1, pixels, imageSet);
				}


				if(collision)
					state = 1;
				else
				{
					// Running out of time is only checked when there was no collision this tick.
					if(player.time <= 0)
					{
						// player lost a life
						message = images[IMAGE_OUT_OF_TIME];
						state = 1;
					}
				}
			}
		}
		ticking = false;
		// serviceRepaints() blocks until paint() has run, so each tick's frame is drawn before the
		// next tick.
		repaint();
		serviceRepaints();
    }

	/**
	 * Cycles 0..3; for example 3 becomes 0.
	 */
	public int nextColor()
	{
		return (imageSet+1)%4;
	}


	/**
	 * A base of 50 plus a bonus that shrinks with level, times segments: level 0 gives 160 per
	 * segment, 3 gives 120, 6 and 8 give 80, 9 gives 70, and 11 and up give 50; level 9 with 5
	 * segments yields 350.
	 */
	public static int timeLimit(int level, int segments)
	{
		int time = 50;

		if(level<2)
			time += 110;
		else if(level<5)
			time += 70;
		else if(level<8)			
			time += 30;
		else if(level*10<110)
			time += 110-level*10;

		return time*segments;
	}


    protected void paint(Graphics g) {
		painting = true;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
		// Draw order sets the layers: the segments pass with 6 goes under the raft, the pass with
		// 4 over it, then borders and HUD on top.
		level.paint(g, dg, -level.scrollOffset, imageSet);
		level.drawBackdrop();
		level.drawSegments(dg, 6, imageSet);

		// the raft blinks while a lost life is being shown
		if(state<=10 && state%2 == 0)
		{
			// The clip is narrowed to a 3x3 spot at the paddle tip from the curve tables, so only
			// that patch of the 36x36 splash frame appears; it is reset after each splash so later
			// drawing is not cut.
			if(player.paddleCycle[player.leftPaddlePhase] == 1)
			{
				g.setClip(player.tileX+SPRITE_OFFSET-6+player.curveTable[0][(player.leftPaddleKeys&2) == 2?1:0][player.frame], player.tileY-6+player.curveTableShifted[0][(player.leftPaddleKeys&2) == 2?1:0][player.frame]-level.getAbsolutePosition(), 3, 3);

				dg.drawPixels(player.splashFrames[0], true, 0, 36, player.tileX+SPRITE_OFFSET-6, player.tileY-6-level.getAbsolutePosition(), 36, 36, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				g.setClip(0, 0, getWidth(), getHeight());
			}
			if(player.paddleCycle[player.rightPaddlePhase] == 1)
			{
				g.setClip(player.tileX+SPRITE_OFFSET-6+player.curveTable[1][(player.rightPaddleKeys&2) == 2?1:0][player.frame], player.tileY-6+player.curveTableShifted[1][(player.rightPaddleKeys&2) == 2?1:0][player.frame]-level.getAbsolutePosition(), 3, 3);
				dg.drawPixels(player.splashFrames[0], true, 0, 36, player.tileX+SPRITE_OFFSET-6, player.tileY-6-level.getAbsolutePosition(), 36, 36, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				g.setClip(0, 0, getWidth(), getHeight());
			}

			player.draw(dg, player.tileX+SPRITE_OFFSET-2, player.tileY-2-level.getAbsolutePosition());
		}
		level.drawSegments(dg, 4, imageSet);

        g.drawImage(borderTop, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderBottom, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

		// Score ends at x=101, the level number (shown 1-based) at x=165, and time/10 at (165,22).
		drawNumber(g, player.score, digitImages, 101, 5);
		drawNumber(g, level.level+1, digitImages, 165, 5);
		// At or below 100 the time blinks in 5-tick steps: 99..95 gives 19 (odd, hidden), 94..90
		// gives 18 (shown).
		if((player.time>100) || ((player.time/5)%2)==0)
			drawNumber(g, player.time/10, digitImages, 165, 22);
		
		// At most five life icons, laid side by side from x=43.
		for(int i=0; i<lives && i<5; ++i)
			g.drawImage(lifeImage, 43+i*lifeImage.getWidth(), 22, Graphics.TOP | Graphics.LEFT);

		g.setFont(font);
		// Once lives is negative, only the game-over image appears, not the message.
		if(message!=null && lives >= 0)
			g.drawImage(message, getWidth()/2, getHeight()/2-12, Graphics.HCENTER | Graphics.BOTTOM);

        if (paused)
        {
            g.setFont(font);
            if(lives<0)
                drawImageAt(g, IMAGE_GAME_OVER, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
            else
                drawImageAt(g, IMAGE_PAUSED, getWidth()/2, getHeight()/2, Graphics.HCENTER | (message==null?Graphics.BOTTOM:Graphics.TOP));
            drawImageAt(g, IMAGE_CONTINUE, 1, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            drawImageAt(g, IMAGE_QUIT, getWidth()+1, getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        }

		painting = false;
    }

    public void drawImageAt(Graphics g, int image, int x, int y, int anchor)
    {
       g.drawImage(images[image], x, y, anchor);
    }

	/**
	 * The do-while makes 0 draw one '0'. Digits go least significant first, each right-anchored 6
	 * px further left. number must be non-negative, as number%10 indexes the digit array.
	 */
	public void drawNumber(Graphics g, int number, Image[] images, int x, int y)
	{
		do
		{
			g.drawImage(images[number%10], x, y, Graphics.RIGHT | Graphics.TOP);
			number = number/10;
			x-=6;
		}while(number>0);
	}

    /**
     * Repaints at once so the overlay appears or disappears without waiting for a tick.
     */
    public void setPaused(boolean paused)
    {
        this.paused = paused;
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
		// Each number key sends a fixed code to Raft.handleKeys; 1 and 7 share one code, and 3 and
		// 9 share another.
		switch(keyCode)
		{
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM7:
			player.handleKeys(9);
			break;
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM9:
			player.handleKeys(5);
			break;
		case Canvas.KEY_NUM4:
			player.handleKeys(6);
			break;
		case Canvas.KEY_NUM6:
			player.handleKeys(10);
			break;
		// Toggles pause. At game over, lives and score are reset first, so continuing starts a
		// fresh run.
		case -6:
              if(paused && lives<0)
              	resetLives();
              setPaused(!paused);
              break;
		// While paused this quits: it shows the top-score screen leading to the menu if beaten,
		// otherwise goes straight to the menu. When not paused it only pauses.
		case -7:
   			if (paused)
   			{
				lives = 0;
				if(isNewTopScore(player.score))
					showGameOver(app.menu, player.score, level.getLevelNumber());
				else
  		        	app.display.setCurrent(app.menu);
                System.gc();
            }
            else
            {
                setPaused(true);
            }
            break;
        }
	}


    /**
     * Pauses whenever the canvas leaves the screen.
     */
    public void hideNotify()
    {
        setPaused(true);
    }

    /**
     * Runs on the Timer thread, so tick() runs there too.
     */
    static class TickTask extends TimerTask {
        private final PlayCanvas canvas;
        TickTask(PlayCanvas canvas) {
            this.canvas = canvas;
        }
        public void run() {
           canvas.tick();
        }
    }
}
