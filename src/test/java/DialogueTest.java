/*
 * Drives GameScreen's dialogue scenes through Phone and checks the script text, choices, saving,
 * the in-game menu and the flow to the next scene. load resets chapter, section and the loss and
 * dialogue flags, then loads scene 0. Before each test, chapter 1, section 0 is loaded on the game
 * from Phone.inGame. The canvas is started once, and its store and music are shared by the tests.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dialogue scenes of GameScreen: typing, choices, saving, the in-game menu and the script. */
public class DialogueTest {
    static GameCanvas canvas;
    static GameScreen game;

    @BeforeClass
    public static void boot() {
        canvas = Phone.start();
    }

    /** Loads chapter.section as a new dialogue scene. */
    static void load(int chapter, int section) {
        game.chapter = chapter;
        game.section = section;
        game.lost = false;
        game.dialogActive = false;
        Phone.scene(0);
    }

    @Before
    public void chapterOne() throws InterruptedException {
        game = Phone.inGame();
        load(1, 0);
    }

    @Test
    public void dialogueTypesLinesAndFlowsToTheMap() {
        Phone.tickUntil(() -> game.textDone, 50);
        int typed = GameScreen.typedPos;
        Phone.tick(3);
        assertEquals("one character every three frames", typed + 1, GameScreen.typedPos);
        assertEquals("康藏主公", game.speakerName);
        assertNotNull(game.rolePortrait);
        assertNotNull(game.expressionPortrait);
        Phone.press(5);
        Phone.tick(1);
        assertEquals("confirm shows the whole line", game.dialogText.length(), GameScreen.typedPos);
        Phone.press(5);
        assertEquals(1, game.lineIndex);
        assertTrue(DialogueScript.lines[1].endsWith("/" + game.dialogText));
        // Each line is confirmed and any transition or wipe waited out until the game leaves
        // dialogue state 1.
        while (game.state == 1) {
            Phone.confirmLine();
            Phone.tickUntil(() -> !game.transitionActive && !game.wipeActive, 100);
        }
        assertEquals("section 0 leads to the map", 2, game.state);
    }

    @Test
    public void choiceOpensAtItsLineAndThePickRepliesAndScores() {
        load(1, 2);
        while (game.lineIndex < 9) {
            Phone.confirmLine();
        }
        Phone.confirmLine();
        assertTrue(game.choiceOpen);
        assertEquals(4, DialogueScript.optionLines.length);
        Phone.press(2);
        assertEquals(1, game.choiceIndex);
        // Key 2 moves down and key 1 up through the four options. From 1, two ups give 0 and then
        // wrap to 3.
        Phone.press(1, 1);
        assertEquals("wraps", 3, game.choiceIndex);
        int before = game.favorability[0];
        Phone.press(5);
        assertEquals(before - 1, game.favorability[0]);
        assertEquals(10, game.lineIndex);
        assertEquals("你以為我愛看啊！醜八怪了！", game.dialogText);
        assertFalse(game.choiceOpen);
    }

    @Test
    public void everySceneLoadsAndPlaysToItsEnd() {
        // Sections 5 to 7 are only loaded. Sections 0 to 4 are played to their transition, taking
        // the first option at every choice.
        for (int chapter = 1; chapter <= 8; ++chapter) {
            for (int section = 5; section <= 7; ++section) {
                DialogueScript.loadScene(chapter, section);
                assertTrue(chapter + "." + section, DialogueScript.lines.length > 0);
            }
            for (int section = 0; section <= 4; ++section) {
                load(chapter, section);
                String scene = chapter + "." + section;
                while (!game.transitionActive) {
                    assertFalse(scene, game.speakerName.equals(""));
                    assertNotNull(scene + " line " + game.lineIndex, game.rolePortrait);
                    Phone.confirmLine();
                    if (game.choiceOpen) {
                        Phone.press(5);
                    }
                }
                // Expected next scenes: section 0 leads to 1, 1 to 2, 2 and 3 to 3, and 4 to 5 in
                // chapters 1 and 5, otherwise to 4. Clearing transitionActive lets the next load
                // start.
                int[] next = {1, 2, 3, 3, chapter == 1 || chapter == 5 ? 5 : 4};
                assertEquals(scene, next[section], game.nextScene);
                game.transitionActive = false;
            }
        }
    }

    @Test
    public void saveWritesTheRecordAndShowsTheNotice() throws Exception {
        game.eventCounter = 2;
        game.favorability = new int[] {3, -1};
        // Key 6 saves. The record is expected to hold true, chapter 1, section 0, eventCounter 2
        // and the favorability values.
        Phone.press(6);
        assertTrue(game.saving);
        Phone.frame();
        // After one frame, the pixel 5 left of the centred caption, at y 160, must be grey
        // 0x7D7D7D.
        assertEquals(0x7D7D7D, Phone.pixel(120 - canvas.font.stringWidth("儲存中...") / 2 - 5, 160));
        SaveStore store = canvas.store;
        assertTrue(store.readFlag());
        assertEquals(1, store.readFirstValue());
        assertEquals(0, store.readSecondValue());
        assertEquals(2, store.readThirdValue());
        assertArrayEquals(new int[] {3, -1}, store.readValues());
        // The notice clears within 21 ticks.
        Phone.tick(21);
        assertFalse(game.saving);
    }

    @Test
    public void noSaveAfterALoss() {
        // Writing false first means a save after the loss would show as a true flag.
        canvas.store.saveRecord(false, 0, 0, 0, new int[2]);
        game.lost = true;
        Phone.press(6);
        assertFalse(game.saving);
        assertFalse(canvas.store.readFlag());
    }

    @Test
    public void menuResumesShowsHelpPagesAndTogglesMusic() {
        Phone.press(7);
        assertTrue(game.menuOpen);
        // The menu cursor stays where it was left. Entry 1 opens help, and after 7 returns to the
        // menu, 2 moves on to entry 2, the music switch.
        Phone.press(2, 5);
        assertEquals("help", 1, game.menuPage);
        DialogBox help = canvas.dialogBox;
        assertTrue(help.pageCount > 1);
        Phone.press(2);
        assertEquals(2, help.pageIndex);
        // Key 2 turns to the next help page. Key 1 turns back and stays on page 1.
        Phone.press(1, 1);
        assertEquals(1, help.pageIndex);
        Phone.press(7);
        assertEquals(0, game.menuPage);
        canvas.musicOn = false;
        Phone.press(2, 5);
        assertTrue(canvas.musicOn);
        assertEquals(Player.STARTED, canvas.music.player.getState());
        Phone.press(5);
        assertFalse(canvas.musicOn);
        // Switching music off also releases its player.
        assertNull(canvas.music.player);
        Phone.press(1, 1, 5);
        assertFalse(game.menuOpen);
        // Two ups from entry 2 reach entry 0, which closes the menu and frees its images.
        assertNull(game.menuImages);
    }

    @Test
    public void menuReturnsToTheTitle() throws Exception {
        // From entry 0, key 1 wraps to the last entry, which returns to the title and frees the
        // dialogue images.
        Phone.press(7, 1, 5);
        Phone.tickUntil(() -> canvas.state == 2, 100);
        assertEquals(2, canvas.state);
        assertNull(game.dialogImages);
    }
}
