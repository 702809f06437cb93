/*
 * Plays the game screen from the menu's Start with the canvas timer cancelled, so each step of
 * play happens only when the test calls tick() and a test can count steps exactly. River places
 * the raft at rest and finds generated tiles; the tests use type 4 for gates, 5 for beach balls
 * and 6 for hazards. After a known number of ticks they check the raft's position and speed,
 * score, time, lives, the state counter, the message image, the level's segments and the view's
 * scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The jobs of the play screen, played from the menu's Start. The test stands in for the
 * canvas' timer and calls tick() itself.
 */
public class PlayTest
{
    /**
     * Set by play(), so tests can reach the menu and the recorded top score and level.
     */
    private Rapids rapids;

    private PlayCanvas play() throws InterruptedException
    {
        rapids = Emulator.startToMenu();
        // The canvas is taken and its timer cancelled before Start, so that no timer tick runs
        // between the test's own calls.
        PlayCanvas canvas = rapids.game;
        canvas.timer.cancel();
        Emulator.select(rapids.menu, "Start");
        Emulator.await(rapids, PlayCanvas.class, 2000);
        return canvas;
    }

    /** Starts from the menu, then generates the river of another level in place of the first. */
    private PlayCanvas play(int level) throws InterruptedException
    {
        PlayCanvas canvas = play();
        canvas.level.level = level;
        // restart regenerates the river for the level number set just before it.
        canvas.level.restart();
        return canvas;
    }

    private static void ticks(PlayCanvas canvas, int n)
    {
        for (int i = 0; i < n; i++)
            canvas.tick();
    }

    /** Puts the raft at rest just above the finish band of the last segment. */
    private static void beforeFinish(PlayCanvas canvas)
    {
        // The y is one pixel above where the view would sit at the very end of the last segment:
        // with 3 segments and a 128-pixel canvas it is 2 * 144 + 64 - 13 = 339, giving a view of
        // 287, segment 1 with offset 143.
        River.place(canvas, canvas.width / 2, (canvas.level.segmentTypes.length - 1) * 144 + canvas.height / 2 - 13);
    }

    /** Marks every gate of the level passed, as passing it does. */
    private static void passAllGates(Board board)
    {
        // Covers the whole level, 144 wide by 144 per segment, setting every type-4 tile to state
        // 2.
        board.setTileState(0, 0, 144, board.segmentTypes.length * 144, 4, Board.packTile(4, 2));
    }

    @Test
    public void startingALevel() throws Exception
    {
        PlayCanvas canvas = play();

        assertEquals(2, canvas.lives);
        assertEquals(0, canvas.level.level);
        // The time limit takes the level and the segment count less the two end segments.
        assertEquals(PlayCanvas.timeLimit(0, canvas.level.segmentTypes.length - 2), canvas.player.time);
        assertEquals(64, canvas.player.tileX);
        // Row 52 is half of the 128-pixel canvas less 12, with the view at the top of the river.
        assertEquals(52, canvas.player.tileY);
        assertFalse(canvas.paused);
        // The start message lasts 15 ticks and is gone after the 16th.
        ticks(canvas, 15);
        assertNotNull(canvas.message);
        canvas.tick();
        assertNull(canvas.message);
    }

    @Test
    public void theCurrentCarriesTheRaftAndThePaddlesTurnIt() throws Exception
    {
        PlayCanvas canvas = play();
        Raft raft = canvas.player;

        // The level starts on the falls: 6 px a tick, and the view goes with the raft.
        canvas.tick();
        // 52 + 6 = 58, and the view moves by the same 6.
        assertEquals(58, raft.tileY);
        assertEquals(6, canvas.level.getAbsolutePosition());

        // Slow water below the falls: 1 px a tick.
        River.place(canvas, 64, 96);
        // From 96 the slow water gives 97, and the view follows to 97 - 52 = 45.
        canvas.tick();
        assertEquals(97, raft.tileY);
        assertEquals(97 - 52, canvas.level.getAbsolutePosition());

        // Each key turns the raft a step and paddles on one side.
        int[][] keys = {{Canvas.KEY_NUM1, 15, 3, 7}, {Canvas.KEY_NUM7, 15, 3, 7}, {Canvas.KEY_NUM3, 1, -3, 7},
                {Canvas.KEY_NUM9, 1, -3, 7}, {Canvas.KEY_NUM4, 1, 3, -7}, {Canvas.KEY_NUM6, 15, -3, -7}};
        // Each row holds the key, then the frame, x speed and y speed expected after it; frame and
        // speeds are reset first so every key is measured from the same rest.
        for (int i = 0; i < keys.length; i++)
        {
            raft.frame = 0;
            raft.velocityX = 0;
            raft.velocityY = 0;
            canvas.keyPressed(keys[i][0]);
            assertEquals("frame after key " + (char) keys[i][0], keys[i][1], raft.frame);
            assertEquals("vx after key " + (char) keys[i][0], keys[i][2], raft.velocityX);
            assertEquals("vy after key " + (char) keys[i][0], keys[i][3], raft.velocityY);
        }

        // Driven into the bank on the left, it stops at the bank's edge and bounces off.
        River.place(canvas, 13, 96);
        // Moving 8 left from 13 would cross the bank; the raft stops at 12 and its x speed becomes
        // 6.
        raft.velocityX = -8;
        canvas.tick();
        assertEquals(12, raft.tileX);
        assertEquals(96, raft.tileY);
        assertEquals(6, raft.velocityX);
    }

