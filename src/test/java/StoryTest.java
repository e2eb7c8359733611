/*
 * Plays the late story of GameScreen with the canvas clock stopped. Each test sets chapter, event
 * or favour fields directly and jumps to a scene with Phone.scene. It then confirms with key 5 and
 * ticks until the next state settles. Every test starts from the running GameScreen that
 * Phone.inGame returns. So after endingStepsToTheTitle leaves the game on the title, the next test
 * first plays a new game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CG, the final pick and the ending story of GameScreen. */
public class StoryTest {
    static GameCanvas canvas;
    static GameScreen game;

    @BeforeClass
    public static void boot() {
        canvas = Phone.start();
    }

    @Before
    public void inGame() throws InterruptedException {
        game = Phone.inGame();
    }

    @Test
    public void cgConfirmCountsTheEventAndGoesToTheNextChapter() {
        game.chapter = 2;
        game.eventCounter = 0;
        // Scene 4 shows a CG in state 5; confirming it from chapter 2 should count one event and
        // open chapter 3 at section 0 back in the dialogue state 1.
        Phone.scene(4);
        assertEquals(5, game.state);
        assertNotNull(game.cgImage);
        Phone.press(5);
        Phone.tickUntil(() -> game.state == 1 && !game.transitionActive, 100);
        assertEquals(1, game.eventCounter);
        assertEquals(3, game.chapter);
        assertEquals(0, game.section);
    }

    @Test
    public void cgOfChapterEightLeadsToTheFinalPick() {
        // From chapter 8 the CG leads to the pick state 6 instead of a new chapter, with the
        // chapter left unchanged.
        game.chapter = 8;
        Phone.scene(4);
        Phone.press(5);
        Phone.tickUntil(() -> game.state == 6 && !game.transitionActive, 100);
        assertEquals(8, game.chapter);
        assertNotNull(game.choiceImages[0]);
    }

    /** Picks a side with the given favour and returns how many ending lines it loads. */
    static int pick(int side, int favour) {
        // Both favour entries get the same value, so either side is judged against the same
        // number.
        game.favorability = new int[] {favour, favour};
        game.pickedSide = 0;
        Phone.scene(11);
        assertEquals(6, game.state);
        // Key 4 moves the cursor to side 1 and key 3 back to side 0, so this checks both moves and
        // leaves side 0 picked unless side 1 is asked for.
        Phone.press(4);
        assertEquals(1, game.pickedSide);
        Phone.press(3);
        assertEquals(0, game.pickedSide);
        if (side == 1) {
            Phone.press(4);
        }
        Phone.press(5);
        Phone.tickUntil(() -> game.state == 7 && !game.transitionActive, 100);
        return DialogueScript.endingLines.length;
    }

    @Test
    public void finalPickLoadsTheEndingByFavour() {
        // Favour 8 gives a three-line ending and favour 7 a one-line ending, each opening with a
        // different speaker.
        assertEquals("accepted at 8", 3, pick(0, 8));
        assertTrue(game.speakerName.equals("舞子"));
        assertEquals("refused below 8", 1, pick(1, 7));
        assertTrue(game.speakerName.equals("小泉"));
    }

    @Test
    public void endingStepsToTheTitle() {
        pick(1, 8);
        // The three ending lines at favour 8 alternate speakers, with the middle line spoken by
        // the other speaker; after the last confirm the canvas returns to menu state 2.
        for (int line = 0; line < 3; ++line) {
            assertEquals(line, game.lineIndex);
            assertEquals(line == 1 ? "藏影" : "小泉", game.speakerName);
            Phone.confirmLine();
        }
        Phone.tickUntil(() -> canvas.state == 2, 100);
    }
}
