import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on the Board and Raft that the MIDlet made. */
public class RulesTest
{
    private static PlayCanvas canvas;
    private Board board;
    private Raft raft;

    @BeforeClass
    public static void startTheMIDlet()
    {
        canvas = Emulator.start().game;
        canvas.timer.cancel();
    }

    @Before
    public void newLevel()
    {
        board = canvas.level;
        board.level = 0;
        board.restart();
        board.reset();
        raft = canvas.player;
        raft.frame = 0;
        raft.velocityX = 0;
        raft.velocityY = 0;
    }

    private byte flowUnder(int x, int y)
    {
        return board.getTurnDirection(x, y, 0, 0, 24, 24);
    }

    @Test
    public void timeForASegmentFallsInBandsWithTheLevel()
    {
        int[][] perSegment = {{0, 160}, {1, 160}, {2, 120}, {4, 120}, {5, 80}, {7, 80}, {8, 80}, {9, 70}, {10, 60}, {11, 50}, {20, 50}};
        for (int i = 0; i < perSegment.length; i++)
            assertEquals("level " + perSegment[i][0], 3 * perSegment[i][1], PlayCanvas.timeLimit(perSegment[i][0], 3));
    }

    @Test
    public void theFlowIsFasterOnFastWaterAndFalls()
    {
        // Segment 0 is always the start: falls in rows 5 and 6, slow water below them.
        assertEquals(6, Board.getMoveY(flowUnder(64, 52)));
        assertEquals(1, Board.getMoveY(flowUnder(64, 96)));
        assertEquals(0, Board.getMoveX(flowUnder(64, 96)));
        assertEquals(0, Board.getMoveZ(flowUnder(64, 96)));

        // Fast water, where nothing below turns the current aside: 4 px a tick.
        board.level = 7;
        int fast = 0;
        while (fast == 0)
        {
            board.restart();
            for (int[] t : River.tiles(board, 0))
                if ((River.template(board, t) & 0xe0) == 0xa0 && board.canMoveTo(t[0] - 6, t[1] - 6, 0, 1, 24, 24))
                {
                    assertEquals(4, Board.getMoveY(flowUnder(t[0] - 6, t[1] - 6)));
                    fast++;
                }
        }
    }

    @Test
    public void theCurrentSlidesARaftBesideAGateIntoLine()
    {
        int[] gate = River.clearGate(board);
        // One pixel right of the gate's line, on the gate's row, the raft cannot go on down.
        assertFalse(board.canMoveTo(gate[0] + 1, gate[1], 0, 1, 24, 24));
        byte turn = flowUnder(gate[0] + 1, gate[1]);
        assertEquals(-1, Board.getMoveX(turn));
        assertEquals(0, Board.getMoveY(turn));
        assertEquals(-1, Board.getMoveZ(turn));
        // Two pixels off it steps 1 without turning; paddling upstream stops the slide.
        assertEquals(-1, Board.getMoveX(flowUnder(gate[0] + 2, gate[1])));
        assertEquals(0, Board.getMoveZ(flowUnder(gate[0] + 2, gate[1])));
        assertEquals(1, Board.getMoveX(flowUnder(gate[0] - 1, gate[1])));
        assertEquals(0, Board.getMoveX(board.getTurnDirection(gate[0] + 1, gate[1], 0, -1, 24, 24)));
    }

    @Test
    public void banksRocksFallsAndGatePostsStopTheRaft()
    {
        assertFalse("bank", board.canMoveTo(13, 96, -2, 0, 24, 24));
        assertTrue(board.canMoveTo(13, 96, -1, 0, 24, 24));
        assertTrue("down the falls", board.canMoveTo(64, 52, 0, 1, 24, 24));
        assertFalse("up the falls", board.canMoveTo(64, 52, 0, -1, 24, 24));

        int[] rock = River.tiles(board, 2).get(0);
        assertFalse("rock", board.canMoveTo(rock[0], rock[1] - 24, 0, 1, 24, 24));

        int[] gate = River.clearGate(board);
        assertTrue("through the gate", board.canMoveTo(gate[0], gate[1], 0, 1, 24, 24));
        assertFalse("on a post", board.canMoveTo(gate[0] + 6, gate[1], 0, 1, 24, 24));
    }

    @Test
    public void aGateCountsOnlyWhenTheRaftGoesDownThroughIt()
    {
        int[] gate = River.clearGate(board);
        int x = gate[0], y = gate[1];

        // Coming down onto it marks it; going back up unmarks it, and nothing counts.
        assertEquals(0, board.resolveSideCollision(x, y - 24, 0, 1, 24, 24));
        assertEquals(1, Board.highByte(board.tileState[y / 144][x / 12][y % 144 / 12]));
        assertEquals(0, board.resolveSideCollision(x, y - 23, 0, -1, 24, 24));
        assertEquals(0, Board.highByte(board.tileState[y / 144][x / 12][y % 144 / 12]));

        // Down onto it and out below it: one gate passed, and it no longer counts as a gate.
        assertEquals(0, board.resolveSideCollision(x, y - 24, 0, 1, 24, 24));
        assertEquals(0, board.resolveSideCollision(x, y, 0, 6, 24, 24));
        assertEquals(1, board.resolveSideCollision(x, y + 8, 0, 6, 24, 24));
        assertEquals(0, board.countTilesOfType(x, y, 12, 12, 4));
        assertEquals(0, board.resolveSideCollision(x, y + 8, 0, 6, 24, 24));
    }

