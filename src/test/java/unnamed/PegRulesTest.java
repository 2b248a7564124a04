/*
 * Checks jump legality, captures, move counting, win and loss timing, cursor keys and the random
 * generator on a PuzzleGame built fresh for each test beside the running MIDlet. Tests put pegs on
 * an emptied level-0 board with pegs(), set the selection and cursor fields directly, and step
 * time with play(), which calls update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import age.AGE_App;

/** The peg rules, on a PuzzleGame of its own beside the running MIDlet. */
public class PegRulesTest {
	static Bugalug app;
	PuzzleGame game;

	@BeforeClass
	public static void start() {
		app = Host.atMainMenu();
	}

	/** Level 1's board with its outside cells, but no pegs. */
	@Before
	public void emptyBoard() {
		game = new PuzzleGame(app.map, AGE_App.graphics, app, AGE_App.screen);
		game.loadLevel(0);
		game.setState(0);
		// Only peg cells (1) are cleared; other values, such as the outside cells, stay.
		for (int[] row : game.board)
			for (int col = 0; col < 7; col++)
				if (row[col] == 1)
					row[col] = 0;
	}

	@Test
	public void aJumpNeedsAPegBesideAndAnEmptyCellInsideTheBoard() {
		// Row 0 jumps down over row 1, and row 6 jumps up over row 5; the peg on row 1 has a
		// neighbour only above, where the landing would be row -1.
		pegs(0, 3, 1, 3, 6, 3, 5, 3);
		assertTrue(game.canJumpFrom(0, 3));
		assertTrue(game.canJumpFrom(6, 3));
		assertFalse("no cell beyond the edge", game.canJumpFrom(1, 3));
		emptyBoard();
		// From 3,1 over 2,1 the landing is 1,1, an outside cell.
		pegs(3, 1, 2, 1);
		assertFalse("an outside cell is no landing", game.canJumpFrom(3, 1));
		pegs(3, 2, 3, 3);
		// With 3,2 selected, 3,4 lies two cells away over the peg at 3,3, while 1,2 and 5,2 have
		// no peg between.
		game.selRow = 3;
		game.selCol = 2;
		assertTrue(game.canJumpTo(3, 4));
		assertFalse("no peg between", game.canJumpTo(1, 2));
		assertFalse(game.canJumpTo(5, 2));
		pegs(3, 4);
		assertFalse("the landing is taken", game.canJumpTo(3, 4));
	}

	@Test
	public void aCaptureMovesThePegAndEmptiesTheJumpedCellInAllFourDirections() {
		// Each row is from-row, from-col, to-row, to-col, with the jumped peg at the midpoint: 4,3
		// to 2,3 jumps 3,3. Jumps that change the row use captureHorizontal and the others
		// captureVertical; after each one only the landing peg remains.
		int[][] jumps = { { 4, 3, 2, 3 }, { 2, 3, 4, 3 }, { 3, 4, 3, 2 }, { 3, 2, 3, 4 } };
		for (int[] jump : jumps) {
			emptyBoard();
			pegs(jump[0], jump[1], (jump[0] + jump[2]) / 2, (jump[1] + jump[3]) / 2);
			game.selRow = jump[0];
			game.selCol = jump[1];
			game.cursorRow = jump[2];
			game.cursorCol = jump[3];
			if (jump[0] != jump[2])
				game.captureHorizontal();
			else
				game.captureVertical();
			assertEquals(1, game.board[jump[2]][jump[3]]);
			assertEquals(1, game.countPieces());
		}
	}

	@Test
	public void movesAreCountedPerDirectionUpToTheEdges() {
		// The test expects one move left, two right and none up or down here. While a move exists,
		// refreshSelection leaves deadlineTime at 0; two pegs with an empty cell between have no
		// move, so the deadline is set 7 past elapsed.
		pegs(3, 3, 3, 4, 0, 5, 0, 6);
		assertEquals(1, game.countLeftMoves());
		assertEquals(2, game.countRightMoves());
		assertEquals(0, game.countUpMoves() + game.countDownMoves());
		game.refreshSelection();
		assertEquals(0, game.deadlineTime);
		emptyBoard();
		pegs(2, 3, 4, 3);
		game.refreshSelection();
		assertEquals("stuck", game.elapsed + 7, game.deadlineTime);
	}

	@Test
	public void onePegLeftWinsAndAStuckBoardLosesAfterAPause() {
		pegs(3, 3);
		// One peg left with elapsed 4000 scores 20. The win (state 2) comes after more than 1000
		// and at most 2000 of time; a stuck board reaches state 3 within 2000 and counts one
		// failure.
		game.elapsed = 4000;
		game.refreshSelection();
		assertEquals(20, game.currentScore);
		play(1000);
		assertEquals(0, game.state);
		play(1000);
		assertEquals(2, game.state);
		emptyBoard();
		pegs(2, 3, 4, 3);
		game.refreshSelection();
		play(2000);
		assertEquals(3, game.state);
		assertEquals(1, game.failCount);
	}

	@Test
	public void theCursorStopsAtTheEdgeAndAimsTwoCellsFromTheSelectedPeg() {
		// Four presses of 15 leave the cursor at column 0, the edge; two presses of 17 stop at row
		// 2 because the cell beyond is outside.
		game.handleKey(15);
		game.handleKey(15);
		game.handleKey(15);
		game.handleKey(15);
		assertEquals(0, game.cursorCol);
		game.handleKey(17);
		game.handleKey(17);
		assertEquals("stopped by the outside cell", 2, game.cursorRow);
		// Reloading restores the pegs, and 13 at 3,2 selects that peg. 17 then aims two cells away
		// at row 1, a second 17 returns to the peg, 16 finds no landing and stays put, and 13 on
		// the peg drops the selection.
		game.loadLevel(0);
		game.cursorCol = 2;
		game.handleKey(13);
		assertEquals(3, game.selRow);
		game.handleKey(17);
		assertEquals(1, game.cursorRow);
		game.handleKey(17);
		assertEquals("back on the peg", 3, game.cursorRow);
		game.handleKey(16);
		assertEquals("no landing there", 2, game.cursorCol);
		game.handleKey(13);
		assertEquals("dropped", -1, game.selRow);
	}

	@Test
	public void theDefaultSeedGivesTheMersenneTwisterSequence() {
		// The first five draws of nextInt(1000) from the default seed.
		MersenneTwister random = new MersenneTwister();
		for (int expected : new int[] { 877, 890, 339, 546, 58 })
			assertEquals(expected, random.nextInt(1000));
	}

	private void pegs(int... cells) {
		// Takes row, column pairs and puts a peg on each.
		for (int i = 0; i < cells.length; i += 2)
			game.board[cells[i]][cells[i + 1]] = 1;
	}

	private void play(int time) {
		// Advances time in steps of 100, so 1000 means ten update calls.
		for (int t = 0; t < time; t += 100)
			game.update(100);
	}
}
