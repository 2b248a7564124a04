/*
 * Drives the state stack, ChoiceItem, the record helpers, TextBlock, ScreenPainter, StageData and
 * ResourceBank by direct calls on the live main-menu instance, then asserts on their fields and
 * return codes. The @Before and @After pair brackets every test with pauseApp and startApp and
 * clears errorCode, so each test starts from 0. Tests that move the stack bring it back to state 1
 * for the next one. The lines helper turns a TextBlock's line table back into strings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import age.AGE_App;

/**
 * The rules under the jobs: state stack, menus, record store, text layout, clipping, bitmap font
 * and loading. The game loop is paused meanwhile, so that only the test drives the MIDlet.
 */
public class FrameworkRulesTest {
	static Bugalug app;

	@BeforeClass
	public static void start() {
		app = Host.atMainMenu();
	}

	@Before
	public void pauseLoop() {
		app.pauseApp();
	}

	@After
	public void resumeLoop() {
		AGE_App.errorCode = 0;
		app.startApp();
	}

	@Test
	public void theStateStackOverflowsPopsAndReportsInOrder() {
		// With the main menu's own entry below, these 31 pushes bring the stack to 32 entries, and
		// the test expects the next push to fail.
		for (int i = 0; i < 31; i++)
			app.pushState(0);
		// Cleared so the next assertions can show that the failed push still ran the transition
		// that sets the title.
		app.menuTitle = null;
		app.pushState(7);
		assertEquals("overflow", -2, AGE_App.errorCode);
		assertEquals(0, app.peekStack(0));
		assertEquals("onTransition still runs", app.map.getText(9), app.menuTitle);
		// Pops everything above the bottom entry; peeking below the bottom gives -1.
		app.popTo(1);
		assertEquals(1, app.peekStack(0));
		assertEquals(-1, app.peekStack(1));
		// Reset so that the -1 below comes from popping the only entry.
		AGE_App.errorCode = 0;
		app.popState();
		assertEquals("the bottom stays", -1, AGE_App.errorCode);
		app.pushState(5);
		app.popState();
		assertEquals("onLeave before onTransition", 1, app.menu.selected);
		// 7 is pushed over 1 and then replaced in place, so the popState afterwards leaves just
		// the bottom 1; entering 1 this way selects item 4.
		app.pushState(7);
		app.replaceTop(1);
		assertEquals(4, app.menu.selected);
		app.popState();
		AGE_App.errorCode = 0;
		app.menuTitle = null;
		// 99 is not on the stack, so popTo reports -1 and runs no transition.
		app.popTo(99);
		assertEquals(-1, AGE_App.errorCode);
		assertNull("no onTransition when not found", app.menuTitle);
		// Re-enters the main menu in place, so its transition runs again before the next test.
		app.replaceTop(1);
	}

	@Test
	public void itemListKeysWrapScrollAndTheHighestFlagActs() {
		ChoiceItem list = new ChoiceItem();
		// A 100×50 box that fits two rows of four items, so moving the selection also scrolls the
		// list.
		list.init(app.map, 4, app.fontId, 0, 0, 100, 50, AGE_App.graphics, AGE_App.screen, app, false);
		// The second argument holds the item's flags; an item with -1 acts on nothing and fire
		// returns its id.
		list.addTextItem(7, -1);
		list.addTextItem(8, 0x30000001);
		list.addTextItem(13, 0x40000008);
		list.addTextItem(10, -1);
		assertEquals(2, list.visibleCount);
		// Both 16 and 8 move down and return -1; after two moves the selection is 2, and the list
		// has scrolled by one row to keep it in view.
		assertEquals(-1, list.handleKey(16));
		assertEquals(-1, list.handleKey(8));
		assertEquals(1, list.scrollTop);
		// From item 2, two more downs reach 3 and then wrap to 0, scrolling back to the top; 15
		// from 0 wraps to the last item and scrolls it onto the bottom row.
		list.handleKey(16);
		list.handleKey(16);
		assertEquals(0, list.selected);
		assertEquals(0, list.scrollTop);
		list.handleKey(15);
		assertEquals(3, list.selected);
		assertEquals(2, list.scrollTop);
		// An unknown key gives -2; fire (13) on item id 10 returns 10 and leaves the stack at 1.
		assertEquals(-2, list.handleKey(99));
		assertEquals(10, list.handleKey(13));
		assertEquals(1, app.peekStack(0));
		// With wrapping on, -3 counts back from the end: 4 - 3 gives item 1, id 8, whose flags
		// 0x30000001 hold two flag bits, and 5 fires as well. Only the higher bit acts, since a
		// popState on the bottom entry would have set errorCode -1.
		list.moveTo(-3);
		assertEquals(8, list.handleKey(5));
		assertEquals("popTo(1) outranks popState", 0, AGE_App.errorCode);
		assertEquals(1, app.peekStack(0));
		// Item 2, flags 0x40000008, pushes state 8 when fired; popTo(1) undoes it.
		list.moveTo(2);
		list.handleKey(13);
		assertEquals(8, app.peekStack(0));
		app.popTo(1);
		// With wrapping off, index 9 is refused and the selection stays at 2; moving to 0 scrolls
		// back to the top.
		list.wrap = false;
		list.moveTo(9);
		assertEquals(2, list.selected);
		list.moveTo(0);
		assertEquals("the selection is scrolled into view", 0, list.scrollTop);
	}

