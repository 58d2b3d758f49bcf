/*
 * Keeps a board of dice faces in static fields and moves a launched piece across it, one step per
 * call, until the piece sticks. Rows alternate between six cells and five cells plus a -1 wall in
 * column 5, with the short rows shifted half a cell, so each cell has six neighbours. Each board
 * int holds a face in its low four bits, a flag 0x10, a mark 0x40, six same-face neighbour bits
 * from 0x100 and six occupied-neighbour bits from 0x010000; markAdjacent keeps the neighbour bits
 * current after each placement. newGame must run first, because it creates board and random.
 * prepareTurn then sets up a shot, and movePiece returns 0 once it has written the piece into the
 * board, leaving its cell in row and col for removeGroup.
 */
import java.util.Random;

/**
 * The game engine: board state, piece movement and matching.
 */
public final class DiceGame {

    /**
     * Pixel position of the flying piece, recomputed each step by dividing fixedX and fixedY by
     * 1000.
     */
    public static int posX;
    public static int posY;
    public static int current;
    public static int next;
    /**
     * Rises by one for each piece written to the board and falls for each piece removed or
     * overwritten by a wall, so a new game starts at 17.
     */
    public static int freeCells;
    /**
     * Index 0 to 42 into sinTable and cosTable. At 21 the piece moves straight up, lower values
     * drift left and higher ones drift right. This class changes it only when a bounce mirrors it.
     */
    public static int phase;

    /**
     * Ten rows of six, with row r at indices 6r to 6r+5 and row 0 at the top. A -1 in column 5
     * marks an indented row with five usable cells, 0 is an empty cell, and a positive value is a
     * piece.
     */
    public static int[] board;

    /**
     * Position in thousandths of a pixel, so table steps smaller than 1000 still add up over
     * calls.
     */
    private static int fixedX;
    private static int fixedY;
    /**
     * Cell under the piece. After a landing this is the cell the piece was written to, which
     * removeGroup takes as its starting point.
     */
    private static int col;
    private static int row;
    /**
     * Bit f-1 is set for each face f met by the walk in scanFaces, and rollDie draws only faces
     * whose bit is set.
     */
    private static int faceMask;
    /**
     * Direction 0 to 5 for nextNeighbour: upper-left, upper-right, right, lower-right, lower-left,
     * left, the same order as the neighbour bits.
     */
    private static int direction;
    private static Random random;

    /**
     * Horizontal step per call in thousandths of a pixel. Entry 42-i is the negative of entry i,
     * so a bounce reverses the sideways motion.
     */
    public final static int sinTable[] = {
        // [-0.994, 0.994]
        -994, -984, -970, -951, -927, -898, -866, -829, -788, -743, -694, -642,
        -587, -529, -469, -406, -342, -275, -207, -139, -69, 0,
        69, 139, 207, 275, 342, 406, 469, 529, 587, 642, 694,
        743, 788, 829, 866, 898, 927, 951, 970, 984, 994
    };

    /**
     * Vertical step per call. Every entry is negative, so the piece always climbs toward row 0,
     * and the table is symmetric around index 21, where the step is -1000.
     */
    public final static int cosTable[] = {
        // [-1.0, -0.104]
        -104, -173, -241, -309, -374, -438, -499, -559, -615, -669, -719, -766,
        -809, -848, -882, -913, -939, -961, -978, -990, -997, -1000,
        -997, -990, -978, -961, -939, -913, -882, -848, -809, -766,
        -719, -669, -615, -559, -499, -438, -374, -309, -241, -173, -104
    };

    public static int cellSize = 22;
    /**
     * Half a cell, 11 pixels here. It is the shift of indented rows and the leftmost x a bouncing
     * piece is held to.
     */
    public static int boardOffset = cellSize / 2;

    /**
     * Draws the upcoming face: scanFaces collects the faces on the walk, then faces 1 to 6 are
     * drawn until one of them appears.
     */
    private static int rollDie()
    {
        scanFaces();

        // When face 6 is the only one found, face 1 is offered instead.
        if (faceMask == 0x20) {
            faceMask = 0x01;
        }

        int nextFace;

        // The loop ends because faceMask is never zero here: the walk records its starting face,
        // or scanFaces sets 0x01. With a mask of 0x05, only 1 or 3 can come back.
        do {
            // 01 02 04 08 10 20
            nextFace = ((random.nextInt() >>> 1) % 6) + 1;
        } while ((faceMask & (1 << (nextFace - 1))) == 0);

        return nextFace;
    }

