import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Player raft: position, velocity and a 16-step heading in frame, moved once per update() against
 * the Board's flow and obstacles.
 */
public class Raft
{
    /**
     * Kept at or below 990 by addTime.
     */
    int time;
    final static int STATE_IDLE = 0;
    final static int STATE_ACTIVE = 1;
    int score = 0;

    /** Collision masks */
    byte[][] collisionMasks = new byte[16][112];

    /** Splash graphics */
    short[][] splashFrames = new short[2][1296];

    /** Feet graphics */
    short[][] feetFrames = new short[4][784];

    /** Arm graphics */
    short[][][] armFrames = new short[2][4][784];

    short[][][] altFrames = new short[2][4][784];

    /** World to screen angle offset table */
    int[] rotationAngles = { 0, 0, 0, 0, 270, 270, 270, 270, 180, 180, 180,
            180, 90, 90, 90, 90 };

    /** World to screen mirror flags table */
    int[] mirrorFlags = { 8192, 8282, 8282, 8282, 8282, 8372, 8372, 8372,
            8372, 8462, 8462, 8462, 8462, 8192, 8192, 8192 };

    /** Paddle offsets. Index is [side][xy][frame]. */
    final int[][][] curveTable = { 
            /* xoffset*/
            { { 5, 9, 14, 22, 27, 30, 32, 32, 27, 23, 18, 10, 5, 2,
                    0, 0 },
            /* yoffset */
                    { 5, 9, 13, 18, 22, 25, 28, 30, 27, 23, 19, 14, 10, 7, 4,
                            2 } },

            /* xoffset */
            { { 27, 32, 32, 30, 27, 22, 14, 9, 5, 0, 0, 2, 5, 10, 18,
                    23 },
            /* yoffset */
                    { 27, 30, 28, 25, 22, 18, 14, 9, 5, 2, 4, 7, 10, 14, 19, 23 }
           
            } };
    
    /************************************************************
     * 
     *Virtual paddle offsets. Index is [mirrorState][xy][frame]. *
     * 
     ************************************************************/

    final int[][][] curveTableShifted = {
            /** Left paddle */
            {
             /* xoffset */{ 5, 2, 0, 0, 5, 9, 14, 22, 27, 30, 32, 32, 27, 23,
                     18, 10 },
             /* yoffset */{ 10, 7, 4, 2, 5, 9, 13, 18, 22, 25, 28, 30, 27, 23,
                     19, 14 }
            },

            /** Right paddle */
            {
             /* xoffset */{ 5, 10, 18, 23, 27, 32, 32, 30, 27, 22, 14, 9, 5, 0,
                     0, 2 },
             /* yoffset */{ 10, 14, 19, 23, 27, 30, 28, 25, 22, 18, 13, 9, 5, 2,
                     4, 7 }
            } };

    ///////////////////////////////////////////////////////////////////

    /** Current velocity in x axis */
    int velocityX;

    /** Current velocity in y axis */
    int velocityY;

    /** Current x coordinate */
    int tileX;

    /** Current y coordinate */
    int tileY;

    /** Maximum speed along vector */
    int maxSpeed = 2;

    /** Raft's direction of travel */
    int frame;

    int spareA;
    int spareB = 0;
    int spareC = 0;

    int viewHeight;

    int viewWidth;

    /** Reference to interactive game environment */
    Board world;

    /**
     * Key mask that started the current left-paddle stroke; cleared by update() once that stroke
     * is idle.
     */
    int leftPaddleKeys;
    /**
     * Key mask that started the current right-paddle stroke; cleared the same way.
     */
    int rightPaddleKeys;

    // Cached paddle states
    int leftPaddlePhase = 0;
    int rightPaddlePhase = 0;
    /**
     * Maps stroke phase 0..2 to an armFrames set. Only phase 2 shows the back arm. update() steps
     * 1 to 2 to 0, so a stroke shows for two updates after its key.
     */
    int paddleCycle[] = {0, 0, 1}; // Frame sequence