	@Test
	public void recordStoreReadsBackWritesAndReportsFailures() throws Exception {
		// loadRecord returns 2 for a store with no record, the same code closeRead gives below
		// after a read has run past the end.
		assertEquals("no record", 2, app.loadRecord("empty.bin"));
		assertEquals(0, app.beginWrite("rules.bin"));
		assertEquals(0, app.writeInt(7));
		assertEquals(0, app.writeBool(true));
		assertEquals(0, app.writeLong(9));
		// A second save replaces the record rather than adding one, so the store still holds one
		// record.
		assertEquals(0, app.saveRecord());
		assertEquals(0, app.saveRecord());
		assertEquals(1, RecordStore.openRecordStore("rules.bin", false).getNumRecords());
		assertEquals(0, app.loadRecord("rules.bin"));
		assertEquals(7, app.readInt());
		assertTrue(app.readBool());
		assertEquals(9, app.readLong());
		assertEquals("past the end", 0, app.readInt());
		assertEquals(2, app.closeRead());
	}

	@Test
	public void aForeignPreferencesRecordGivesTheDefaults() {
		// The record begins with 1234 instead of the version number that saved preferences start
		// with, so loadPrefs drops it: music is back on and the best time is -1.
		app.beginWrite("prefs.bin");
		app.writeInt(1234);
		app.writeBool(false);
		app.saveRecord();
		app.logic.musicOn = false;
		app.logic.bestTimes[0] = 50;
		app.logic.loadPrefs();
		assertTrue(app.logic.musicOn);
		assertEquals(-1, app.logic.bestTimes[0]);
	}

	@Test
	public void textBreaksAtBarsAtSignsWhitespaceOrAHardCut() {
		// In a width of 101 pixels, a bar ends a line and is dropped. A space breaks the line once
		// the next word no longer fits and is dropped too. An at sign ends its line and stays. A
		// run with no break point is cut at the width, after ten A's here.
		assertArrayEquals(new String[] { "AAAA", "BB" }, lines("AAAA|BB"));
		assertArrayEquals(new String[] { "AAAA BBBB", "CCCC" }, lines("AAAA BBBB CCCC"));
		assertArrayEquals(new String[] { "AAAAAA@", "BBBBBBB" }, lines("AAAAAA@BBBBBBB"));
		assertArrayEquals(new String[] { "AAAAAAAAAA", "AAAAA" }, lines("AAAAAAAAAAAAAAA"));
	}

