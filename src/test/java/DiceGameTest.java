import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The engine's rules, on boards laid by hand, with the cell size of the 240x320 device. */
public class DiceGameTest {

    @Before
    public void newGame() {
        DiceGame.newGame();
        DiceGame.cellSize = 26;
        DiceGame.boardOffset = 13;
    }

    /** Launches an egg of the given face along phase until it lands. */
    private static void launch(int phase, int face) {
        DiceGame.next = face;
        DiceGame.prepareTurn();
        DiceGame.phase = phase;
        for (int i = 0; DiceGame.movePiece() != 0; i++) assertTrue(i < 100000);
    }

    @Test
    public void movePieceBouncesOffSideWallsAndStopsAtTheTopOrAtAnEgg() {
        Phone.board();
        DiceGame.next = 1;
        DiceGame.prepareTurn();
        DiceGame.phase = 0;
        int r;
        while ((r = DiceGame.movePiece()) == 2) {
        }
        assertEquals(1, r);
        assertEquals(42, DiceGame.phase);

        Phone.board();
        launch(21, 1);
        assertEquals(1, DiceGame.board[3] & 0x0F);
        assertEquals(1, DiceGame.freeCells);

        Phone.board(15, 2);
        launch(21, 1);
        assertEquals(1, DiceGame.board[20] & 0x0F);
        assertEquals(0, DiceGame.board[3]);

        // Moving right, the egg stops at the right edge of 14, beside 15.
        Phone.board(15, 2);
        launch(13, 1);
        assertEquals(1, DiceGame.board[14] & 0x0F);
        // Moving left through the middle of 8, away from 7, it goes on up to 2.
        Phone.board(7, 2);
        launch(4, 1);
        assertEquals(1, DiceGame.board[2] & 0x0F);
        assertEquals(0, DiceGame.board[8]);
        // On an indented row 0 it takes the cell under it, and never the wall in column 5: it
        // goes beside the wall, or below it when an egg is there. Each shot: phase, cell, egg at 4.
        for (int[] shot : new int[][] {{20, 1, 0}, {5, 4, 0}, {40, 4, 0}, {40, 11, 2}}) {
            Phone.board(4, shot[2]);
            for (int i = 5; i < 60; i += 6) DiceGame.board[i] = i % 12 == 5 ? -1 : 0;
            launch(shot[0], 1);
            assertEquals(1, DiceGame.board[shot[1]] & 0x0F);
            assertEquals(-1, DiceGame.board[5]);
        }
    }

    @Test
    public void removeGroupTakesThreeOfAFaceAndLeavesTwo() {
        Phone.board(Phone.BURST);
        launch(21, 1);
        int free = DiceGame.freeCells;
        assertEquals(3, DiceGame.removeGroup());
        assertEquals(free - 3, DiceGame.freeCells);
        for (int cell : new int[] {1, 2, 8}) assertEquals(0x10, DiceGame.board[cell] & 0x10);

        Phone.board(2, 1);
        launch(21, 1);
        int[] before = DiceGame.board.clone();
        assertEquals(0, DiceGame.removeGroup());
        assertArrayEquals(before, DiceGame.board);
    }

    @Test
    public void clearFlaggedCountsEggsHeldByNothingButNotOnesRestingOnHeldEggs() {
        // 15 rests on 20 and 21, which hang from row 0 through 19, 13, 7 and 1; 40 hangs from
        // nothing.
        Phone.board(1, 3, 7, 2, 13, 3, 19, 2, 20, 3, 21, 2, 15, 4, 40, 1);
        launch(21, 1);
        int free = DiceGame.freeCells;
        assertEquals(1, DiceGame.clearFlagged());
        assertEquals(free - 1, DiceGame.freeCells);
        assertEquals(0x10, DiceGame.board[40] & 0x10);
        assertEquals(0, DiceGame.board[15] & 0x10);
    }

    @Test
    public void reshuffleMovesTheRowsDownAndAlternatesTheIndent() {
        for (int push = 0; push < 2; push++) {
            int[] before = DiceGame.board.clone();
            int free = DiceGame.freeCells;
            DiceGame.reshuffle(0);
            for (int i = 0; i < 54; i++) assertEquals(before[i] & 0x0F, DiceGame.board[i + 6] & 0x0F);
            for (int i = 0; i < 5; i++) assertTrue((DiceGame.board[i] & 0x0F) >= 1 && (DiceGame.board[i] & 0x0F) <= 3);
            boolean indented = before[5] != -1;
            assertEquals(indented, DiceGame.board[5] == -1);
            assertEquals(free + (indented ? 5 : 6), DiceGame.freeCells);
        }
    }

    @Test
    public void clearCellTakesItsLinksFromItsNeighbours() {
        Phone.board(Phone.BURST);
        launch(21, 1);
        assertNotEquals(0, DiceGame.board[1] & 0x040000);
        assertNotEquals(0, DiceGame.board[8] & 0x010000);
        DiceGame.clearCell(2);
        assertEquals(0, DiceGame.board[2]);
        assertEquals(0, DiceGame.board[1] & 0x040000);
        assertEquals(0, DiceGame.board[8] & 0x010000);
    }

    @Test(timeout = 10000)
    public void prepareTurnRollsFacesThatAreOnTheBoardAndEndsOnEveryBoard() {
        Phone.board(0, 2, 1, 3, 2, 2, 3, 3);
        for (int i = 0; i < 30; i++) {
            DiceGame.prepareTurn();
            assertTrue(DiceGame.next == 2 || DiceGame.next == 3);
        }

        // A walk from row 0 that stops on row 0 again once looped for ever.
        int[] board = new int[60];
        int[] faces = {0, 2, 3, 2, 3, 2, 0, 3, 1, 3, 0, 0};
        System.arraycopy(faces, 0, board, 0, faces.length);
        for (int row = 3; row < 10; row += 2) board[5 + row * 6] = -1;
        DiceGame.board = board;
        DiceGame.prepareTurn();
    }
}
