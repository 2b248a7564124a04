/*
 * Runs one level of a peg-jumping puzzle on a 7x7 grid where 0 is an empty hole, 1 a peg and 2 a
 * cell outside the board. The host calls update with each frame's time step to advance timers and
 * game logic, draw to paint the current state, and onKey to deliver input. state selects the
 * phase: 0 takes input, 1 animates a jump, 2 shows the cleared screen and 3 the failed screen.
 * Selection, cursor and timer fields are shared by input, logic and drawing. loadLevel must run
 * before play starts, and prefs.bin holds music and best-time data through loadPrefs and
 * savePrefs.
 */
package unnamed;

public final class PuzzleGame
{

    /**
     * The board rows are allocated here but stay all holes until loadLevel copies a layout in.
     */
    public PuzzleGame(StageData spriteSheet, ScreenPainter renderer, Bugalug game, GameScreen screen)
    {
        random = new MersenneTwister();
        sprites = spriteSheet;
        this.renderer = renderer;
        context = game;
        this.screen = screen;
        board = new int[7][];
        for(int i = 0; i < 7; i++)
            board[i] = new int[7];

        // Drawing uses these cached sizes, while the full-screen fills ask the screen again on
        // each call.
        screenHeight = screen.getGameHeight();
        screenWidth = screen.getScreenWidth();
    }

    public final void loadPrefs()
    {
        // Fields are read in the same order savePrefs writes them: marker, music flag, then seven
        // best times.
        context.loadRecord("prefs.bin");
        saveVersion = context.readInt();
        // the marker value tells a valid save apart from a missing or foreign one
        if(saveVersion == 0xdadebeef)
        {
            musicOn = context.readBool();
            for(int i = 0; i < 7; i++)
                bestTimes[i] = context.readLong();

        } else
        {
            // With no valid record, defaults are used and the marker is set, so the next savePrefs
            // writes a record loadPrefs will accept.
            saveVersion = 0xdadebeef;
            musicOn = true;
            clearBestTimes();
        }
        // The read is closed on both paths, including when the marker did not match.
        context.closeRead();
    }

    public final void savePrefs()
    {
        // The write order must match what loadPrefs reads back, or later loads will take values
        // from the wrong fields.
        context.beginWrite("prefs.bin");
        saveVersion = 0xdadebeef;
        context.writeInt(saveVersion);
        context.writeBool(musicOn);
        for(int i = 0; i < 7; i++)
            context.writeLong(bestTimes[i]);

        context.saveRecord();
    }

    /**
     * Entering play clears the idle frame, and entering the jump phase shows frame 6. States 2 and
     * 3 leave animState as it is.
     */
    public final void setState(int newState)
    {
        state = newState;
        switch(state)
        {
        case 0:
            animState = 0;
            return;

        case 1:
            animState = 6;
            return;
        }
    }

    public final void startLevel(int level)
    {
        loadLevel(level);
        context.playSound(2, 3000);
        setState(0);
    }

