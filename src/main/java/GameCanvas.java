/*
 * Drives the game screen: a timer task calls update every 130 ms, which moves the raft, checks for
 * reaching the end of the course, missed gates, wall hits and running out of time, and then
 * repaints. paint draws the board layers, the raft with its paddle splashes, and a status display
 * of score, time, lives and messages. The fields state, messageTimer, paused and lives carry play
 * from tick to tick. A nonzero state runs a short failure sequence that ends in nextLevel spending
 * a life, and lives below zero means the game is over. Key presses steer the raft through
 * handleKeys, and two soft keys pause, continue or quit.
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

class GameCanvas extends FullCanvas {

    // TODO: Localize
    static final String levelPrefixLabel = "Level ";
    static final String timeLabel = "Time     ";
    static final String livesLabel = "Lives";
    static final String scoreLabel = "Score ";

    static final String gameOverLabel = "Game Over";
    static final String pausedLabel = "Paused";
    static final String continueLabel = "Continue";
    static final String quitLabel = "Quit";

    static final String outOfTimeMessage = "Out of Time!";
    static final String gatesMissedMessage = " Gates Missed!";
    static final String oneGateMissedMessage = "1 Gate Missed!";
    static final String yesLabel = "Yes";
    static final String noLabel = "No";
    static final String hiScoreLabel = "Hi-Score";
    // ///////

    // defaults
    static final int defaultZero = 0;
    static final int defaultZeroLong = 0;
    /**
     * Horizontal shift added to the raft's tileX when the raft and its splashes are drawn.
     */
    static final int spriteOffset = -8;

    Rapids midlet;

    Raft player;
    Board board;
    Timer timer;

    int height;
    int width;
    /**
     * 0 during normal play; from 1 it counts ticks of a failure sequence (see update), and paint
     * uses it to blink and then hide the raft.
     */
    int state;

    TickTask tickTask;
    int messageTimer;
    long tickCount;
    String message;
    boolean paused;
    /**
     * Animation frame passed to the board's sprite drawing and collision tests; it stays in 0..3
     * through nextFrame.
     */
    int frame;

    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    int lives;
    boolean painting;
    boolean updating;
    Image lifeImage;

    /**
     * Starts a new game at level 0. The lives decrement runs after resetGame sets lives to 3, so
     * play begins with 2 lives shown.
     */
    public void startLevel() {
        board.level = 0;
        resetGame();
        board.restart();
        lives--;
        tickCount = 0;
        // The time limit grows with the number of segments. See timeLimit for the per-segment
        // values.
        player.time = timeLimit(board.level, board.segmentTypes.length - 2);
        state = 0;
        player.tileX = width / 2;
        player.tileY = height / 2 - 12;
        player.frame = 0;
        messageTimer = 1;
        frame = 0;
        tickCount = defaultZeroLong;
        paused = false;
        message = levelPrefixLabel + (board.level + 1);
    }

    /**
     * Strictly greater, so a score equal to the stored top score is not recorded.
     */
    public boolean beatsTopScore(long rapidsScore) {
        return rapidsScore > midlet.topScore;
    }

    /**
     * Stores the score and level as the new top entry, then shows the top-score screen with the
     * given displayable and the value 3000.
     */
    public void endGame(Displayable displayable, long rapidsScore, int levelNumber) {
        midlet.topScore = rapidsScore;
        midlet.topLevel = levelNumber;
        System.gc();
        midlet.showTopScore(displayable, 3000);
    }

    public void resetGame() {
        message = null;
        lives = 3;
        player.score = defaultZero;
        board.reset();
    }

    /**
     * Despite the name, this spends a life and replays the current level: board.level is not
     * changed here, and the board is only reset. The first call, from the constructor, takes lives
     * from 3 to 2. The game ends on the call that takes lives below 0: play is paused and the
     * score is recorded only if it beats the top score.
     */
    public void nextLevel() {
        lives--;
        tickCount = defaultZeroLong;
        player.time = timeLimit(board.level, board.segmentTypes.length - 2);

        if (lives < 0) {
            setPaused(true);
            if (beatsTopScore(player.score)) {
                endGame(this, player.score, board.getLevelNumber());
            }
        } else {
            state = 0;
            player.tileX = width / 2;
            player.tileY = height / 2 - 12;
            player.frame = 0;
            board.reset();
            message = levelPrefixLabel + (board.level + 1);
            messageTimer = 1;
        }
    }

    /**
     * Width and height must be read before Board and Raft are built, because both take the screen
     * size. The raft starts centred horizontally, 12 pixels above the vertical centre.
     */
    public GameCanvas(Rapids midlet) {
        this.midlet = midlet;
        state = 0;
        messageTimer = 0;
        tickCount = 0;
        frame = 0;
        lives = 3;
        paused = false;
        painting = false;
        updating = false;

        tickTask = new TickTask(this);
        timer = new Timer();

        height = getHeight();
        width = getWidth();
        board = new Board(width, height);
        player = new Raft(board, width / 2, height / 2 - 12, width, height);

        // Load life icon
        try {
            lifeImage = Image.createImage("/life.png");
        } catch (IOException e) {
            // On failure lifeImage keeps its default value and construction carries on.
            System.out.println("Error: Image.createImage(/life.png) failed. " + e);
        }
        
        System.gc();

        // First tick after 130 ms, then one every 130 ms, each on the timer thread.
        timer.schedule(tickTask, 130, 130);
        nextLevel();
    }

    /**
     * Synchronized because the timer thread calls it. state 0 means normal play. From 1 it
     * counts ticks, and once it passes 15 (about 2 s) a life is spent. messageTimer counts the
     * same way and clears the message after about 16 ticks.
     */
    public synchronized void update() {
        // While paused the whole tick is skipped, so time, messages and the failure count all
        // stand still.
        if (paused) {
            return;
        }
        updating = true;
        tickCount++;
        if (messageTimer > 0) {
            if (messageTimer > 15) {
                messageTimer = 0;
                message = null;
            } else {
                messageTimer++;
            }
        }
        // After 15 more ticks of the failure sequence, a life is spent and the method returns
        // before the repaint below.
        if (state > 15) {
            nextLevel();
            updating = false;
            return;
        } else if (state > 0) {
            state++;
        } else {
            player.time--;
            player.update();

            // check for level completion
            if (board.segment == board.segmentTypes.length - 1 && board.scrollOffset < 12 && board.hasTileType(player.tileX,
                    player.tileY, 24, 24, 1)) {
                // Counts type-4 tiles left over the whole course: width 144, height of 144 per
                // segment. Each one is reported as a missed gate.
                int missedGates = board.countTilesOfType(0, 0, 144, board.segmentTypes.length * 12 * 12, 4);
                if (missedGates > 0) {
                    if (missedGates == 1) {
                        message = oneGateMissedMessage;
                    } else {
                        message = missedGates + gatesMissedMessage;
                    }
                    state = 1;

                    // push back
                    player.tileY = player.tileY - 12;
                    board.advanceScroll(-12);
                } else {
                    // Remaining time is the bonus, scaled by level: at level 2 with 300 ticks
                    // left, 3 × 300 = 900 points.
                    player.score += (board.level + 1) * player.time;
                    board.nextLevel();
                    message = levelPrefixLabel + (board.level + 1);
                    messageTimer = 1;

                    board.restart();
                    // phase counts 0, 1, 2 and wraps; on each wrap the animation frame advances
                    // one step.
                    board.phase++;
                    if (board.phase > 2) {
                        board.phase = 0;
                        frame = nextFrame();
                    }
                    player.tileY = height / 2 - 12 + board.scrollOffset;
                    player.time = timeLimit(board.level, board.segmentTypes.length - 2);
                }
            } else {
                boolean hitWall = false;
                // Two-stage wall test. First a 24x24 box test is made without pixel data. Only
                // when that reports a hit is the raft drawn into a 28x28 scratch image, and its
                // ARGB 4444 pixels are read back as a mask. The test is then redone on a 28x28 box
                // shifted 2 pixels up and left, to match the image.
                if (board.segment < board.segmentTypes.length - 1 && board.collidesWithSprite(player.tileX, player.tileY,
                    24, 24, board.segment, null, frame)) {
                    short[] scratchBuffer = new short[28 * 28];
                    Image scratchImage = DirectUtils.createImage(28, 28, 0xFFFFFF);
                    DirectGraphics scratchG = DirectUtils.getDirectGraphics(scratchImage.getGraphics());
                    scratchG.setARGBColor(0xFFFFFF);
                    player.draw(scratchG, 0, 0);
                    scratchG.getPixels(scratchBuffer, 0, 28, 0, 0, 28, 28, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    hitWall = board.segment < board.segmentTypes.length - 1 && board.collidesWithSprite(player.tileX - 2,
                        player.tileY - 2, 28, 28, board.segment, scratchBuffer, frame);
                }
                // The same test runs against the next segment, which the raft can overlap while
                // crossing a boundary. The length-2 bound keeps segment+1 below the last segment.
                if (board.segment < board.segmentTypes.length - 2 && board.collidesWithSprite(player.tileX,
                    player.tileY, 24, 24, board.segment + 1, null, frame)) {
                    short[] scratchBuffer = new short[28 * 28];
                    Image scratchImage = DirectUtils.createImage(28, 28, 0xFFFFFF);
                    DirectGraphics scratchG = DirectUtils.getDirectGraphics(scratchImage.getGraphics());
                    scratchG.setARGBColor(0xFFFFFF);
                    player.draw(scratchG, 0, 0);
                    scratchG.getPixels(scratchBuffer, 0, 28, 0, 0, 28, 28, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    hitWall |= board.segment < board.segmentTypes.length - 2 && board.collidesWithSprite(player.tileX - 2,
                        player.tileY - 2, 28, 28, board.segment + 1, scratchBuffer, frame);
                }
                // A wall hit starts the failure sequence without changing the message; running out
                // of time also sets the out-of-time message.
                if (hitWall) {
                    state = 1;
                } else if (player.time <= 0) {
                    message = outOfTimeMessage;
                    state = 1;
                }
            }
        }
        updating = false;
        repaint();
        serviceRepaints();
    }

    public int nextFrame() {
        return (frame + 1) % 4;
    }

    /**
     * Ticks allowed for a level: a per-segment base times the segment count. Level 0 with 5
     * segments gives 140 × 5 = 700 ticks (about 91 s at 130 ms). Level 3 gives 100 per segment,
     * level 8 gives 60 (80 < 90 adds 10), and level 9 and up gives 50.
     */
    public static int timeLimit(int level, int segments) {
        int base = 50;
        if (level < 2) {
            base += 90;
        } else if (level < 5) {
            base += 50;
        } else if (level < 8) {
            base += 10;
        } else if (level * 10 < 90) {
            base += 90 - (level * 10);
        }
        return base * segments;
    }

    /**
     * Drawing order sets the layering: board and backdrop, segment layer 6, then splashes and
     * raft, then segment layer 4 over the raft, then text on top.
     */
    protected void paint(Graphics g) {
        painting = true;
        int n;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        board.paint(g, dg, -board.scrollOffset, frame);
        board.drawBackdrop();
        board.drawSegments(dg, 6, frame);

        // During the failure sequence the raft shows only on even state values, so it blinks, and
        // it stays hidden once state passes 10.
        if (state <= 10 && state % 2 == 0) {
            // A splash is drawn only while that paddle's cycle entry is 1. The clip limits the
            // 36x36 splash sheet to a 3x3 window. The window's offset comes from curveTable,
            // indexed by side, by whether bit 1 of that paddle's keys is set, and by the raft
            // frame. The clip is restored to the full screen afterwards.
            if (player.paddleCycle[player.leftPaddlePhase] == 1) {
                g.setClip(spriteOffset + player.tileX - 6 + player.curveTable[0][(player.leftPaddleKeys & 2) == (1 << 1) ? 1 : 0][player.frame],
                    player.tileY - 6 - board.getAbsolutePosition() + player.curveTableShifted[0][(player.leftPaddleKeys & 2) == (1 << 1) ? 1 : 0][player.frame], 3, 3);
                dg.drawPixels(player.splashFrames[0], true, 0, 3 * 12, spriteOffset + player.tileX - 6,
                        player.tileY - 6 - board.getAbsolutePosition(), 12 * 3, 12 * 3, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                g.setClip(0, 0, getWidth(), getHeight());
            }
            if (player.paddleCycle[player.rightPaddlePhase] == 1) {
                g.setClip(spriteOffset + player.tileX - 6 + player.curveTable[1][(player.rightPaddleKeys & 2) == (1 << 1) ? 1 : 0][player.frame],
                    player.tileY - 6 - board.getAbsolutePosition() + player.curveTableShifted[1][(player.rightPaddleKeys & 2) == (1 << 1) ? 1 : 0][player.frame], 3, 3);
                dg.drawPixels(player.splashFrames[0], true, 0, 3 * 12, spriteOffset + player.tileX - 6,
                        player.tileY - 6 - board.getAbsolutePosition(), 12 * 3, 12 * 3, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                g.setClip(0, 0, getWidth(), getHeight());
            }
            player.draw(dg, player.tileX - 2 + spriteOffset, player.tileY - 2 - board.getAbsolutePosition());
        }

        board.drawSegments(dg, 4, frame);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);

        drawLabel(g, scoreLabel, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The score starts right after the label's pixel width, so label and number read as one
        // line.
        drawLabel(g, String.valueOf(player.score), g.getFont().stringWidth(scoreLabel), 0, Graphics.LEFT | Graphics.TOP);
        // The label ends in spaces, and the number is then drawn right-aligned over them.
        drawLabel(g, timeLabel, getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
        // At 100 ticks or less the number blinks in 5-tick steps: 100 to 95 shown, 99 to 95 hidden
        // by (time/5) = 19, 94 to 90 shown again.
        if (player.time > 100 || (player.time / 5) % 2 == 0) {
            drawLabel(g, String.valueOf(player.time / 10), getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
        }
        // Lives are drawn as icons from the bottom-left corner, one icon width apart.
        for (n = 0; n < lives; n++) {
            g.drawImage(lifeImage, 0 + (n * lifeImage.getWidth()), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }

        g.setFont(plainFont);
        if (message != null && lives >= 0) {
            int dx, dy;
            dx = getWidth() / 2;
            dy = getHeight() / 2 - 12;
            int anchor = Graphics.HCENTER | Graphics.BOTTOM;
            drawLabel(g, message, dx, dy, anchor);
        }

        if (paused) {
            g.setFont(plainFont);
            if (lives < 0) {
                drawLabel(g, gameOverLabel, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                // With a message showing (its bottom at height/2 − 12), "Paused" is drawn below
                // the centre line so the two do not overlap.
                drawLabel(g, pausedLabel, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | (message == null ? Graphics.BOTTOM : Graphics.TOP));
            }
            drawLabel(g, continueLabel, 1, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            drawLabel(g, quitLabel, getWidth() + 1, getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        }

        painting = false;
    }

    /**
     * Works out the top-left corner from the anchor itself, because it also fills a background box
     * behind the text. Example: RIGHT|TOP at x = 176 with text 30 wide gives dx = 146, and the box
     * spans 144 to 179.
     */
    public void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        int textHeight = g.getFont().getHeight();
        int textWidth = g.getFont().stringWidth(text);
        int dy = y;
        int dx = x;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            dy -= textHeight;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            dx -= textWidth;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            dx -= textWidth / 2;
        }
        g.setColor(0x053B91);
        g.fillRect(dx - 2, dy - 1, textWidth + 3, textHeight + 2);
        g.setColor(0xFFFFFF);
        g.drawString(text, dx, dy, Graphics.LEFT
                | Graphics.TOP);
    }

    /**
     * Draws digits right to left, each 6 pixels left of the last, with the given x as the right
     * edge. 305 draws 5, 0 and 3 at x, x−6 and x−12. The do-while still draws one "0" when the
     * number is 0.
     */
    public void drawNumber(Graphics g, int number, Image[] nums, int x, int y) {
        int d = 0;
        int n = number;
        int dx = x;
        do {
            d = n % 10;
            g.drawImage(nums[d], dx, y, Graphics.RIGHT | Graphics.TOP);
            n /= 10;
            dx -= 6;
        } while (n > 0);
    }

    public void setPaused(boolean flag) {
        paused = flag;
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM7:
                // Each steering key passes a fixed flag code to handleKeys; paint reads bit 1 of
                // the paddle key state when placing splashes.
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
            // The key whose label is drawn bottom right as Quit. The first press only pauses. A
            // press while paused sets lives to 0, then goes to the top-score screen if the score
            // beats the record, and to the menu if it does not.
            case -7:
                // Quit
                if (paused) {
                    lives = 0;
                    if (beatsTopScore(player.score)) {
                        endGame(midlet.menu, player.score, board.getLevelNumber());
                    } else {
                        midlet.display.setCurrent(midlet.menu);
                    }
                    System.gc();
                } else {
                    setPaused(true);
                }
                break;
            // The key labelled Continue, bottom left. After a game over it resets lives and score
            // before unpausing. When not paused, it pauses.
            case -6:
                // Continue
                if (paused) {
                    if (lives < 0) {
                        resetGame();
                    }
                }
                setPaused(!paused);
                break;
        }
    }

    /**
     * Pausing when the canvas is hidden makes the timer's ticks return at once until play resumes.
     */
    public void hideNotify() {
        setPaused(true);
    }

    /**
     * Bridges the Timer to the canvas: each run calls the synchronized update on the timer thread.
     */
    static class TickTask extends TimerTask {

        private final GameCanvas gameCanvas;

        TickTask(GameCanvas gameCanvas) {
            this.gameCanvas = gameCanvas;
        }

        public void run() {
            gameCanvas.update();
        }
    }
}
