/*
 * Plays the title screens of GameCanvas in the emulator, mostly with the canvas clock stopped, so
 * keys and painted frames come only from the test thread. Before each test the save is cleared and
 * music is switched off. Each test then enters a canvas state, presses keys and reads fields or
 * painted pixels. saveRecord takes the flag, chapter, section, event count and favour array in
 * that order, as continueRestoresTheSave shows. Only the logo, exit and new-game tests run the
 * clock, because they wait for the loop to change state on its own.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title screens of GameCanvas, played in the emulator. */
public class TitleTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void boot() {
        canvas = Phone.start();
    }

    /** No save: a record whose flag is off, as the store reads an empty one. */
    @Before
    public void noSave() throws InterruptedException {
        // The clock is stopped first so the store and music are not touched while the loop thread
        // is still running.
        Phone.stopClock();
        canvas.store.saveRecord(false, 0, 0, 0, new int[2]);
        canvas.music.stop();
        canvas.musicOn = false;
    }

    @Test
    public void logoShowsWithRippleAndOpeningThenMusicPrompt() throws InterruptedException {
        canvas.timer = 0;
        Phone.enter(0);
        // With the clock stopped, the change between this frame and the one painted after 40 more
        // comes from painting alone: the corner goes from white to black.
        Phone.frame();
        assertEquals("the opening background covers the edge", 0xFFFFFF, Phone.pixel(2, 2));
        for (int i = 0; i < 40; ++i) {
            Phone.frame();
        }
        assertEquals("the opening has zoomed out", 0, Phone.pixel(2, 2));
        assertNotEquals("logo above the centre", 0, Phone.pixel(120, 150));
        assertNotEquals("ripple below the centre", 0, Phone.pixel(120, 170));
        // Once the clock runs, the move to the music prompt in state 1 must take at least 2.4
        // seconds, and at most the 6-second wait.
        long start = System.currentTimeMillis();
        Phone.startClock();
        Phone.until(() -> canvas.state == 1, 6000);
        assertTrue(System.currentTimeMillis() - start >= 2400);
    }

    @Test
    public void musicPromptOnPlaysTitleLoopedThenMenu() throws InterruptedException {
        Phone.enter(1);
        // Key 2 steps musicOption 0 to 1 and then wraps back to 0; confirming option 0 turns music
        // on, with a started player that loops.
        Phone.press(2);
        assertEquals(1, canvas.musicOption);
        Phone.press(2);
        assertEquals("wraps", 0, canvas.musicOption);
        Phone.press(5);
        assertEquals(2, canvas.state);
        assertTrue(canvas.musicOn);
        assertEquals(Player.STARTED, canvas.music.player.getState());
        assertTrue(canvas.music.loop);
    }

    @Test
    public void musicPromptOffMakesNoPlayer() throws InterruptedException {
        Phone.enter(1);
        // Key 1 from option 0 wraps to option 1, and confirming it leaves music off with no player
        // created.
        Phone.press(1, 5);
        assertEquals(2, canvas.state);
        assertFalse(canvas.musicOn);
        assertNull(canvas.music.player);
    }

    @Test
    public void mainMenuWrapsAndGreysContinueWithoutSave() throws InterruptedException {
        Phone.enter(2);
        assertEquals(0, canvas.menuOption);
        // Up from entry 0 wraps to entry 6, and two downs then pass entry 0 to reach entry 1,
        // continue.
        Phone.press(1);
        assertEquals(6, canvas.menuOption);
        Phone.press(2, 2);
        assertEquals(1, canvas.menuOption);
        Phone.frame();
        // The test reads the continue entry at (120, 265); equal red, green and blue means it is
        // drawn grey.
        int c = Phone.pixel(120, 265);
        assertTrue("continue is grey", (c >> 16) == (c & 0xFF) && (c & 0xFF) == ((c >> 8) & 0xFF));
    }

    @Test
    public void mainMenuPreselectsContinueInColourWithSave() throws InterruptedException {
        // A record with its flag on makes the menu preselect continue and draw it in colour.
        canvas.store.saveRecord(true, 1, 0, 0, new int[2]);
        Phone.enter(2);
        assertEquals(1, canvas.menuOption);
        Phone.frame();
        int c = Phone.pixel(120, 265);
        assertFalse((c >> 16) == (c & 0xFF) && (c & 0xFF) == ((c >> 8) & 0xFF));
    }

    @Test
    public void newGamePassesBlindsAndLoadingToChapterOneDialogue() throws InterruptedException {
        // The save holds chapter 3, yet a new game must still begin at chapter 1, and the down key
        // pressed during the blinds must not change the choice.
        canvas.store.saveRecord(true, 3, 2, 4, new int[2]);
        Phone.enter(2);
        Phone.startClock();
        // From continue up to new game, confirm, then down during the blinds.
        canvas.keyPressed(1);
        canvas.keyPressed(5);
        canvas.keyPressed(2);
        // The menu passes through loading state 7 before the game state 10.
        Phone.until(() -> canvas.state == 7, 5000);
        Phone.until(() -> canvas.state == 10, 8000);
        GameScreen game = canvas.gameScreen;
        // The wait lasts until the game has ticked and typing has started, so the first line is
        // already loaded when the clock stops.
        Phone.until(() -> game.tickCount > 0 && GameScreen.typedPos > 0, 5000);
        Phone.stopClock();
        assertEquals(1, game.chapter);
        assertEquals(0, game.section);
        assertEquals(1, game.state);
        // The first script line ends in a slash followed by the shown text, and the speaker name
        // is set and not empty.
        assertTrue(DialogueScript.lines[0].endsWith("/" + game.dialogText));
        assertNotEquals("", game.speakerName);
    }

    @Test
    public void continueRestoresTheSave() throws InterruptedException {
        canvas.store.saveRecord(true, 3, 2, 4, new int[] {5, 6});
        // play(1) confirms continue and waits for the first dialogue, so every saved field should
        // come back unchanged.
        GameScreen game = Phone.play(1);
        assertEquals(3, game.chapter);
        assertEquals(2, game.section);
        assertEquals(4, game.eventCounter);
        assertArrayEquals(new int[] {5, 6}, game.favorability);
    }

    @Test
    public void continueWithoutSaveDoesNothing() throws InterruptedException {
        Phone.enter(2);
        // With no save, confirming continue starts no transition and stays on menu state 2.
        canvas.menuOption = 1;
        Phone.press(5);
        assertFalse(canvas.transitionOn);
        assertEquals(2, canvas.state);
    }

    @Test
    public void galleryShowsAsManyCgsAsEventsAndWraps() throws InterruptedException {
        // Three saved events give three CGs; left from 0 wraps to 2 and right from 2 back to 0.
        // Key 7 returns to the menu.
        canvas.store.saveRecord(true, 4, 0, 3, new int[2]);
        Phone.enter(4);
        assertEquals(3, canvas.CG_Count);
        Phone.press(3);
        assertEquals(2, canvas.CG_index);
        Phone.press(4);
        assertEquals(0, canvas.CG_index);
        assertNotNull(canvas.img_cg);
        Phone.press(7);
        assertEquals(2, canvas.state);
    }

    @Test
    public void galleryWithoutCgShowsTheCaption() throws InterruptedException {
        Phone.enter(4);
        Phone.frame();
        boolean text = false;
        boolean border = false;
        // With no save the gallery has no CG, so the middle of the screen must show both the
        // caption colour and the border colour.
        for (int y = 155; y < 185; ++y) {
            for (int x = 80; x < 160; ++x) {
                text |= Phone.pixel(x, y) == 0x663B15;
                border |= Phone.pixel(x, y) == 0xFFF8F8;
            }
        }
        assertTrue(text && border);
    }

    @Test
    public void instructionsAndInfoTurnPagesWithinTheirRange() throws InterruptedException {
        // States 3 and 6 both open a DialogBox on page 1. Up stays on page 1, pageCount + 1 downs
        // stop at the last page, and key 7 returns to the menu.
        for (int state : new int[] {3, 6}) {
            Phone.enter(state);
            DialogBox box = canvas.dialogBox;
            assertEquals(1, box.pageIndex);
            Phone.press(1);
            assertEquals(1, box.pageIndex);
            for (int i = 0; i < box.pageCount + 1; ++i) {
                Phone.press(2);
            }
            assertEquals(box.pageCount, box.pageIndex);
            Phone.press(1);
            assertEquals(box.pageCount - 1, box.pageIndex);
            Phone.frame();
            Phone.press(7);
            assertEquals(2, canvas.state);
        }
    }

    @Test
    public void textWrapsToTheBox() throws InterruptedException {
        Phone.enter(6);
        DialogBox box = canvas.dialogBox;
        // Each wrapped line holds at most 12 characters and fits 145 pixels, and the info text
        // fills exactly two pages.
        for (int i = 0; i < box.lines.size(); ++i) {
            String line = (String)box.lines.elementAt(i);
            assertTrue(line, line.length() <= 12 && canvas.font.stringWidth(line) <= 145);
        }
        assertTrue("a new line after \\n", box.lines.contains("=遊戲名稱="));
        assertTrue("Latin breaks after a break character", box.lines.contains("www.company."));
        assertEquals(2, box.pageCount);
    }

    @Test
    public void musicSettingsToggleAndBack() throws InterruptedException {
        Phone.enter(5);
        // In music settings each confirm toggles music: on starts the player, and off leaves no
        // player.
        Phone.press(5);
        assertTrue(canvas.musicOn);
        assertEquals(Player.STARTED, canvas.music.player.getState());
        Phone.press(5);
        assertFalse(canvas.musicOn);
        assertNull(canvas.music.player);
        Phone.press(7);
        assertEquals(2, canvas.state);
    }
}