    @Test
    public void passingAGateScores() throws Exception
    {
        PlayCanvas canvas = play();
        Board board = canvas.level;

        int[] gate = River.clearGate(board);
        // The raft starts 24 pixels above the gate in its column, and up to 60 ticks let the
        // current carry it through until the score changes.
        River.place(canvas, gate[0], gate[1] - 24);

        for (int i = 0; i < 60 && canvas.player.score == 0; i++)
            canvas.tick();
        // A passed gate is worth 50, stops counting as a gate, and the raft ends in the gate's
        // column.
        assertEquals(50, canvas.player.score);
        assertEquals(0, board.countTilesOfType(gate[0], gate[1], 12, 12, 4));
        assertEquals(gate[0], canvas.player.tileX);
    }

    @Test
    public void aBeachBallGivesTime() throws Exception
    {
        // Level 7 is used because these tests need beach balls and hazards on the river, which
        // get(0) and assertNotNull rely on.
        PlayCanvas canvas = play(7);
        Board board = canvas.level;
        int[] ball = River.tiles(board, 5).get(0);

        // Placing the raft 6 pixels up and left puts its 24-pixel box over the 12-pixel ball tile.
        River.place(canvas, ball[0] - 6, ball[1] - 6);
        canvas.player.time = 100;
        canvas.tick();
        // The tick takes 1 off the time and the ball adds 40: 100 - 1 + 40 = 139.
        assertEquals(100 - 1 + 40, canvas.player.time);
        assertFalse(board.hasTileType(ball[0], ball[1], 12, 12, 5));

        // reset brings the ball back; from 980 the sum 980 - 1 + 40 = 1019 is held at 990.
        board.reset();
        River.place(canvas, ball[0] - 6, ball[1] - 6);
        canvas.player.time = 980;
        canvas.tick();
        assertEquals(990, canvas.player.time);
    }

    @Test
    public void hittingAHazardCostsALife() throws Exception
    {
        PlayCanvas canvas = play(7);
        Board board = canvas.level;
        int[] hazard = null;
        // Only hazards whose template meta is an empty slot qualify; the last one found is kept.
        for (int[] h : River.tiles(board, 6))
            if (Board.isEmptySlot(Board.getTileMeta(River.template(board, h))))
                hazard = h;
        assertNotNull(hazard);

        // The clamps keep the raft no further left than 12 and no higher than row 52.
        River.place(canvas, Math.max(hazard[0] - 6, 12), Math.max(hazard[1] - 6, 52));
        canvas.tick();
        assertEquals(1, canvas.state);
        // The state counts the ticks since the hit, and the life is taken on the 17th tick, when
        // the raft and view return to the top.
        ticks(canvas, 15);
        assertEquals(16, canvas.state);
        assertEquals(2, canvas.lives);
        canvas.tick();
        assertEquals(1, canvas.lives);
        assertEquals(0, canvas.state);
        assertEquals(52, canvas.player.tileY);
        assertEquals(0, board.getAbsolutePosition());
    }

    @Test
    public void runningOutOfTimeCostsALife() throws Exception
    {
        PlayCanvas canvas = play();
        // With 1 left the next tick runs out of time; 16 more ticks take the life and restore the
        // full time limit.
        canvas.player.time = 1;
        canvas.tick();
        assertSame(canvas.images[PlayCanvas.IMAGE_OUT_OF_TIME], canvas.message);
        assertEquals(1, canvas.state);
        ticks(canvas, 16);
        assertEquals(1, canvas.lives);
        assertEquals(PlayCanvas.timeLimit(0, canvas.level.segmentTypes.length - 2), canvas.player.time);
    }