    /**
     * Adds to time and caps it at 990. For example, 980 + 40 gives 990. Only the upper bound
     * is applied.
     */
    public void addTime(int amount)
    {
        if ( time + amount > 990)
        {
            // Cap at max time
            time = 990;
        }
        else
        {
            time += amount;
        }
    }

    /**
     * Registers a new instance of a raft in the world and loads all its
     * required images.
     * 
     * @param world
     *            Board in which the raft exists.
     * @param tilex
     *            Initial x coordinate.
     * @param tiley
     *            Initial y coordinate.
     */
    public Raft(Board world, int tilex, int tiley, int viewWidth, int viewHeight)
    {
        this.world = world;

        // Set initial time for one segment
        time = PlayCanvas.timeLimit(0, 1);

        // On IOException the failure is only printed. Frame arrays stay zero-filled, and
        // collisionMasks keeps its initial allocation if the failure comes before
        // createCollisionMask.
        try
        {           
            // Load movement graphics
            Image imgs[] = new Image[4];
            
            // Four variants each, one per value of frame & 3 used in draw().
            for (int i = 0; i < 4; i++)
            {

                Rapids.loadRaw(feetFrames[i], "/feet" + i + ".01b");
                Rapids.loadRaw(armFrames[0][i], "/arm" + i + ".01b");
                Rapids.loadRaw(armFrames[1][i], "/armback" + i + ".01b");
                imgs[i] = Image.createImage("/collision" + i + ".png");
            }
            
            // Generate collision masks from graphics
            collisionMasks = Rapids.createCollisionMask(imgs);
            
            
            // Load splash graphics
            Rapids.loadRaw(splashFrames[0], "/splash.01b");
            Rapids.loadRaw(splashFrames[1], "/splash.01b");
        }
        catch (IOException e)
        {
            System.out.println("Error: Failed loading Raft images. " + e);
        }

        // Set initial position
        tileX = tilex;
        tileY = tiley;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
     
        // Set default velocity
        velocityX = 0;
        // Starts drifting one unit per update along +y.
        velocityY = 1;
    }

    /**
     * Reverses the rafts trajectory in the specified directions.
     * 
     * @param directions
     *            Bitmask of axes: 1 horizontal, 2 vertical.
     */
    public synchronized void bounce(int directions)
    {
        // Bit 1 reverses horizontal velocity and bit 2 reverses vertical velocity; 3 does both.
        // The local flow is subtracted as well, so vx 3 with flowX 1 becomes -4.
        if ((directions & 1) == 1)
        {
          // Bounce horizontally
          velocityX = -velocityX
                  - Board.getMoveX(world.getTurnDirection(tileX, tileY, 0, 0, 24, 24));      
        }
      
        if ( (directions & 2) == 2)
        {
          // Bounce vertically
          velocityY = -velocityY
                  - Board.getMoveY(world.getTurnDirection(tileX, tileY, 0, 0, 24, 24));
        }
        
    }
    
    /**
     * Convenience method for processing key events intended for the raft
     * 
     * @param keyMask
     *            Bitmask of key events.
     */
    public synchronized void handleKeys(int keyMask)
    {
        // Handle rotation
        if ((keyMask & 4) == 4)
            rotate(+1);
        // If bits 4 and 8 are both set, the two rotations cancel.
        if ((keyMask & 8) == 8)
            rotate(-1);

        // Handle paddle actions
        if ((keyMask & 1) == 1)
            paddle(-1);
        if ((keyMask & 2) == 2)
            paddle(+1);

        // Key combinations 6 and 9 start the left paddle animation
        if ((keyMask == leftPaddleKeys && leftPaddlePhase != 0) || (keyMask != 6 && keyMask != 9))
        {
            // Cache states for right paddle
            if (keyMask != rightPaddleKeys || rightPaddlePhase == 0)
            {
                // The right stroke restarts only for a new mask or when it is idle. Holding the
                // same keys lets a running stroke finish instead of pinning it at phase 1.
                rightPaddlePhase = 1;
                rightPaddleKeys = keyMask;
            }
        }
        else
        {
            // Cache states for left paddle
            leftPaddlePhase = 1;
            // Only masks 6 and 9 reach here. They restart the left stroke unless the same mask is
            // already animating it.
            leftPaddleKeys = keyMask;
        }
    }

