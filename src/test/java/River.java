import java.util.ArrayList;
import java.util.List;

/** Finds places on the river that the game generated. */
final class River
{
    /** Level pixel positions {x, y} of the tiles that play as the given type. */
    static List<int[]> tiles(Board board, int type)
    {
        List<int[]> found = new ArrayList<int[]>();
        for (int s = 0; s < board.segmentTypes.length; s++)
            for (int x = 0; x < 12; x++)
                for (int y = 0; y < 12; y++)
                    if (Board.compareTypes(Board.tileData[board.segmentTypes[s]][x][y], board.tileState[s][x][y]) == type)
                        found.add(new int[] {x * 12, s * 144 + y * 12});
        return found;
    }

    /** The template's tile at a position that tiles() found. */
    static short template(Board board, int[] at)
    {
        return Board.tileData[board.segmentTypes[at[1] / 144]][at[0] / 12][at[1] % 144 / 12];
    }

    /**
     * A gate with open water two rows above and below it and a column either side, so that the
     * current carries a raft lined up with it straight through. New levels are generated until
     * one has such a gate.
     */
    static int[] clearGate(Board board)
    {
        for (int tries = 0; tries < 100; tries++)
        {
            for (int[] g : tiles(board, 4))
                if (g[0] <= 108 && board.countTilesOfType(g[0] - 12, g[1] - 24, 48, 60, 4) == 1
                        && !board.isBlocked(g[0] - 12, g[1] - 24, 48, 60) && !board.hasTileType(g[0] - 12, g[1] - 24, 48, 60, 6))
                    return g;
            board.restart();
        }
        throw new AssertionError("no level with an open gate");
    }

    /** Puts the raft at rest at (x, y) on the river, with the view where play keeps it. */
    static void place(PlayCanvas canvas, int x, int y)
    {
        int view = y - (canvas.height / 2 - 12);
        canvas.player.tileX = x;
        canvas.player.tileY = y;
        canvas.player.velocityX = 0;
        canvas.player.velocityY = 0;
        canvas.level.segment = view / 144;
        canvas.level.scrollOffset = view % 144;
    }
}