    @Test
    public void finishingALevelGivesTheBonusAndTheNextLevel() throws Exception
    {
        PlayCanvas canvas = play();
        Board board = canvas.level;

        // Three finishes in a row; the time left is counted after the finishing tick takes its 1,
        // and the bonus is that time multiplied by the new level, so 400 left on level 1 adds 399.
        for (int level = 1; level <= 3; level++)
        {
            passAllGates(board);
            beforeFinish(canvas);
            long score = canvas.player.score;
            int timeLeft = canvas.player.time - 1;
            canvas.tick();

            assertEquals(score + level * timeLeft, canvas.player.score);
            assertEquals(level, board.level);
            assertEquals(board.getSegmentCount(), board.segmentTypes.length);
            // The level from 1 on has 3 + level segments.
            assertEquals(3 + level, board.segmentTypes.length);
            assertEquals(PlayCanvas.timeLimit(level, board.segmentTypes.length - 2), canvas.player.time);
            assertNotNull(canvas.message);
            assertEquals(0, board.segment);
            assertEquals(52, canvas.player.tileY - board.getAbsolutePosition());
            // The image set changes every third level.
            assertEquals(level < 3 ? 0 : 1, canvas.imageSet);
        }
        // Finishing never takes a life.
        assertEquals(2, canvas.lives);
    }

    @Test
    public void missingGatesAtTheFinishCostsALife() throws Exception
    {
        PlayCanvas canvas = play(1);
        Board board = canvas.level;

        beforeFinish(canvas);
        int y = canvas.player.tileY;
        canvas.tick();
        // The tick moves the raft 6 down and then 12 back up, and the view follows it.
        assertEquals(y + 6 - 12, canvas.player.tileY);
        assertEquals(52, canvas.player.tileY - board.getAbsolutePosition());
        assertEquals(1, canvas.state);
        assertNotNull(canvas.message);
        // With more than one gate missed, the message is not the one-gate image.
        assertNotSame(canvas.images[PlayCanvas.IMAGE_GATE_MISSED], canvas.message);
        ticks(canvas, 16);
        assertEquals(1, canvas.lives);

        // With all gates but one passed, the message is the one-gate one.
        List<int[]> gates = River.tiles(board, 4);
        // Index 0 is skipped so exactly one gate stays unpassed.
        for (int i = 1; i < gates.size(); i++)
        {
            int[] gate = gates.get(i);
            board.setTileState(gate[0], gate[1], 12, 12, 4, Board.packTile(4, 2));
        }
        beforeFinish(canvas);
        canvas.tick();
        assertSame(canvas.images[PlayCanvas.IMAGE_GATE_MISSED], canvas.message);
    }

    @Test
    public void gameOverRecordsATopScoreAndStartsAgain() throws Exception
    {
        PlayCanvas canvas = play();
        // With no lives left, running out of time ends the game after 17 ticks; the recorded level
        // is 1 while the board is on level 0.
        canvas.lives = 0;
        canvas.player.score = 500;
        canvas.player.time = 1;
        ticks(canvas, 17);

        assertTrue(canvas.paused);
        assertTrue(canvas.lives < 0);
        assertEquals(500, rapids.topScore);
        assertEquals(1, rapids.topLevel);
        // The game-over splash stays for at least 2900 ms before the same canvas returns.
        long shown = System.currentTimeMillis();
        assertTrue(Emulator.await(rapids, SplashScreen.class, 1000) instanceof SplashScreen);
        assertSame(canvas, Emulator.await(rapids, PlayCanvas.class, 4000));
        assertTrue(System.currentTimeMillis() - shown >= 2900);

        // Key -6 then starts a new game with 3 lives and no score.
        canvas.keyPressed(-6);
        assertFalse(canvas.paused);
        assertEquals(3, canvas.lives);
        assertEquals(0, canvas.player.score);
    }

    @Test
    public void pauseContinueAndQuit() throws Exception
    {
        PlayCanvas canvas = play();
        // Key -6 toggles the pause; key -7 pauses, and a second -7 leaves for the menu.
        canvas.keyPressed(-6);
        assertTrue(canvas.paused);
        canvas.keyPressed(-6);
        assertFalse(canvas.paused);

        canvas.keyPressed(-7);
        assertTrue(canvas.paused);
        canvas.keyPressed(-7);
        assertSame(rapids.menu, Emulator.await(rapids, MainMenu.class, 1000));

        // A score above the top score goes through the Top Score screen.
        Emulator.select(rapids.menu, "Start");
        Emulator.await(rapids, PlayCanvas.class, 1000);
        // A score of 300 is set before quitting, so the quit path records it and shows the Top
        // Score splash.
        canvas.player.score = 300;
        canvas.keyPressed(-7);
        canvas.keyPressed(-7);
        assertEquals(300, rapids.topScore);
        assertTrue(Emulator.await(rapids, SplashScreen.class, 1000) instanceof SplashScreen);
        assertSame(rapids.menu, Emulator.await(rapids, MainMenu.class, 4000));

        // Hidden, or the MIDlet paused, the canvas pauses.
        Emulator.select(rapids.menu, "Start");
        Emulator.await(rapids, PlayCanvas.class, 1000);
        assertFalse(canvas.paused);
        // Hiding the canvas, or pausing the MIDlet, each set paused.
        canvas.hideNotify();
        assertTrue(canvas.paused);
        canvas.keyPressed(-6);
        assertFalse(canvas.paused);
        rapids.pauseApp();
        assertTrue(canvas.paused);
    }
}