    /**
     * Counts only cells equal to 1, so holes and off-board cells are ignored.
     */
    public final int countPieces()
    {
        int count = 0;
        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < 7; j++)
            {
                if(board[i][j] == 1)
                    count++;
            }

        }

        return count;
    }

    public final void loadLevel(int level)
    {
        this.level = level;
        // Values are copied cell by cell, so moves change only board and never the shared
        // LEVEL_LAYOUTS template.
        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < 7; j++)
                board[i][j] = LEVEL_LAYOUTS[level][i][j];

        }

        tickCountdown = 300L;
        cursorRow = 3;
        cursorCol = 3;
        selRow = -1;
        selCol = -1;
        scrollY = 0;
        scrollX = 0;
        // elapsed is reset to 0 before randomizeDrift, so nextDriftTime is measured from the new
        // level's start.
        nextMoveTime = 500L;
        elapsed = 0L;
        animState = 0;
        randomizeDrift();
        pauseUntil = 0L;
        deadlineTime = 0L;
        // -1 means no finishing time yet. updateDeadline sets the real value when one peg is left.
        currentScore = -1L;
        nextEventTime = 5000L;
        animUntil = 0L;
        pieceCount = countPieces();
    }

    /**
     * Draws two random numbers to set the background drift, then schedules the next change.
     */
    public final void randomizeDrift()
    {
        if(random.nextInt(3) == 0)
            driftX = 0;
        else
            driftX = 0;
        if(random.nextInt(3) == 0)
            driftY = 0;
        else
            driftY = 0;
        // The gap is 500 times 3 to 5 steps. For example, a draw of 1 gives elapsed + 2000.
        nextDriftTime = elapsed + 500 * (3 + random.nextInt(3));
    }

    public final void clearBestTimes()
    {
        // -1 marks a level with no recorded time. drawResult and drawBestTimes both treat it that
        // way.
        for(int i = 0; i < 7; i++)
            bestTimes[i] = -1L;

    }

    /**
     * Keys reach the board only in state 0, so input is ignored during the jump animation.
     */
    public final void onKey(int keyCode)
    {
        switch(state)
        {
        case 0:
            handleKey(keyCode);
            return;

        default:
            return;

        case 2:
        case 3:
            // On a result screen, one key press either records a new best time and saves it, or
            // leaves with popTo. newRecord is cleared after saving, so that branch runs once per
            // record.
            if(newRecord)
            {
                context.pushState(8);
                savePrefs();
                newRecord = false;
            } else
            {
                context.popTo(14);
            }
            break;
        }
    }

    /**
     * Tells whether (row, col) is a legal landing cell for the selected peg: it must be empty and
     * exactly two cells away in a straight line, with a peg between. This needs a selection; with
     * selRow at -1 no case can match.
     */
    public final boolean canJumpTo(int row, int col)
    {
        if(board[row][col] == 0)
        {
            if(selRow + 2 == row && selCol == col && board[selRow + 1][col] == 1)
                return true;
            if(selRow - 2 == row && selCol == col && board[selRow - 1][col] == 1)
                return true;
            if(selRow == row && selCol + 2 == col && board[row][selCol + 1] == 1)
                return true;
            if(selRow == row && selCol - 2 == col && board[row][selCol - 1] == 1)
                return true;
        }
        return false;
    }

    /**
     * Tells whether the peg at (row, col) has any legal jump. Off-board cells hold 2, which is
     * neither peg nor hole, so they block jumps.
     */
    public final boolean canJumpFrom(int row, int col)
    {
        if(board[row][col] == 1)
        {
            // Each bound keeps the index two cells away inside 0..6. For example, row > 1
            // guarantees row - 2 >= 0.
            if(row > 1 && board[row - 1][col] == 1 && board[row - 2][col] == 0)
                return true;
            if(row < 5 && board[row + 1][col] == 1 && board[row + 2][col] == 0)
                return true;
            if(col > 1 && board[row][col - 1] == 1 && board[row][col - 2] == 0)
                return true;
            if(col < 5 && board[row][col + 1] == 1 && board[row][col + 2] == 0)
                return true;
        }
        return false;
    }

    /**
     * The first call selects the cursor's peg if it can jump. A second call either starts the jump
     * or drops the selection.
     */
    public final void trySelect()
    {
        if(selRow == -1 && selCol == -1)
        {
            if(canJumpFrom(cursorRow, cursorCol))
            {
                selRow = cursorRow;
                selCol = cursorCol;
                return;
            }
        } else
        {
            // The landing cell must be empty and two cells away along one axis, and the cell
            // between must still hold a peg.
            if(board[cursorRow][cursorCol] == 0)
                if(Math.abs(selRow - cursorRow) == 2 && Math.abs(selCol - cursorCol) == 0)
                {
                    if(selRow < cursorRow)
                    {
                        if(board[cursorRow - 1][cursorCol] == 1)
                        {
                            // lastHitTime is stored in 200-unit ticks of elapsed. checkTimeout and
                            // drawBoard measure the jump's progress from it.
                            lastHitTime = elapsed / 200L;
                            setState(1);
                        }
                    } else
                    if(board[cursorRow + 1][cursorCol] == 1)
                    {
                        lastHitTime = elapsed / 200L;
                        setState(1);
                    }
                } else
                if(Math.abs(selCol - cursorCol) == 2 && Math.abs(selRow - cursorRow) == 0)
                {
                    if(selCol < cursorCol)
                    {
                        if(board[cursorRow][cursorCol - 1] == 1)
                        {
                            lastHitTime = elapsed / 200L;
                            setState(1);
                        }
                    } else
                    if(board[cursorRow][cursorCol + 1] == 1)
                    {
                        lastHitTime = elapsed / 200L;
                        setState(1);
                    }
                }
            // If no jump started, the selection is dropped, and this includes pressing select on
            // the selected peg itself.
            if(state != 1)
            {
                selRow = -1;
                selCol = -1;
            }
        }
    }

    /**
     * Moves the cursor to a candidate landing cell if it is legal, otherwise back to the selected
     * peg. Pressing toward a cell the cursor already sits on also returns it to the peg, so a
     * repeated press toggles.
     */
    public final void moveCursor(int row, int col)
    {
        if(canJumpTo(row, col))
        {
            if(cursorRow == row && cursorCol == col)
            {
                cursorRow = selRow;
                cursorCol = selCol;
                return;
            }
            cursorRow = row;
            cursorCol = col;
        } else
        {
            cursorRow = selRow;
            cursorCol = selCol;
        }
    }

    public final void handleKey(int keyCode)
    {
        // Any key postpones the next idle animation by 5000 and stops the one playing. Frames 0
        // and 6 are left alone because play and jump set them.
        nextEventTime = elapsed + 5000L;
        animUntil = 0L;
        if(animState != 0 && animState != 6)
        {
            animState = 0;
            animUntil = 0L;
        }
        if(selRow == -1 && selCol == -1)
        {
            switch(keyCode)
            {
            case 13:
                trySelect();
                return;

            case 18:
                // With nothing selected, the cursor steps one cell and may rest on pegs or holes
                // but never on an off-board cell. The bounds check comes first, so the lookup
                // never leaves the grid.
                if(cursorRow < 6 && board[cursorRow + 1][cursorCol] != 2)
                    cursorRow++;
                return;

            case 17:
                if(cursorRow > 0 && board[cursorRow - 1][cursorCol] != 2)
                    cursorRow--;
                return;

            case 16:
                if(cursorCol < 6 && board[cursorRow][cursorCol + 1] != 2)
                    cursorCol++;
                return;

            case 15:
                if(cursorCol > 0 && board[cursorRow][cursorCol - 1] != 2)
                    cursorCol--;
                return;

            default:
                return;
            }
        }
        switch(keyCode)
        {
        case 17:
            // With a peg selected, the arrow keys try the cell two away in that direction. If it
            // would fall off the grid, the cursor snaps back to the peg.
            if(selRow > 1)
                moveCursor(selRow - 2, selCol);
            else
            {
                cursorRow = selRow;
                cursorCol = selCol;
            }
            return;

        case 18:
            if(selRow + 2 < 7)
                moveCursor(selRow + 2, selCol);
            else
            {
                cursorRow = selRow;
                cursorCol = selCol;
            }
            return;

        case 15:
            if(selCol > 1)
                moveCursor(selRow, selCol - 2);
            else
            {
                cursorRow = selRow;
                cursorCol = selCol;
            }
            return;

        case 16:
            if(selCol + 2 < 7)
                moveCursor(selRow, selCol + 2);
            else
            {
                cursorRow = selRow;
                cursorCol = selCol;
            }
            return;

        case 13:
            trySelect();
            return;
        }
    }

    /**
     * Carries out a jump along the first board index. Which side the jumped peg lies on follows
     * from the sign of cursorRow - selRow. For example, with sel (2,3) and cursor (4,3), the peg
     * lands on (4,3) and (3,3) and (2,3) are cleared.
     */
    public final void captureHorizontal()
    {
        if(selRow < cursorRow)
        {
            if(board[cursorRow - 1][cursorCol] == 1)
            {
                board[cursorRow][cursorCol] = 1;
                board[cursorRow - 1][cursorCol] = 0;
                board[cursorRow - 2][cursorCol] = 0;
            }
        } else
        if(board[cursorRow + 1][cursorCol] == 1)
        {
            board[cursorRow][cursorCol] = 1;
            board[cursorRow + 1][cursorCol] = 0;
            board[cursorRow + 2][cursorCol] = 0;
        }
    }

    /**
     * Same as captureHorizontal but along the second index. The middle peg is checked again, so
     * nothing changes if it has gone.
     */
    public final void captureVertical()
    {
        if(selCol < cursorCol)
        {
            if(board[cursorRow][cursorCol - 1] == 1)
            {
                board[cursorRow][cursorCol] = 1;
                board[cursorRow][cursorCol - 1] = 0;
                board[cursorRow][cursorCol - 2] = 0;
            }
        } else
        if(board[cursorRow][cursorCol + 1] == 1)
        {
            board[cursorRow][cursorCol] = 1;
            board[cursorRow][cursorCol + 1] = 0;
            board[cursorRow][cursorCol + 2] = 0;
        }
    }

    /**
     * The four counters each scan one jump direction, counting pegs that have a peg next to them
     * and a hole beyond. The loop bounds keep the third cell inside the grid, and their sum is the
     * number of legal jumps on the board.
     */
    public final int countDownMoves()
    {
        int count = 0;
        for(int r = 0; r < 7 - 2; r++)
        {
            for(int c = 0; c < 7; c++)
                if(board[r][c] == 1 && board[r + 1][c] == 1 && board[r + 2][c] == 0)
                    count++;

        }

        return count;
    }

    public final int countUpMoves()
    {
        int count = 0;
        for(int r = 6; r >= 2; r--)
        {
            for(int c = 0; c < 7; c++)
                if(board[r][c] == 1 && board[r - 1][c] == 1 && board[r - 2][c] == 0)
                    count++;

        }

        return count;
    }

    public final int countRightMoves()
    {
        int count = 0;
        for(int row = 0; row < 7; row++)
        {
            for(int col = 6; col >= 2; col--)
                if(board[row][col] == 1 && board[row][col - 1] == 1 && board[row][col - 2] == 0)
                    count++;

        }

        return count;
    }

    public final int countLeftMoves()
    {
        int count = 0;
        for(int row = 0; row < 7; row++)
        {
            for(int col = 0; col < 7 - 2; col++)
                if(board[row][col] == 1 && board[row][col + 1] == 1 && board[row][col + 2] == 0)
                    count++;

        }

        return count;
    }

    /**
     * Sets deadlineTime when the level is over, either because one peg is left (a win, with the
     * time saved in 200-unit ticks) or because no jump remains. tick reacts once elapsed passes
     * this deadline.
     */
    public final void updateDeadline()
    {
        if(pieceCount == 1)
        {
            deadlineTime = elapsed + 7L;
            currentScore = elapsed / 200L;
            return;
        }
        if(countDownMoves() + countUpMoves() + countRightMoves() + countLeftMoves() == 0)
            deadlineTime = elapsed + 7L;
    }

    public final void refreshSelection()
    {
        // pieceCount must be updated before updateDeadline, which reads it to detect a win.
        pieceCount = countPieces();
        selRow = -1;
        selCol = -1;
        updateDeadline();
    }

    /**
     * Runs on every frame in state 2. After the first frame, bestTimes[level] equals currentScore,
     * and the >= check keeps newRecord true on later frames.
     */
    public final void drawResult()
    {
        // keep the better time for this level
        if(bestTimes[level] > 0L)
        {
            // A tie counts as a record. For example, with a best of 300, a score of 250 replaces
            // it, while 400 leaves it and clears newRecord.
            if(bestTimes[level] >= currentScore)
            {
                bestTimes[level] = currentScore;
                newRecord = true;
            } else
            {
                newRecord = false;
            }
        } else
        {
            newRecord = true;
            bestTimes[level] = currentScore;
        }
        renderer.setColor(0);
        renderer.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
        int x = (screenWidth - sprites.getSpriteWidth(9)) / 2;
        int y = (screenHeight - sprites.getSpriteHeight(8)) / 2;
        y -= renderer.getFontHeight(context.fontId);
        renderer.drawString(context.fontId, sprites.getText(36), screenWidth / 2, y, 2);
        y += renderer.getFontHeight(context.fontId);
        // Frame 0 shows for the first 1000 of elapsed after lastHitTime, then frame 1 from then
        // on.
        int anim = (int)((elapsed - lastHitTime) / 1000L);
        if(anim >= 2)
            anim = 1;
        renderer.drawSprite(sprites, 9, anim, x, y);
        y += sprites.getSpriteHeight(9);
        if(newRecord)
            renderer.drawString(context.fontId, sprites.getText(39), screenWidth / 2, y, 2);
        else
            renderer.drawString(context.fontId, sprites.getText(37), screenWidth / 2, y, 2);
        y += renderer.getFontHeight(context.fontId);
    }

    /**
     * Draws the failed screen: a heading text above sprite 8, whose frame switches from 0 to 1
     * after 1000 of elapsed.
     */
    public final void drawGameOver()
    {
        renderer.setColor(0);
        renderer.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
        int x = (screenWidth - sprites.getSpriteWidth(8)) / 2;
        int y = (screenHeight - sprites.getSpriteHeight(9)) / 2;
        y -= renderer.getFontHeight(context.fontId);
        renderer.drawString(context.fontId, sprites.getText(38), screenWidth / 2, y, 2);
        y += renderer.getFontHeight(context.fontId);
        int anim = (int)((elapsed - lastHitTime) / 1000L);
        if(anim >= 2)
            anim = 1;
        renderer.drawSprite(sprites, 8, anim, x, y);
    }

    /**
     * Ends the jump animation once more than five 200-unit ticks have passed since the jump began.
     * For example, with lastHitTime at 10, it finishes when elapsed reaches 3200. It then goes
     * back to play, moves the pegs and checks for the end of the level.
     */
    public final void checkTimeout()
    {
        if(elapsed / 200L > lastHitTime + 5L)
        {
            setState(0);
            if(Math.abs(selRow - cursorRow) == 2)
                captureHorizontal();
            else
            if(Math.abs(selCol - cursorCol) == 2)
                captureVertical();
            // This must come after the capture, because it clears selRow and selCol, which the
            // capture methods read.
            refreshSelection();
            context.playSound(1, 1000);
        }
    }

    /**
     * Sprite 3 uses animState as its frame and is right-aligned within sprite 6's width along the
     * bottom edge.
     */
    private final void drawFooter()
    {
        renderer.drawSprite(sprites, 6, 0, 0, screenHeight - sprites.getSpriteHeight(6));
        renderer.drawSprite(sprites, 3, animState, sprites.getSpriteWidth(6) - sprites.getSpriteWidth(3), screenHeight - sprites.getSpriteHeight(6));
    }

    private final void drawBoard()
    {
        // Tiles sprite 5 over the screen, starting from the drift offset.
        for(int x = scrollX; x < screenWidth; x += sprites.getSpriteWidth(5))
        {
            for(int y = scrollY; y < screenHeight; y += sprites.getSpriteHeight(5))
                renderer.drawSprite(sprites, 5, 0, x, y);

        }

        // Centres the 7x7 grid. For example, a 176-wide screen with 20-wide cells gives startX =
        // (176 - 140) / 2 = 18.
        int startX = (screenWidth - sprites.getSpriteWidth(10) * 7) / 2;
        int startY = (screenHeight - sprites.getSpriteHeight(10) * 7) / 2;
        for(int row = 0; row < 7; row++)
        {
            for(int col = 0; col < 7; col++)
            {
                // The first board index maps to screen x and the second to y.
                int x = startX + row * sprites.getSpriteWidth(10);
                int y = startY + col * sprites.getSpriteHeight(10);
                // During a jump, the origin cell is drawn with frame 0 because the moving peg is
                // drawn separately below.
                if(state != 0 && selRow == row && selCol == col)
                {
                    renderer.drawSprite(sprites, 10, 0, x, y);
                    continue;
                }
                // Pegs use frame 1 if they can jump and frame 4 if not. Empty and off-board cells
                // use their board value as the frame, and legal landing cells use frame 5.
                if(board[row][col] == 1)
                {
                    if(canJumpFrom(row, col))
                        renderer.drawSprite(sprites, 10, 1, x, y);
                    else
                        renderer.drawSprite(sprites, 10, 4, x, y);
                    continue;
                }
                if(selRow != -1 && selCol != -1)
                {
                    if(canJumpTo(row, col))
                        renderer.drawSprite(sprites, 10, 5, x, y);
                    else
                        renderer.drawSprite(sprites, 10, board[row][col], x, y);
                } else
                {
                    renderer.drawSprite(sprites, 10, board[row][col], x, y);
                }
            }

        }

        if(state == 0)
        {
            // blinkCounter goes up every 300, so the cursor flashes. It stays steady while it
            // rests on a landing cell away from the selected peg.
            if(blinkCounter % 2 != 0)
            {
                int x = startX + cursorRow * sprites.getSpriteWidth(10);
                int y = startY + cursorCol * sprites.getSpriteHeight(10);
                renderer.drawSprite(sprites, 10, 3, x, y);
            }
            if((selRow != cursorRow || selCol != cursorCol) && selRow != -1 && selCol != -1)
            {
                int x = startX + cursorRow * sprites.getSpriteWidth(10);
                int y = startY + cursorCol * sprites.getSpriteHeight(10);
                renderer.drawSprite(sprites, 10, 3, x, y);
            }
        } else
        {
            // Each 200-unit tick moves sprite 7 by 2/5 of a cell, so it covers two cells in five
            // ticks. For example, a 20-high cell gives a step of 8, and 5 ticks give 40.
            int step = 2 * sprites.getSpriteHeight(10) / 5;
            int frame = (int)(elapsed / 200L - lastHitTime) % 5;
            int x = startX + selRow * sprites.getSpriteWidth(10) - (sprites.getSpriteWidth(7) - sprites.getSpriteWidth(10)) / 2;
            int y = startY + selCol * sprites.getSpriteHeight(10) - (sprites.getSpriteHeight(7) - sprites.getSpriteHeight(10)) / 2;
            if(selRow - cursorRow == 2)
                x -= (int)((elapsed / 200L - lastHitTime) * step);
            else
            if(selRow - cursorRow == -2)
                x += (int)((elapsed / 200L - lastHitTime) * step);
            else
            if(selCol - cursorCol == 2)
                y -= (int)((elapsed / 200L - lastHitTime) * step);
            else
            if(selCol - cursorCol == -2)
                y += (int)((elapsed / 200L - lastHitTime) * step);
            renderer.drawSprite(sprites, 7, frame, x, y);
        }
        // Top row: peg count at the left, time in the middle-right slot, and a hint text that
        // depends on whether a peg is selected.
        renderer.drawString(context.fontId, (new StringBuilder()).append(pieceCount).append(sprites.getText(42)).toString(), 2, 0, 0);
        // elapsed / 200 / 5 equals whole seconds of elapsed / 1000, printed as minutes, tens and
        // units. For example, 125000 shows "2:05".
        renderer.drawString(context.fontId, (new StringBuilder()).append(elapsed / 200L / 5L / 60L).append(":").append(elapsed / 200L / 5L % 60L / 10L).append(elapsed / 200L / 5L % 60L % 10L).toString(), screenWidth - 2, 0, 1);
        if(selRow != -1 && selCol != -1)
            renderer.drawString(context.fontId, sprites.getText(41), screenWidth / 2, 0, 2);
        else
            renderer.drawString(context.fontId, sprites.getText(40), screenWidth / 2, 0, 2);
        drawFooter();
    }

    /**
     * Runs idle animations, background drift, end-of-level timing in state 0 and jump completion
     * in state 1.
     */
    private final void tick()
    {
        if(elapsed > nextEventTime)
        {
            nextEventTime = elapsed + 5000L;
            animUntil = elapsed + 800L;
            // After 5000 with no key press, the idle animation starts at frame 1, 3 or 5 for 800.
            // A draw of 2 gives frame 3, a draw of 3 gives frame 5, and any other draw gives frame
            // 1.
            switch(random.nextInt(5))
            {
            default:
                animState = 1;
                break;

            case 2:
                animState = 3;
                break;

            case 3:
                animState = 5;
                break;
            }
        }
        // When the current frame's time ends, frames 1 and 3 go to 2 and frame 5 goes to 4, each
        // for 800, 1600 or 2400. Any other frame stops the timer and holds until a key or the next
        // idle event.
        if(elapsed > animUntil && animUntil > 0L)
            switch(animState)
            {
            default:
                animUntil = 0L;
                break;

            case 1:
            case 3:
                animState = 2;
                animUntil = elapsed + (1 + random.nextInt(3)) * 800;
                break;

            case 5:
                animState = 4;
                animUntil = elapsed + (1 + random.nextInt(3)) * 800;
                break;
            }
        if(elapsed > nextMoveTime)
        {
            scrollY += driftY;
            scrollX += driftX;
            // The offset wraps to 0 when its size reaches a tile, so the tiling always covers the
            // screen.
            if(Math.abs(scrollX) >= sprites.getSpriteWidth(5))
                scrollX = 0;
            if(Math.abs(scrollY) >= sprites.getSpriteHeight(5))
                scrollY = 0;
            nextMoveTime = elapsed + 500L;
            if(elapsed > nextDriftTime)
                randomizeDrift();
        }
        if(state == 0)
        {
            // deadlineTime of 0 means no deadline. The 1500 pause is set only once, while
            // lastHitTime follows raw elapsed so the result screen's frame timer starts at the
            // switch.
            if(deadlineTime > 0L && elapsed > deadlineTime)
                if(pieceCount == 1)
                {
                    if(pauseUntil == 0L)
                        pauseUntil = elapsed + 1500L;
                    lastHitTime = elapsed;
                } else
                {
                    if(pauseUntil == 0L)
                        pauseUntil = elapsed + 1500L;
                    lastHitTime = elapsed;
                }
            // After the pause, one peg left means a win with state 2. Otherwise failCount goes up
            // and state 3 shows.
            if(pauseUntil > 0L && elapsed > pauseUntil)
            {
                if(pieceCount == 1)
                {
                    context.playSound(3, 3000);
                    setState(2);
                } else
                {
                    failCount++;
                    context.playSound(0, 3000);
                    setState(3);
                }
                return;
            }
        } else
        {
            checkTimeout();
        }
    }

    /**
     * Advances the game clock by delta and runs logic only in states 0 and 1. It returns false on
     * every path.
     */
    public final boolean update(int delta)
    {
        elapsed += delta;
        // The first call after needsClear is set merges the whole game area into the clip. Later
        // calls merge only the top strip 20 high that holds the text row.
        if(needsClear)
        {
            renderer.mergeClipRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
            needsClear = false;
        } else
        {
            renderer.mergeClipRect(0, 0, screen.getScreenWidth(), 20);
        }
        // Resets to 300 instead of carrying the overshoot, so a long frame does not cause extra
        // blinks.
        if((tickCountdown -= delta) <= 0L)
        {
            blinkCounter++;
            tickCountdown = 300L;
        }
        switch(state)
        {
        case 0:
        case 1:
            tick();
            return false;
        }
        return false;
    }

    /**
     * Lists a label and a best time for each of the seven levels, one font line apart, inside a
     * box with a 2-pixel border.
     */
    public final void drawBestTimes()
    {
        renderer.setColor(Bugalug.colorIndigo);
        renderer.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
        renderer.setColor(Bugalug.colorBlue);
        renderer.fillRect(context.boxX - 2, context.boxY - 2, context.boxWidth + 4, context.boxHeight + 4);
        renderer.drawString(context.fontId, "Best Times", 5, 5, 0);
        for(int i = 0; i < 7; i++)
        {
            renderer.drawString(context.fontId, sprites.getText(28 + i), context.boxX + 2, context.boxY + i * renderer.getFontHeight(context.fontId), 0);
            // A negative time shows "-:--". Times are stored in 200-unit ticks, so dividing by 5
            // gives seconds. For example, 625 shows "2:05".
            if(bestTimes[i] < 0L)
                renderer.drawString(context.fontId, "-:--", context.boxWidth, context.boxY + i * renderer.getFontHeight(context.fontId), 1);
            else
                renderer.drawString(context.fontId, (new StringBuilder()).append(bestTimes[i] / 5L / 60L).append(":").append(bestTimes[i] / 5L % 60L / 10L).append((bestTimes[i] / 5L % 60L) % 10L).toString(), context.boxWidth, context.boxY + i * renderer.getFontHeight(context.fontId), 1);
        }

    }

    /**
     * States 0 and 1 share the board view. Any other state draws nothing here.
     */
    public final void draw()
    {
        switch(state)
        {
        case 0:
        case 1:
            drawBoard();
            return;

        case 2:
            drawResult();
            return;

        case 3:
            drawGameOver();
            return;
        }
    }

    /**
     * Set by drawResult and read by onKey to decide between saving a record and leaving.
     */
    public boolean newRecord;
    /**
     * 0 play, 1 jump animation, 2 cleared screen, 3 failed screen.
     */
    public int state;
    public int failCount;
    /**
     * Indexed as board[row][col] with seven rows of seven. Cells hold 0 for a hole, 1 for a peg
     * and 2 for off-board, and drawBoard also uses these values as sprite frames.
     */
    public int board[][];
    /**
     * One entry per level in 200-unit ticks of elapsed, with -1 for none.
     */
    public long bestTimes[] = new long[7];
    /**
     * The level clock, summed from update's delta and reset by loadLevel. All other time fields
     * are compared against it.
     */
    public long elapsed;
    public long nextMoveTime;
    public long nextEventTime;
    public long animUntil;
    public long nextDriftTime;
    public long deadlineTime;
    /**
     * Holds elapsed / 200 while a jump animates, but raw elapsed once an end screen is pending.
     */
    public long lastHitTime;
    public long currentScore;
    public long pauseUntil;
    public long tickCountdown;
    public int blinkCounter;
    public int cursorRow;
    public int cursorCol;
    /**
     * selRow and selCol are both -1 when no peg is selected.
     */
    public int selRow;
    public int selCol;
    public int scrollX;
    public int scrollY;
    public int driftX;
    public int driftY;
    public int pieceCount;
    public int level;
    public int screenHeight;
    public int screenWidth;
    /**
     * Frame index for sprite 3: 0 in play, 6 during a jump, and 1 to 5 for idle animations.
     */
    public int animState;
    public ScreenPainter renderer;
    public StageData sprites;
    public Bugalug context;
    public GameScreen screen;
    public MersenneTwister random;
    /**
     * Requests a full-area clip merge on the next update, after which it is cleared.
     */
    public boolean needsClear;
    public int saveVersion;
    public boolean musicOn;
    /**
     * Seven 7x7 starting boards indexed by level, in the same cell codes as board. The corner 2x2
     * blocks are always off-board.
     */
    public static final int LEVEL_LAYOUTS[][][] = {
        new int[][] {
            new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                0, 0, 1, 0, 0, 0, 0
            }, new int[] {
                0, 1, 1, 1, 1, 0, 0
            }, new int[] {
                0, 0, 1, 0, 0, 0, 0
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }
        }, new int[][] {
            new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                2, 2, 0, 1, 0, 2, 2
            }, new int[] {
                0, 0, 0, 1, 0, 0, 0
            }, new int[] {
                0, 1, 1, 1, 1, 1, 0
            }, new int[] {
                0, 0, 0, 1, 0, 0, 0
            }, new int[] {
                2, 2, 0, 1, 0, 2, 2
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }
        }, new int[][] {
            new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                2, 2, 1, 0, 0, 2, 2
            }, new int[] {
                0, 1, 1, 0, 0, 1, 1
            }, new int[] {
                1, 1, 1, 1, 1, 1, 1
            }, new int[] {
                0, 1, 1, 0, 0, 1, 1
            }, new int[] {
                2, 2, 1, 0, 0, 2, 2
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }
        }, new int[][] {
            new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                1, 1, 1, 1, 0, 0, 0
            }, new int[] {
                1, 1, 1, 0, 0, 0, 0
            }, new int[] {
                1, 1, 1, 1, 0, 0, 0
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }, new int[] {
                2, 2, 0, 0, 0, 2, 2
            }
        }, new int[][] {
            new int[] {
                2, 2, 0, 0, 1, 2, 2
            }, new int[] {
                2, 2, 0, 1, 1, 2, 2
            }, new int[] {
                0, 0, 1, 1, 1, 0, 0
            }, new int[] {
                0, 1, 1, 1, 1, 0, 0
            }, new int[] {
                0, 0, 1, 1, 1, 0, 0
            }, new int[] {
                2, 2, 0, 1, 1, 2, 2
            }, new int[] {
                2, 2, 0, 0, 1, 2, 2
            }
        }, new int[][] {
            new int[] {
                2, 2, 0, 1, 0, 2, 2
            }, new int[] {
                2, 2, 1, 1, 1, 2, 2
            }, new int[] {
                0, 1, 1, 1, 1, 1, 0
            }, new int[] {
                1, 1, 1, 0, 1, 1, 1
            }, new int[] {
                0, 1, 1, 1, 1, 1, 0
            }, new int[] {
                2, 2, 1, 1, 1, 2, 2
            }, new int[] {
                2, 2, 0, 1, 0, 2, 2
            }
        }, new int[][] {
            new int[] {
                2, 2, 1, 1, 1, 2, 2
            }, new int[] {
                2, 2, 1, 1, 1, 2, 2
            }, new int[] {
                1, 1, 1, 1, 1, 1, 1
            }, new int[] {
                1, 1, 1, 0, 1, 1, 1
            }, new int[] {
                1, 1, 1, 1, 1, 1, 1
            }, new int[] {
                2, 2, 1, 1, 1, 2, 2
            }, new int[] {
                2, 2, 1, 1, 1, 2, 2
            }
        }
    };

}