    /**
     * For each piece, sets bit 0x010000<<d when its neighbour in direction d holds a face, and bit
     * 0x100<<d when that face matches its own. Neighbours in the row above are n-7+k and n-6+k,
     * and those below are n+5+k and n+6+k. Bits are only ORed in here, never cleared.
     */
    private static void markAdjacent()
    {
        for (int x = 0; x < 10; x++) {
            int k = 0;

            // k is 1 for an indented row, which moves its vertical neighbours one index to the
            // right.
            if (board[5 + x * 6] == -1) k = 1;

            for (int y = 0; y < 6; y++) {

                int n = y + x * 6;
                int q = (board[n] & 0x0F);

                if ((board[n] <= 0) || (q <= 0)) continue;

                // Column 0 has no left neighbour. In an indented row it still has an upper-left
                // (n-6) and a lower-left (n+6) neighbour, so those are tested only when k is 1.
                if (y == 0) {

                    // First cell of the row

                    int s;

                    if (((s = (board[n + 1] & 0x0F)) > 0)) {
                        board[n] |= 0x040000;
                    }

                    if (s == q) {
                        board[n] |= 0x0400;
                    }

                    // Row 9 has no row below it.
                    if (x != 9) {

                        if ((s = (board[n + 6 + k] & 0x0F)) > 0) {
                            board[n] |= 0x080000;
                        }

                        if (s == q) {
                            board[n] |= 0x0800;
                        }

                        if (k > 0) {

                            if ((s = (board[n + 6] & 0x0F)) > 0) {
                                board[n] |= 0x100000;
                            }

                            if (s == q) {
                                board[n] |= 0x1000;
                            }
                        }
                    }

                    // Row 0 has no row above it.
                    if (x > 0) {

                        if ((s = (board[n - 6 + k] & 0x0F)) > 0) {
                            board[n] |= 0x020000;
                        }

                        if (s == q) {
                            board[n] |= 0x0200;
                        }

                        if (k > 0) {

                            if ((s = (board[n - 6] & 0x0F)) > 0) {
                                board[n] |= 0x010000;
                            }

                            if (s == q) {
                                board[n] |= 0x0100;
                            }
                        }
                    }

                } else if ((k > 0 && y == 4) || (k == 0 && y == 5)) {

                    // Last cell of the row

                    int s;

                    // The last usable cell is column 4 of an indented row and column 5 of a full
                    // one. It has no right neighbour, and its upper-right and lower-right
                    // neighbours exist only when the row is indented.
                    if (((s = (board[n - 1] & 0x0F)) > 0)) {
                        board[n] |= 0x200000;
                    }

                    if (s == q) {
                        board[n] |= 0x2000;
                    }

                    if (x != 9) {

                        if ((s = (board[n + 5 + k] & 0x0F)) > 0) {
                            board[n] |= 0x100000;
                        }

                        if (s == q) {
                            board[n] |= 0x1000;
                        }

                        if (k > 0) {

                            if ((s = (board[n + 6 + k] & 0x0F)) > 0) {
                                board[n] |= 0x080000;
                            }

                            if (s == q) {
                                board[n] |= 0x0800;
                            }
                        }
                    }

                    if (x > 0) {

                        if ((s = (board[n - 7 + k] & 0x0F)) > 0) {
                            board[n] |= 0x010000;
                        }

                        if (s == q) {
                            board[n] |= 0x0100;
                        }

                        if (k > 0) {

                            if ((s = (board[n - 6 + k] & 0x0F)) > 0) {
                                board[n] |= 0x020000;
                            }

                            if (s == q) {
                                board[n] |= 0x0200;
                            }
                        }
                    }

                } else {

                    // Inner cell of the row

                    int s;

                    // Inner cells test all six directions, limited only by the first and last
                    // rows.
                    if ((s = (board[n + 1] & 0x0F)) > 0) {
                        board[n] |= 0x040000;
                    }

                    if (s == q) {
                        board[n] |= 0x0400;
                    }

                    if ((s = (board[n - 1] & 0x0F)) > 0) {
                        board[n] |= 0x200000;
                    }

                    if (s == q) {
                        board[n] |= 0x2000;
                    }

                    if (x != 9) {

                        if ((s = (board[n + 6 + k] & 0x0F)) > 0) {
                            board[n] |= 0x080000;
                        }

                        if (s == q) {
                            board[n] |= 0x0800;
                        }

                        if ((s = (board[n + 5 + k] & 0x0F)) > 0) {
                            board[n] |= 0x100000;
                        }

                        if (s == q) {
                            board[n] |= 0x1000;
                        }
                    }

                    if (x > 0) {

                        if ((s = (board[n - 6 + k] & 0x0F)) > 0) {
                            board[n] |= 0x020000;
                        }

                        if (s == q) {
                            board[n] |= 0x0200;
                        }

                        if ((s = (board[n - 7 + k] & 0x0F)) > 0) {
                            board[n] |= 0x010000;
                        }

                        if (s == q) {
                            board[n] |= 0x0100;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows 0 to 2 get random faces 1 to 3, each odd row becomes indented, and then the neighbour
     * bits and the first upcoming face are set.
     */
    public static void newGame()
    {
        faceMask = 0;
        direction = 0;
        random = new Random();
        board = new int[60];
        freeCells = 0;

        // Walls go at 11, 23, 35, 47 and 59, column 5 of each odd row.
        int wallAt = 11;

        for (int i = 0; i < 60; i++) {

            if (i < 18) {
                board[i] = (random.nextInt() >>> 1) % 3 + 1;
                freeCells++;
            } else {
                board[i] = 0;
            }

            // Cell 11 is the only wall inside the filled rows, so it alone takes back a count.
            if (i == wallAt) {
                if (board[i] != 0) {
                    freeCells--;
                }
                board[i] = -1;
                wallAt += 12;
            }
        }

        markAdjacent();

        next = rollDie();
    }

    /**
     * Places the piece at x 66 and y 220: the middle of a full row and the board's bottom edge.
     * The first movePiece step then puts it in row 9. Also shifts the drawn face into current.
     */
    public static void prepareTurn()
    {
        posX = (cellSize * 6) / 2;
        posY = (cellSize * 10);
        fixedX = posX * 1000;
        fixedY = posY * 1000;
        current = next;
        next = rollDie();
    }

    /**
     * Moves a piece to the field, checks complex collision cases and manages horizontal movement of the piece.
     *
     * @return 0 if board was changed, 1 if the piece bounced off a side wall, 2 otherwise
     */
    public static int movePiece() {

        final int velocity = 1;
        int result = 2;

        // A direction of length about 1000 moves posX and posY by up to one pixel; phase 21, for
        // example, lowers fixedY by 1000.
        int dX = sinTable[phase];
        int dY = cosTable[phase];

        fixedX += velocity * dX;
        fixedY += velocity * dY;

        posX = fixedX / 1000;
        posY = fixedY / 1000;
        row = (posY / cellSize);

        int k = 0;

        // Cells of an indented row start boardOffset pixels further right, so x 30 is column 1 in
        // a full row but column 0 in an indented one.
        if (board[5 + row * 6] == -1) {
            k = 1;
            col = ((posX - boardOffset) / cellSize);
        } else {
            col = (posX / cellSize);
        }

        int n = col + row * 6;

        // Piece is stopped in a desired position
        if ((phase != 21) &&
                ((col > 0) && (col < 5 - k) && (board[n - 1] > 0) && (board[n + 1] > 0) ||
                ((k == 0) && (col == 0) && (board[n + 1] > 0)) || ((k == 0) && (col == 5) && (board[n - 1] > 0)))) {

            // A piece moving sideways lands when pieces lie on both sides of it in its row, or at
            // an end column of a full row that has a piece beside it.
            board[n] = current;
            markAdjacent();
            freeCells++;

            return 0;
        }

        // Piece is bouncing off the work area bounds
        if ((posX + 1 > 6 * cellSize - 1) || (posX - 1 < boardOffset - 1)) {

            // x is clamped to 131 or 11. phase becomes 42-phase, which negates the horizontal step
            // and keeps the vertical one. The code then goes on to the remaining tests, so a
            // bounce can still end in a landing.
            if (posX + 1 > 6 * cellSize - 1) posX = 6 * cellSize - 1;
            if (posX - 1 < boardOffset - 1) posX = boardOffset - 1 + 1;

            phase = 42 - phase;
            dX = sinTable[phase];
            dY = cosTable[phase];
            result = 1;
        }

        // Piece is reached the top of the work area
        if (posY - 1 < cellSize - 1) {

            // Below y 22 the piece is in row 0, so it is snapped to the row's middle line and
            // lands there.
            posY = boardOffset;
            row = posY / cellSize;

            if (board[5 + row * 6] == -1) {
                col = (posX - boardOffset) / cellSize;
            } else {
                col = (posX / cellSize);
            }

            n = col + row * 6;

            // Past the last cell of an indented row 0 lies the wall. The piece takes the cell
            // beside it, or the one below when that cell holds an egg.
            if (board[n] == -1) {
                if (board[n - 1] > 0) row++;
                else col--;
                n = col + row * 6;
            }

            board[n] = current;
            markAdjacent();
            freeCells++;

            return 0;
        }

        // Piece is colliding with another piece
        n = col + row * 6;

        // Looks one step ahead: row1 and col1 give the cell the piece will occupy after the next
        // call, using that row's own indent.
        int k1 = (fixedY + velocity * dY);
        int row1 = (k1 / 1000 / cellSize);
        int col1;

        if (board[5 + row1 * 6] == -1) {
            col1 = (((fixedX + velocity * dX) / 1000 - boardOffset) / cellSize);
        } else {
            col1 = (((fixedX + velocity * dX) / 1000 - 0) / cellSize);
        }

        // This local next is a cell index, and it hides the static upcoming face for the rest of
        // this method.
        int next = col1 + row1 * 6;

        // If the cell ahead holds a piece, the piece lands where it is. A wall cell is replaced by
        // the cell below or beside it, as at the top.
        if (board[next] > 0) {
            if (board[n] == -1) {
                if (board[n - 1] > 0) {
                    row++;
                    board[n + 6] = current;
                } else {
                    col--;
                    board[n - 1] = current;
                }
            } else {
                board[n] = current;
            }

            markAdjacent();
            freeCells++;

            return 0;
        }

        // Finer landing rules, skipped in columns 0 and 5. Each case asks whether next is the
        // upper neighbour on the side of travel. Moving right or straight up, that is the
        // upper-right (n-5 indented, n-6 full). Moving left, it is the upper-left (n-6 indented,
        // n-7 full).
        if ((next > 0) && (next < 59) && ((n + 1) % 6 != 0) && ((n) % 6 != 0)) {

            if ((phase == 21) && ((board[next - 1] > 0) || (board[next] > 0))) {
                if (((board[5 + row * 6] == -1) && (next == n - 6 + 1)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6))) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            } else if ((phase > 21) && (board[next] > 0)) {
                if (((board[5 + row * 6] == -1) && (next == n - 6 + 1)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6))) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            } else if ((phase > 21) && (board[next - 1] > 0) && (board[n + 1] > 0)) {
                if (((board[5 + row * 6] == -1) && (next == n - 6 + 1)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6))) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            } else if ((phase > 21) && (board[next - 1] > 0) && (board[next + 1] > 0)) {
                if (((board[5 + row * 6] == -1) && (next == n - 6 + 1)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6))) {
                    // The cell ahead is held on both sides, so the piece takes that cell itself,
                    // and row and col follow it for removeGroup.
                    board[next] = current;
                    row = row1;
                    col = col1;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            } else if ((phase < 21) && (board[next] > 0)) {
                if (((board[5 + row * 6] == -1) && (next == n - 6)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6 - 1))) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            } else if ((phase < 21) && (board[next + 1] > 0) && (board[n - 1] > 0)) {
                if (((board[5 + row * 6] == -1) && (next == n - 6)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6 - 1))) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            } else if ((phase < 21) && (board[next + 1] > 0) && (board[next - 1] > 0)) {
                if (((board[5 + row * 6] == -1) && (next == n - 6)) || ((board[5 + row * 6] != -1) &&
                        (next == n - 6 - 1))) {
                    // Same as the right-moving case: the piece takes the cell ahead.
                    board[next] = current;
                    row = row1;
                    col = col1;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            }
        }

        // k1 becomes the x offset within the row. A piece moving right lands at offset 19 to 21 of
        // its cell when a piece lies to its right; one moving left lands at offset 0 to 2 with a
        // piece to its left. Example: x 63 in a full row is offset 19 of column 2.
        if ((col > 0) && (col < 5 - k)) {
            if (phase > 21) {
                if (board[5 + row * 6] == -1) {
                    k1 = (posX - boardOffset);
                } else {
                    k1 = (posX - 0);
                }

                if (((k1 % cellSize >= cellSize - 3) && (k1 % cellSize <= cellSize - 1)) && (board[n + 1] > 0)) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }

            } else if (phase < 21) {
                if (board[5 + row * 6] == -1) {
                    k1 = (posX - boardOffset);
                } else {
                    k1 = (posX - 0);
                }

                if (((k1 % cellSize >= 0) && (k1 % cellSize <= 2)) && (board[n - 1] > 0)) {
                    board[n] = current;
                    markAdjacent();
                    freeCells++;
                    return 0;
                }
            }
        }

        // No landing: returns 1 if this step bounced, and 2 otherwise.
        return result;
    }

    /**
     * Pushes the board down by one row and fills the top row with new pieces.
     */
    public static final void reshuffle(int difficulty) {

        // The copy lets the shift below read the old rows while the new first row is being
        // written.
        int bkp[] = new int[60];

        for (int i = 0; i < 60; i++) {
            bkp[i] = board[i];
        }

        // New faces run from 1 to base: difficulty 0 or 1 gives 1 to 3, difficulty 5 gives 1 to 5,
        // and 8 or more reaches the cap of 7.
        int base = (difficulty / 2) + 3;
        int leftFace = 0;

        if (base > 7) base = 7;

        for (int x = 0; x < 6; x++) {

            int face;

            // Redraws until the face differs from its left neighbour in the new row. leftFace starts
            // at 0, so the first draw always stands.
            while ((face = ((random.nextInt() >>> 1) % base) + 1) == leftFace) {
            }

            // Re-roll a 7 placed right above a 7 of the old first row
            if ((face == 7) && ((bkp[x] & 0x0F) == face)) {
                face = ((random.nextInt() >>> 1) % 6) + 1;
            }

            // Old first row was indented
            if ((face == 7) && (bkp[5] == -1) && (x > 0) && ((bkp[x - 1] & 0x0F) == face)) {
                // A new full row puts old columns x-1 and x under new column x.
                face = ((random.nextInt() >>> 1) % 6) + 1;
            }

            // Old first row was not indented
            if ((face == 7) && (bkp[5] != -1) && ((bkp[x + 1] & 0x0F) == face)) {
                // The new row will be indented, so old columns x and x+1 lie under it.
                face = ((random.nextInt() >>> 1) % 6) + 1;
            }

            leftFace = face;
            board[x] = face;
            // Each written cell counts once; if the wall is set below, it takes one count back.
            freeCells++;
        }

        // Old rows 0 to 8 move down to rows 1 to 9, and old row 9 is dropped.
        for (int x = 1, y = 0; x < 10; x++, y++) {
            for (int i = 0; i < 6; i++) {
                board[i + x * 6] = bkp[i + y * 6];
            }
        }

        // Indents alternate. If the shifted old first row is full, the new first row gets the wall
        // in column 5, replacing the face drawn there.
        if (board[11] != -1) {
            freeCells--;
            board[5] = -1;
        }

        markAdjacent();
    }

    /**
     * Measures the same-face group around the cell in row and col. A group of 3 or more stays
     * flagged 0x10 and is subtracted from freeCells. A smaller group is undone from the copy,
     * because countConnected clears same-face bits and sets flags. A piece touching one match
     * gives 2, so the result is 0.
     */
    public static int removeGroup() {

        int bkp[] = new int[60];

        for (int i = 0; i < 60; i++) {
            bkp[i] = board[i];
        }

        int groupSize = countConnected(col + row * 6);

        if (groupSize >= 3) {
            freeCells -= groupSize;
        } else {

            for (int i = 0; i < 60; i++) {
                board[i] = bkp[i];
            }

            groupSize = 0;
        }

        return groupSize;
    }

    /**
     * Flags the pieces that are no longer held by the top of the board and returns their count.
     */
    public static int clearFlagged() {

        // First flags each piece not linked to the top, then releases flagged pieces that rest on
        // an unflagged piece below. The number left flagged is subtracted from freeCells and
        // returned.
        int toClear = 0;

        for (int i = 0; i < 60; i++) {

            // 0x40 marks pieces that reachesTop already proved linked, so they are not searched
            // again.
            if ((board[i] > 0) && ((board[i] & 0x40) != 0x40) && !reachesTop(i)) {
                board[i] |= 0x10;
                // Keeps the face, flags, same-face bits and the two lower occupied bits. A later
                // reachesTop that enters this piece finds no way up through it.
                board[i] = board[i] & 0x18FFFF;
                toClear++;
            }
        }

        // Runs from the last cell back, so a lower piece is released before the pieces resting on
        // it are checked. Clears every 0x40 mark.
        for (int i = 59; i >= 0; i--) {
            if (board[i] <= 0) continue;

            if ((board[i] & 0x40) == 0x40) {
                board[i] &= (~0x40);
            }

            if ((board[i] & 0x10) == 0x10) {

                int k = 0;

                if (board[((i / 6) * 6) + 6 - 1] == -1) k = 1;

                // A flagged piece is released when its lower-right or lower-left neighbour is an
                // unflagged piece.
                if (((board[i] & 0x080000) > 0) && (board[i + 6 + k] > 0) && ((board[i + 6 + k] & 0x10) == 0)) {
                    toClear--;
                    board[i] &= ~0x10;
                } else if (((board[i] & 0x100000) > 0) && (board[i + 5 + k] > 0) && ((board[i + 5 + k] & 0x10) == 0)) {
                    toClear--;
                    board[i] &= ~0x10;
                }
            }
        }

        freeCells -= toClear;

        return toClear;
    }

    /**
     * Flags and counts the pieces of the same face connected to the given cell.
     *
     * @param cell index of the starting cell
     * @return count of newly flagged pieces
     */
    private static int countConnected(int cell)
    {
        // Depth-first search over same-face bits. Each bit is cleared before it is followed, so
        // the recursion ends, and an already flagged piece is not counted again. A piece with no
        // same-face bit returns 0, so a lone piece counts 0; three equal faces in a line give 3.
        int k = 0;
        int count = 0;

        if (board[((cell / 6) * 6) + 6 - 1] == -1) k = 1;

        if ((board[cell] & 0xFF00) >= 0x100) {

            if ((board[cell] & 0x10) != 0x10) {
                board[cell] |= 0x10;
                count++;
            }

            for (int mask = 0x100; mask < 0x4000; mask <<= 1) {
                int angle = (board[cell] & 0xFF00 & mask);
                board[cell] &= ~angle;

                if (angle == 0x100) {
                    count += countConnected(cell - 7 + k);
                } else if (angle == 0x200) {
                    count += countConnected(cell - 6 + k);
                } else if (angle == 0x400) {
                    count += countConnected(cell + 1);
                } else if (angle == 0x800) {
                    count += countConnected(cell + 6 + k);
                } else if (angle == 0x1000) {
                    count += countConnected(cell + 5 + k);
                } else if (angle == 0x2000) {
                    count += countConnected(cell - 1);
                }
            }
        }

        return count;
    }

    /**
     * Checks if specified cell has an open connectivity line to the top of the board.
     *
     * @param cell targeted cell index
     * @return true if line exists
     */
    private static boolean reachesTop(int cell)
    {
        // Walls, row 0 and pieces marked 0x40 count as linked. cell must be 0 to 59.
        if (board[cell] == -1) return true;
        if ((cell >= 0) && (cell < 6)) return true;
        if ((board[cell] & 0x40) == 0x40) return true;

        boolean result = false;
        int k = 0;

        if (board[(((cell) / 6) * 6) + 6 - 1] == -1) k = 1;

        // Follows only upward and sideways links, since the two lower bits match no branch. A bit
        // is cleared while its neighbour is searched, so a link on the current path isn't retaken.
        // The first success marks the cell 0x40.
        for (int mask = 0x010000; mask < 0x400000; mask <<= 1) {
            int angle;

            if ((angle = (board[cell] & 0xFF0000 & mask)) == 0x10000) {
                board[cell] &= ~angle;
                result = reachesTop(cell - 7 + k);
                board[cell] |= angle;
            } else if (angle == 0x20000) {
                board[cell] &= ~angle;
                result = reachesTop(cell - 6 + k);
                board[cell] |= angle;
            } else if (angle == 0x40000) {
                board[cell] &= ~angle;
                result = reachesTop(cell + 1);
                board[cell] |= angle;
            } else if (angle == 0x200000) {
                board[cell] &= ~angle;
                result = reachesTop(cell - 1);
                board[cell] |= angle;
            }

            if (result) {
                board[cell] |= 0x40;
                break;
            }
        }

        return result;
    }

    /**
     * Empties a cell and clears the opposite occupied bit in each neighbour it had a bit for, so
     * reachesTop no longer passes through it.
     */
    public static void clearCell(int cell)
    {
        int k = 0;

        if (board[((cell / 6) * 6) + 6 - 1] == -1) k = 1;

        if ((board[cell] & 0x010000) == 0x10000) {
            board[cell - 7 + k] &= ~0x080000;
        }

        if ((board[cell] & 0x020000) == 0x20000) {
            board[cell - 6 + k] &= ~0x100000;
        }

        if ((board[cell] & 0x040000) == 0x40000) {
            board[cell + 1] &= ~0x200000;
        }

        if ((board[cell] & 0x080000) == 0x80000) {
            board[cell + 6 + k] &= ~0x010000;
        }

        if ((board[cell] & 0x100000) == 0x100000) {
            board[cell + 5 + k] &= ~0x020000;
        }

        if ((board[cell] & 0x200000) == 0x200000) {
            board[cell - 1] &= ~0x040000;
        }

        board[cell] = 0;
    }

    /**
     * Fills faceMask by walking with nextNeighbour from a start cell until it returns -1. Starts
     * are tried at column 0 of rows 8 up to 0, then along row 0 up to a wall. A walk that runs 60
     * steps without ending moves on to the next start.
     */
    private static void scanFaces() {

        faceMask = 0;

        int k, j;

        for (k = 8; k >= 0; k--) {
            if ((board[(j = k * 6)] & 0x0F) > 0) {
                // The start direction is handed to nextNeighbour as the direction of arrival.
                direction = 0;

                if (board[j + 5] == -1) {
                    direction = 1;
                }

                for (int i = 0; i < 60; i++) {

                    if ((j = nextNeighbour(j)) < 0) return;
                }
            }
        }

        for (int i = 0; i < 6; i++) {

            if (board[i] == -1) break;

            if ((board[i] & 0x0F) > 0) {
                direction = 2;
                j = i;

                for (int n = 0; n < 60; n++) {

                    if ((j = nextNeighbour(j)) < 0) return;
                }
            }
        }

        // Reached only when no walk ended. If face 5 is missing from the mask, only face 1 is
        // offered.
        if ((faceMask & 0x10) == 0) faceMask = 0x01;
    }

    /**
     * Adds the face of previous to faceMask, then returns the next cell holding a face, or -1. The
     * direction is reversed to point back at previous and turned down by one before each try:
     * arriving with 2, it tries 4, 3, 2, 1, 0, then 5.
     */
    private static int nextNeighbour(int previous)
    {
        int cell = previous;
        int k = 0;

        direction -= 3;

        if (direction < 0) {
            direction += 6;
        }

        if (board[cell] > 0) {
            faceMask |= 1 << ((board[cell] & 0x0F) - 1);
        }

        for (int j = 5; j >= 0; j--) {

            direction--;

            if (direction < 0) {
                direction += 6;
            }

            if (board[((previous / 6) * 6) + 6 - 1] == -1) k = 1;

            if (direction == 0) {
                cell = previous - 7 + k;
            } else if (direction == 1) {
                cell = previous - 6 + k;
            } else if (direction == 2) {
                cell = previous + 1;
            } else if (direction == 3) {
                cell = previous + 6 + k;
            } else if (direction == 4) {
                cell = previous + 5 + k;
            } else if (direction == 5) {
                cell = previous - 1;
            }

            // Standing on the wall column of an indented row ends the walk.
            if (((k == 1) && (previous > ((previous / 6) * 6) + 6 - 2)) || (previous > (previous / 6) * 6 + 6 - 1)) {
                break;
            }

            // A candidate past cell 59 ends the walk, and an empty candidate sends the loop on to
            // the next direction.
            if (cell >= 0) {
                if (cell >= 60) return -1;
                if ((board[cell] & 0x0F) > 0) return cell;

                continue;
            }

            // A candidate above row 0 makes the walk scan cells previous+2 through 5 for a face,
            // heading right from it; if there is none, the walk ends.
            int i = previous;
            i++;

            while (++i <= 5) {

                if ((board[i] & 0x0F) > 0) {
                    direction = 2;
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }
}