    /**
     * Rotates the raft by increments of 22.5 degrees.
     * 
     * @param direction
     *            Direction of rotation indicated by signed value.
     */
    public synchronized void rotate(int direction)
    {
        // Adding 16 keeps the result non-negative for direction -1, so frame 0 becomes 15. This
        // holds for |direction| up to 16.
        frame = (frame + direction + 16) % 16;
    }

    /**
     * Velocity plus flow, capped at 12 pixels per update from above only.
     */
    public int computeDx(byte direction)
    {
        int dx = velocityX + Board.getMoveX(direction);
        
        if ( dx > 12 )
          dx = 12;
        
        return dx;
    }

    public int computeDy(byte direction)
    {
        int dy = velocityY + Board.getMoveY(direction);
        
        if ( dy > 12 )
          dy = 12;
        
        return dy;
    }
    
    /**
     * The 16 frames are 4 quarter-turns (rotationAngles) times 4 sprite variants (frame & 3). The
     * right arm reuses the arm sprites, mirrored via mirrorFlags: 8192 is
     * DirectGraphics.FLIP_HORIZONTAL, plus 90, 180 or 270 degrees.
     */
    public void draw(DirectGraphics direct, int x, int y)
    {
        // Pixels, transparency, offset, scanlength, x, y, width, height,
        // manipulation (mirroring and rotation), format
        direct.drawPixels(feetFrames[frame & 3], true, 0, 28, x, y, 28, 28,
                rotationAngles[frame], DirectGraphics.TYPE_USHORT_4444_ARGB);

        // Draw left paddle
        direct.drawPixels(armFrames[paddleCycle[leftPaddlePhase]][frame & 3], true, 0, 28, x, y, 28,
                28, rotationAngles[frame], DirectGraphics.TYPE_USHORT_4444_ARGB);

        // Draw right paddle
        direct.drawPixels(armFrames[paddleCycle[rightPaddlePhase]][(4 - frame) & 3], true, 0, 28,
                x, y, 28, 28, mirrorFlags[frame], DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
 
    /**
     * Order per tick: advance strokes, damp velocity, read flow, resolve collisions, turn with the
     * current, score against the move, then apply it and scroll. Scoring and bonuses use the
     * pre-move position with dx, dy.
     */
    public synchronized void update()
    {
        // Paddle drawing code

        // Left
        if (leftPaddlePhase == 0)
        {
            // Clearing the idle mask lets the same combination start a new stroke.
            leftPaddleKeys = 0;
        }
        else if (leftPaddlePhase == paddleCycle.length-1)
        {
            leftPaddlePhase = 0;
        }
        else
        {
            leftPaddlePhase++;
        }

        // Right

        if (rightPaddlePhase == 0)
        {
            rightPaddleKeys = 0;
        }
        else if (rightPaddlePhase == paddleCycle.length-1)
        {
            rightPaddlePhase = 0;
        }
        else
        {
            rightPaddlePhase++;
        }

        // Account for reaction strength
        int reactionX = 0;
        int reactionY = 0;

        // Counter water resistance but don't accelerate away from
        // current direction.
        if (Math.abs(velocityX) > maxSpeed)
        {
            // Damping never exceeds maxSpeed. With vx 5 and maxSpeed 2, the reaction is -2 and vx
            // becomes 3.
            reactionX = -maxSpeed * (velocityX / Math.abs(velocityX));
        }
        else if (velocityX != 0)
        {
            // Straightforward offset
            reactionX = -velocityX;
        }
        // Water resistance in y axis
        if (Math.abs(velocityY) > maxSpeed)
        {
            // Same damping for y. A speed within maxSpeed is cancelled outright; for example, vy 2
            // becomes 0.
            reactionY = -maxSpeed * (velocityY / Math.abs(velocityY));
        }
        else if (velocityY != 0)
        {
            // Straightforward offset
            reactionY = -velocityY;
        }       

        accelerate(reactionX, reactionY);
        
        // Determine directions of travel
        byte directions = world.getTurnDirection(tileX, tileY, reactionX, reactionY, 24, 24);

        // Compute total deltas
        int dx = computeDx(directions);
        int dy = computeDy(directions);

        if (world.canMoveTo(tileX, tileY, dx, dy, 24, 24))
        {
            // No collision occurred. Adjust position and continue game.
        }
        //////////////////////////////////////////////////////////////////////////////////

        else
        {
            // Attempt to slide through obstacle

            // Reset deltas
            dx = 0;
            // If no partial step is clear, the raft stays put this tick.
            dy = 0;

            // Threshold obstacles
            boolean thresholdX = false;
            boolean thresholdY = false;

            // Search for empty space by dividing deltas into 12 sections
            for (int i = 0; i < 12; i++)
            {
                // Ratio of divided full deltas
                int tempDX = i * computeDx(directions) / 12;
                // i runs 0..11, so the full delta is never retried here. With a delta of 12, the
                // steps tried are 0..11, truncated toward zero.
                int tempDY = i * computeDy(directions) / 12;

                // Only test positions aligned to the 12 pixel grid
                if ((tileX + tempDX) % 12 == 0
                        || (tileY + tempDY) % 12 == 0)
                {
                    // x is tested with the dy already accepted, and y with the dx just accepted.
                    // Swapping the order changes which axis wins at corners.
                    if (!world.canMoveTo(tileX, tileY, tempDX, dy, 24, 24))
                        // Threshold horizontal obstacle
                        thresholdX = true;
                    else
                        // Adjust horizontal position
                        dx = tempDX;

                    if (!world.canMoveTo(tileX, tileY, dx, tempDY, 24, 24))
                        // Threshold vertical obstacle
                        thresholdY = true;
                    else
                        // Adjust vertical position
                        dy = tempDY;

                    // The search stops at the first blocked axis. The last clear partial move is
                    // kept and a bounce follows.
                    if (thresholdX || thresholdY)
                        // Stop searching
                        break;
                }
            }

            // Perform directional bounce

            if (thresholdX && thresholdY)
                // Bounce horizontally and vertically
                bounce(3);
            else if (thresholdX)
                // Bounce horizontally
                bounce(1);
            else if (thresholdY)
                // Bounce vertically
                bounce(2);
            }
        //////////////////////////////////////////////////////////////////////////////////

        // Rotate the raft with the current
        frame = (frame + Board.getMoveZ(directions) + 16) % 16;

        // Increment score
        score += 50 * (world.level + 1) * world.resolveSideCollision(tileX, tileY, dx, dy, 24, 24);

        // Each bonus adds 40, subject to the 990 cap.
        addTime(40 * world.markTilesAndCount(tileX, tileY, 24, 24) );  
        
        // Adjust position
        tileX += dx;
        tileY += dy;
        
        // Adjust vertical scroll
        world.advanceScroll(dy);
    }

    /**
     * Applies an acceleration to the raft representing a paddle stroke with an
     * accompanying reaction force.
     * 
     * @param direction
     *            Direction of paddle stroke and reaction force.
     */
    public synchronized void paddle(int direction)
    {
        // Apply a new acceleration
         accelerate(direction * Rapids.WAVE_Y[frame], direction
                 * Rapids.WAVE_X[frame]);
    }

    /**
     * Accelerates the raft in the specified directions.
     * 
     * @param amountX
     *            Acceleration of raft in X axis.
     * @param amountY
     *            Acceleration of raft in Y axis.
     */
    public synchronized void accelerate(int amountX, int amountY)
    {
      // Each axis is capped at ±8, keeping its sign. For example, 11 becomes 8 and -9 becomes -8.
      velocityX += amountX;
      
      // Velocity cap
      if (Math.abs(velocityX) > 8) velocityX = 8 * velocityX
              / Math.abs(velocityX);
      velocityY += amountY;

      // Velocity cap
      if (Math.abs(velocityY) > 8)
      velocityY = 8 * velocityY / Math.abs(velocityY);
    }
    
}