    @Test
    public void aGateSeenFromTheSegmentAboveKeepsItsRow()
    {
        // From the last row of the segment above down to the gate's row: the gate is the grid's last row.
        for (int[] gate : River.tiles(board, 4))
        {
            int rows = gate[1] % 144 / 12 + 2;
            short[][] grid = board.extractTileGrid(0, gate[1] / 144 * 144 - 12, 144, rows * 12, 4);
            assertEquals(4, Board.getTileType(Board.lowByte(grid[gate[0] / 12][rows - 1])));
        }
    }

    @Test
    public void aBeachBallCountsOnceUntilTheLevelRestarts()
    {
        int[] ball = River.tiles(board, 5).get(0);
        assertEquals(1, board.markTilesAndCount(ball[0] - 6, ball[1] - 6, 24, 24));
        assertEquals(0, board.markTilesAndCount(ball[0] - 6, ball[1] - 6, 24, 24));
        board.reset();
        assertEquals(1, board.markTilesAndCount(ball[0] - 6, ball[1] - 6, 24, 24));
    }

    @Test
    public void laterLevelsAreLongerAndHoldMore()
    {
        int[] segments = {3, 4, 5, 6, 7, 7, 7};
        int hazards = 0;
        for (int level = 0; level < segments.length; level++)
        {
            board.level = level;
            board.restart();
            int[] types = board.segmentTypes;
            assertEquals(segments[level], types.length);
            assertEquals(0, types[0]);
            assertEquals(0, types[types.length - 1]);
            for (int i = 1; i < types.length - 1; i++)
            {
                assertTrue(types[i] >= 1 && types[i] <= 10);
                for (int j = 1; j < i; j++)
                    assertTrue(types[i] != types[j]);
            }
            // A tile plays only from the level of its layer on: no hazard on the first level.
            if (level == 0)
                assertEquals(0, River.tiles(board, 6).size());
            for (int[] t : River.tiles(board, 6))
                assertTrue(Board.getTileLayer(River.template(board, t)) <= level);
            hazards += River.tiles(board, 6).size();
        }
        assertTrue(hazards > 0);
    }

    @Test
    public void theViewScrollsAcrossSegments()
    {
        board.advanceScroll(140);
        assertEquals(0, board.segment);
        board.advanceScroll(6);
        assertEquals(1, board.segment);
        assertEquals(2, board.scrollOffset);
        assertEquals(146, board.getAbsolutePosition());
        board.advanceScroll(-7);
        assertEquals(0, board.segment);
        assertEquals(139, board.scrollOffset);
    }

    @Test
    public void theRaftIsDampedCappedAndBounced()
    {
        raft.tileX = 64;
        raft.tileY = 96;
        raft.accelerate(11, -9);
        assertEquals(8, raft.velocityX);
        assertEquals(-8, raft.velocityY);

        // Water takes up to 2 a tick off a speed, and stops a slow raft outright.
        raft.velocityX = 5;
        raft.velocityY = 2;
        raft.update();
        assertEquals(3, raft.velocityX);
        assertEquals(0, raft.velocityY);
        assertEquals(67, raft.tileX);
        assertEquals(97, raft.tileY);

        // A move is at most 12 px down, but not capped going up.
        raft.velocityY = 8;
        assertEquals(12, raft.computeDy(Board.packDirection(0, 6, 0)));
        raft.velocityY = -20;
        assertEquals(-19, raft.computeDy(Board.packDirection(0, 1, 0)));

        // A bounce reverses a speed and takes off the flow: 3 down on slow water becomes 4 up.
        raft.velocityX = 3;
        raft.velocityY = 3;
        raft.bounce(3);
        assertEquals(-3, raft.velocityX);
        assertEquals(-4, raft.velocityY);
        raft.bounce(2);
        assertEquals(-3, raft.velocityX);
        assertEquals(3, raft.velocityY);
    }

    @Test
    public void aStrokeShowsForTwoTicks()
    {
        raft.tileX = 64;
        raft.tileY = 96;
        raft.handleKeys(9);
        assertEquals(1, raft.leftPaddlePhase);
        assertEquals(9, raft.leftPaddleKeys);
        raft.handleKeys(5);
        assertEquals(1, raft.rightPaddlePhase);
        assertEquals(5, raft.rightPaddleKeys);
        raft.update();
        assertEquals(2, raft.leftPaddlePhase);
        raft.handleKeys(5);
        assertEquals("the same keys let a running stroke finish", 2, raft.rightPaddlePhase);
        raft.update();
        assertEquals(0, raft.leftPaddlePhase);
        assertEquals(0, raft.rightPaddlePhase);
        raft.update();
        assertEquals(0, raft.leftPaddleKeys);
        assertEquals(0, raft.rightPaddleKeys);
    }
}