	@Test
	public void textScrollsOnlyWhileLinesAreHidden() {
		TextBlock text = new TextBlock(AGE_App.graphics);
		text.fontId = app.fontId;
		// Six bar-separated lines in a height of 100; five downs stop with firstLine at 2, so four
		// lines fit. Up at the top is still taken (true), while an unknown key is not.
		text.setBounds(0, 0, 101, 100);
		text.setText("A|B|C|D|E|F");
		assertEquals(6, text.lineCount);
		assertTrue(text.handleKey(15));
		assertEquals(0, text.firstLine);
		for (int i = 0; i < 5; i++)
			text.handleKey(16);
		assertEquals(2, text.firstLine);
		assertFalse(text.handleKey(99));
		Image image = Image.createImage(10, 100);
		ScreenPainter painter = new ScreenPainter(10, 100, 10, 100, false, AGE_App.screen);
		painter.setGraphics(image.getGraphics());
		painter.drawScrollBar(0, 0, 5, 100, 6, 6, 0, 0, 0xff0000);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 2, 50, 1, 1);
		assertEquals("all lines shown: the slider fills the bar", 0xff0000, pixel[0] & 0xffffff);
	}

	@Test
	public void clipRectsMergeWhenTheyTouchAndCollapseWhenFull() {
		ScreenPainter painter = new ScreenPainter(100, 100, 100, 100, true, AGE_App.screen);
		// The second rect overlaps the first, giving 0,0,15,15. The third starts at x 15, touching
		// that right edge, so all three merge into 0,0,20,15.
		painter.mergeClipRect(0, 0, 10, 10);
		painter.mergeClipRect(5, 5, 10, 10);
		painter.mergeClipRect(15, 0, 5, 5);
		assertEquals(1, painter.clipCount);
		assertArrayEquals(new int[] { 0, 0, 20, 15 }, painter.clipRects[0]);
		// The first is cut to the 100×100 viewport; the second lies wholly outside and is dropped,
		// leaving two rects.
		painter.mergeClipRect(95, 95, 10, 10);
		painter.mergeClipRect(200, 0, 5, 5);
		assertEquals(2, painter.clipCount);
		assertArrayEquals("cut to the viewport", new int[] { 95, 95, 5, 5 }, painter.clipRects[1]);
		// Thirty-one 2×2 rects, 12 apart from y 30, touch nothing, so the list fills up and then
		// collapses into one rect covering the viewport.
		for (int i = 0; i < 31; i++)
			painter.mergeClipRect(i % 7 * 12, 30 + i / 7 * 12, 2, 2);
		assertEquals(1, painter.clipCount);
		assertArrayEquals(new int[] { 0, 0, 100, 100 }, painter.clipRects[0]);
	}

	@Test
	public void theBitmapFontSortsItsGlyphsAndMeasuresMissingOnes() {
		ScreenPainter painter = new ScreenPainter(100, 100, 100, 100, false, AGE_App.screen);
		// The glyphs are given as "ba", out of order. The test reads a height of 8 and a width of
		// 10 for "ab", and a char with no glyph still adds width. getCharsWidth measures 2 chars
		// from offset 1, so the x is skipped.
		painter.loadFont(3, "ba", "6,8,0,1,4,5,", 0, app.map);
		assertEquals(8, painter.getFontHeight(3));
		assertEquals(10, painter.getStringWidth(3, "ab"));
		assertEquals("missing glyph", 12, painter.getStringWidth(3, "ac"));
		assertEquals(10, painter.getCharsWidth(3, "xab".toCharArray(), 1, 2));
		painter.loadFont(4, "ab", "6,8,0,1,4,5", 0, app.map);
		assertEquals("no trailing comma, no value", 0, painter.getStringWidth(4, "b"));
	}

	@Test
	public void loadingTakesOneResourceAStepAndRetriesAFailedSoundOnRequest() {
		// In the system class loader the sounds are not found (ResourceBank.readResource).
		StageData map = app.map;
		// Two images and one sound, loaded one per step: progress goes 0, then 33 (1 of 3, rounded
		// down), then 100 after the third step, where the sound is not found and loadStep returns
		// 3.
		map.setQueues(0, new short[] { 1, 4 }, 2, new short[] { 4 }, 1);
		assertEquals(0, map.getLoadProgress(0));
		map.loadStep(0);
		assertEquals(33, map.getLoadProgress(0));
		map.loadStep(0);
		assertEquals(3, map.loadStep(0));
		assertEquals("a failed sound is skipped", 100, map.getLoadProgress(0));
		map.setQueues(0, new short[0], 0, new short[] { 4 }, 1);
		// With the flag cleared, the same missing sound sets errorCode -4 and progress stays at 0
		// of 1. The flag is set back so later tests see it as before.
		map.stopOnSoundError = false;
		map.loadStep(0);
		map.stopOnSoundError = true;
		assertEquals(-4, AGE_App.errorCode);
		assertEquals(0, map.getLoadProgress(0));
		// Empty queues count as done and report 100.
		map.setQueues(0, new short[0], 0, new short[0], 0);
		assertEquals(100, map.getLoadProgress(0));
		// A bank with one row of resource data; queueing row 0 as an image loads it in a single
		// step that returns 0.
		ResourceBank bank = new ResourceBank(AGE_App.screen, new short[][] { { 3, 60, 420, 7, -1, 0 } }, new String[0], new String[0], 1, 1) {
		};
		bank.setQueues(0, new short[] { 0 }, 1, new short[0], 0);
		assertEquals("row 0 loads its file 3", 0, bank.loadStep(0));
		assertTrue(bank.isImageLoaded(0));
	}

	@Test
	public void theLanguageFileGivesEachLineItsText() throws Exception {
		// The first 43 lines of lang0.txt, read as ASCII from the test's package resources, must
		// match text ids 0 to 42.
		BufferedReader file = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("lang0.txt"), "US-ASCII"));
		for (int i = 0; i < 43; i++)
			assertEquals(file.readLine(), app.map.getText(i));
	}

	/**
	 * Lays the text out 101 pixels wide, then cuts each line from the source using the {start,
	 * length} pairs in the private lineStarts field.
	 */
	private static String[] lines(String body) {
		TextBlock text = new TextBlock(AGE_App.graphics);
		text.fontId = app.fontId;
		text.setBounds(0, 0, 101, 1000);
		text.setText(body);
		int[][] starts = (int[][]) Host.get(text, "lineStarts");
		String[] lines = new String[text.lineCount];
		for (int i = 0; i < lines.length; i++)
			lines[i] = body.substring(starts[i][0], starts[i][0] + starts[i][1]);
		return lines;
	}
}
