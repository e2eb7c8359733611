/*
 * Drives GameScreen through the map chase, the nine-spot battle and the PK by pressing keys and
 * ticking frames through Phone, then checks the game's fields. The canvas is started once for the
 * class. Before each test the game from Phone.inGame is set to chapter 1, section 0 and scene 0 is
 * loaded. The helpers battle, pk, typeKeys and strikesOf bring the game to a phase or play one
 * turn. readStory and lossLeadsToTheTitle play the dialogue that follows a result. Every wait
 * passes a tick limit to tickUntil.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map chase, the nine-spot battle and the PK of GameScreen. */
public class BattleTest {
    static GameCanvas canvas;
    /**
     * Reassigned before every test, so the static helpers always act on the screen the current
     * test entered.
     */
    static GameScreen game;

    @BeforeClass
    public static void boot() {
        canvas = Phone.start();
    }

    @Before
    public void chapterOne() throws InterruptedException {
        game = Phone.inGame();
        game.chapter = 1;
        game.section = 0;
        // A previous test may have ended after a loss or partway through a dialogue, so both flags
        // are cleared before scene 0 loads.
        game.lost = false;
        game.dialogActive = false;
        Phone.scene(0);
    }

    /** Plays the dialogue shown over the map or a battle to its end. */
    static void readStory() {
        while (game.dialogActive) {
            // Each confirmed line moves the dialogue on until it closes.
            Phone.confirmLine();
        }
    }

    /** Plays the section-7 dialogue after a loss and checks it ends on the title. */
    static void lossLeadsToTheTitle() {
        // The game is back in dialogue state 1 only once no transition or wipe is still running.
        Phone.tickUntil(() -> game.state == 1 && !game.transitionActive && !game.wipeActive, 200);
        assertTrue(game.lost);
        // The loss dialogue keeps the canvas in state 10. A confirmed line may start a transition,
        // and the next confirm waits for it to end. The expected end state, 2, is the title.
        while (canvas.state == 10) {
            Phone.confirmLine();
            Phone.tickUntil(() -> !game.transitionActive, 100);
        }
        assertEquals(2, canvas.state);
    }

    @Test
    public void mapRightSiteWinsAndLeadsToSectionOne() {
        Phone.scene(1);
        assertEquals(2, game.state);
        // The cursor starts on the first site, so one press of 3 wraps it to 3. Three presses of 4
        // must then land on stageTargets[0], the site that wins.
        Phone.press(3);
        assertEquals("wraps", 3, game.mapCursor);
        Phone.press(4, 4, 4);
        assertEquals(game.stageTargets[0], game.mapCursor);
        // Music is switched on only around the win so that the jingle's player can be checked. It
        // is switched off and stopped at the end so later tests run silent.
        canvas.musicOn = true;
        Phone.press(5);
        assertTrue(game.won);
        assertFalse("the jingle plays once", canvas.music.loop);
        assertEquals(Player.STARTED, canvas.music.player.getState());
        Phone.tickUntil(() -> game.state == 1, 200);
        assertEquals(1, game.section);
        assertTrue("the dialogue music loops", canvas.music.loop);
        canvas.musicOn = false;
        canvas.music.stop();
    }

    @Test
    public void mapTwoMissesLose() {
        Phone.scene(1);
        // Confirming on a wrong site counts one attempt and opens the miss dialogue. A second miss
        // is a loss.
        Phone.press(5);
        assertEquals(1, game.attempts);
        assertTrue(game.dialogActive);
        readStory();
        assertFalse("one miss is not a loss", game.lost);
        Phone.press(5);
        readStory();
        assertTrue(game.lost);
        lossLeadsToTheTitle();
    }

    @Test
    public void mapTimeOutCountsAsTheLastMiss() {
        Phone.scene(1);
        // With one tick left, the timeout on the next tick sets attempts to 2, the loss count,
        // without a second miss.
        game.timeLeft = 1;
        Phone.tickUntil(() -> game.dialogActive, 10);
        assertEquals(2, game.attempts);
        readStory();
        assertTrue(game.lost);
    }

    /** Enters the nine-spot battle and closes its hint. */
    static void battle() {
        Phone.scene(2);
        assertEquals(3, game.state);
        assertTrue(game.showHint);
        Phone.press(5);
        assertFalse(game.showHint);
    }

    /**
     * Returns the first spot, 0 to 8, whose actor has the given type, or -1. The tests use type 1
     * for a nanren and type 2 for the boss.
     */
    static int find(int type) {
        for (int i = 0; i < 9; ++i) {
            if (game.targets[i].type == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void battleSpawnsInSmokeStrikesAndWinsOnBossHpZero() {
        battle();
        game.shieldCount = 1000; // guards every hit while the test waits for spawns
        Phone.tickUntil(() -> find(1) >= 0, 1000);
        Actor nanren = game.targets[find(1)];
        // Modes as these tests use them: 0 rising in smoke, 1 standing, 2 leaving in smoke, 3
        // attacking.
        assertEquals("rises in smoke", 0, nanren.mode);
        Phone.tickUntil(() -> nanren.mode == 1, 50);
        // Key code 49 + spot is '1' for spot 0 up to '9' for spot 8.
        Phone.press(49 + nanren.index);
        assertEquals("struck, leaves in smoke", 2, nanren.mode);
        Phone.tickUntil(() -> find(2) >= 0, 1000);
        Actor boss = game.targets[find(2)];
        Phone.tickUntil(() -> boss.mode == 1, 50);
        Phone.tick(11);
        int hp = game.enemyHp;
        Phone.press(49 + boss.index);
        // One strike on the boss takes damageSmall[0] off enemyHp.
        assertEquals(hp - game.damageSmall[0], game.enemyHp);
        assertEquals("leaves in smoke", 2, boss.mode);
        // Waits for a boss on a different actor, because the struck one is still leaving.
        Phone.tickUntil(() -> find(2) >= 0 && game.targets[find(2)] != boss, 2000);
        // With one hp left, the next strike ends the battle. The win shows a tick later, and the
        // game then moves to state 4, the PK.
        game.enemyHp = 1;
        Phone.press(49 + find(2));
        Phone.tick(1);
        assertTrue(game.won);
        Phone.tickUntil(() -> game.state == 4, 200);
    }

    @Test
    public void pickUpsChangeHpSpGuardAndSword() {
        battle();
        game.spawnTimer = -10000;
        int hpMax = game.hpMax;
        int spMax = game.spMax;
        // Each row is type, hp, sp before, then hp, sp, guard, sword after. Types 10 to 12 add a
        // third of hpMax, two thirds of it, or fill it. Types 13 to 15 do the same for sp. Both
        // are capped at the maximum, so with hpMax 90, type 10 at 89 gives 90. Row 15 starts sp at
        // 1 and still ends at spMax, so a full refill sets the value rather than adding to it.
        // Types 16 and 17 set guard 1 and 2, and types 18 and 19 set sword 1 and 2.
        int[][] cases = {
            // type, hp before, sp before, then hp, sp, shieldCount, swordType after
            {10, 1, 0, 1 + hpMax / 3, 0, 0, 0},
            {11, 1, 0, 1 + hpMax / 3 * 2, 0, 0, 0},
            {12, 1, 0, hpMax, 0, 0, 0},
            {10, hpMax - 1, 0, hpMax, 0, 0, 0},
            {13, 1, 0, 1, spMax / 3, 0, 0},
            {14, 1, 0, 1, spMax / 3 * 2, 0, 0},
            {15, 1, 1, 1, spMax, 0, 0},
            {14, 1, spMax - 1, 1, spMax, 0, 0},
            {16, 1, 0, 1, 0, 1, 0},
            {17, 1, 0, 1, 0, 2, 0},
            {18, 1, 0, 1, 0, 0, 1},
            {19, 1, 0, 1, 0, 0, 2},
        };
        for (int[] c : cases) {
            game.shieldCount = 0;
            game.swordType = 0;
            game.hpNow = c[1];
            game.spNow = c[2];
            // Each pick-up is placed on spot 4, and key 53 ('5') strikes that spot. Every case
            // expects the spot to be empty afterwards.
            game.targets[4] = new Actor(game, c[0], 0, 120, 104, 0, 0, 4, 0);
            Phone.press(53);
            String name = "type " + c[0];
            assertEquals(name, c[3], game.hpNow);
            assertEquals(name, c[4], game.spNow);
            assertEquals(name, c[5], game.shieldCount);
            assertEquals(name, c[6], game.swordType);
            assertEquals(name, 0, game.targets[4].type);
            Phone.tick(11);
        }
        game.shieldCount = 2;
        game.targets[4] = new Actor(game, 16, 0, 120, 104, 0, 0, 4, 0);
        Phone.press(53);
        assertEquals("the lesser guard does not lower the greater", 2, game.shieldCount);
    }

    @Test
    public void pickUpVanishesAfterEightyOneTicks() {
        battle();
        game.spawnTimer = -10000;
        game.targets[0] = new Actor(game, 12, 0, 40, 40, 0, 0, 0, 0);
        // A pick-up survives 80 ticks and is gone on the 81st.
        Phone.tick(80);
        assertEquals(12, game.targets[0].type);
        Phone.tick(1);
        assertEquals(0, game.targets[0].type);
    }

    @Test
    public void specialAttackNeedsFullSpAndHitsEverySpot() {
        battle();
        game.spawnTimer = -10000;
        for (int i = 0; i < 9; ++i) {
            game.targets[i] = new Actor(game, 1, 1, game.spawnPositions[2 * i], game.spawnPositions[2 * i + 1], 0, 0, i, 0);
        }
        // The count matches the nine nanren placed by hand, and the special attack must bring it
        // to 0.
        game.nanrenCount = 9;
        game.spNow = game.spMax - 1;
        // Key 42 is '*'. With sp one short of spMax it starts nothing, and at spMax it starts the
        // special and empties sp.
        Phone.press(42);
        assertFalse(game.aoyiPhase1);
        game.spNow = game.spMax;
        Phone.press(42);
        assertEquals(0, game.spNow);
        Phone.tickUntil(() -> !game.aoyiPhase1 && !game.aoyiPhase2 && !game.aoyiPhase3, 100);
        for (int i = 0; i < 9; ++i) {
            // After the three phases, each spot must be empty, leaving in smoke, or holding a
            // pick-up (type 10 or more) dropped by the hit.
            assertTrue("spot " + i, game.targets[i].type == 0 || game.targets[i].mode == 2 || game.targets[i].type >= 10);
        }
        assertEquals(0, game.nanrenCount);
    }

    @Test
    public void nanrenAttackCostsHpUnlessGuarded() {
        battle();
        game.spawnTimer = -10000;
        Actor nanren = new Actor(game, 1, 1, 40, 40, 0, 0, 0, 0);
        game.targets[0] = nanren;
        // A frame at frameLimit makes the nanren attack on the next tick (mode 3). The attack
        // costs 20 hp, sets flashing and returns the nanren to mode 1.
        nanren.frame = nanren.frameLimit;
        int hp = game.hpNow;
        Phone.tick(1);
        assertEquals(3, nanren.mode);
        Phone.tickUntil(() -> nanren.mode == 1, 50);
        assertEquals(hp - 20, game.hpNow);
        assertTrue(game.flashing);
        // With one guard, the second attack leaves hp where the first put it and uses up the
        // guard.
        game.shieldCount = 1;
        nanren.frame = nanren.frameLimit;
        Phone.tick(1);
        Phone.tickUntil(() -> nanren.mode == 1, 50);
        assertEquals("the guard takes the hit", hp - 20, game.hpNow);
        assertEquals(0, game.shieldCount);
    }

    @Test
    public void battleHpOutShowsDefeatThenLoses() {
        battle();
        defeatShowsSectionSix();
        assertTrue(game.lost);
        lossLeadsToTheTitle();
    }

    /** HP out shows chapter 1's section-6 dialogue, which is then read to its end. */
    static void defeatShowsSectionSix() {
        // Zero hp ends the battle on the next tick.
        game.hpNow = 0;
        Phone.tick(1);
        assertTrue(game.dialogActive);
        // The lines on show are compared with a fresh load of chapter 1, section 6. The shown
        // array is then put back, so readStory plays the dialogue that was on screen.
        String[] shown = DialogueScript.lines;
        DialogueScript.loadScene(1, 6);
        assertArrayEquals(DialogueScript.lines, shown);
        DialogueScript.lines = shown;
        readStory();
    }

    /** Enters the PK after the battle, as the game does, and closes its hint, which starts the enemy's turn. */
    static void pk() {
        // Loading scene 2 before scene 8 reaches the PK by the same path as the game. Closing the
        // hint with 5 starts phase 2, the enemy's turn.
        Phone.scene(2);
        Phone.scene(8);
        assertEquals(4, game.state);
        Phone.press(5);
        assertEquals(2, game.battlePhase);
    }

    /** Waits out the count-in, then types the shown keys, the last one wrong when miss is set. */
    static void typeKeys(boolean miss) {
        Phone.tickUntil(() -> game.keyPhase, 100);
        // When key entry opens, strikeIndex has reached maxRound, the number of keys to type.
        assertEquals(game.maxRound, game.strikeIndex);
        for (int i = 0; i < game.maxRound; ++i) {
            int key = game.numberKeys[i];
            // The keys are the digit characters 48 + key. key % 9 + 1 never equals key for 0 to 9:
            // for example 4 gives 5, and 9 gives 1.
            Phone.press(48 + (miss && i == game.maxRound - 1 ? key % 9 + 1 : key));
        }
        assertTrue(miss ? game.sequenceFailed : game.sequenceDone);
    }

    @Test
    public void pkTurnsHurtTheBossAndDodgeItsAttack() {
        pk();
        assertEquals(4, game.maxRound);
        typeKeys(false);
        int hp = game.hpNow;
        // A full sequence on the enemy's turn dodges, so hp is unchanged. On the player's turn
        // (phase 1) it takes damageSmall[0] off the boss.
        Phone.tickUntil(() -> game.battlePhase == 1, 30);
        assertEquals("dodged", hp, game.hpNow);
        int bossHp = game.enemyHp;
        typeKeys(false);
        Phone.tickUntil(() -> game.attacking, 30);
        assertEquals(bossHp - game.damageSmall[0], game.enemyHp);
        Phone.tickUntil(() -> game.battlePhase == 2, 30);
    }

    /** Plays a turn to the start of the next one, counting the strikes drawn on the way. */
    static int strikesOf(boolean miss, int phase) {
        typeKeys(miss);
        int strikes = 0;
        boolean was = false;
        // Ticks until the wanted phase begins with no pending end or special dodge left. Each rise
        // of aoyiPhase3 from false to true counts as one strike. The loop is limited to 300 ticks
        // by the assertion.
        for (int i = 0; game.battlePhase != phase || game.pendingEnd || game.specialDodged; ++i) {
            assertTrue("turn ends", i < 300);
            Phone.tick(1);
            if (game.aoyiPhase3 && !was) {
                ++strikes;
            }
            was = game.aoyiPhase3;
        }
        assertFalse(game.aoyiPhase1 || game.aoyiPhase2 || game.aoyiPhase3);
        return strikes;
    }

    @Test
    public void fullTurnsPlayTheThreeStrikesEveryTime() {
        pk();
        for (int turn = 0; turn < 2; ++turn) {
            assertEquals(0, strikesOf(false, 1));
            game.spNow = game.spMax;
            // With full sp and eight keys, the player's full turn plays one special strike. It
            // costs the boss damageLarge[0] and empties sp. The check runs over two turns to show
            // it happens every time.
            game.maxRound = 8;
            int bossHp = game.enemyHp;
            assertEquals("turn " + turn, 1, strikesOf(false, 2));
            assertEquals(bossHp - game.damageLarge[0], game.enemyHp);
            assertEquals(0, game.spNow);
        }
    }

    @Test
    public void failedDodgesCostHpAndFullOnesEmptyTheGauge() {
        pk();
        int hp = game.hpNow;
        assertEquals(0, strikesOf(true, 1));
        // A missed dodge on the enemy's turn costs hitCostSmall[0], and the boss goes back to
        // action 0.
        assertEquals(hp - game.hitCostSmall[0], game.hpNow);
        assertEquals(0, game.bossAnim.action);
        strikesOf(false, 2);
        // With a full gauge and eight keys, the boss's missed-dodge turn plays its special strike.
        // It costs hitCostLarge[0] and empties bossGauge.
        game.bossGauge = game.gaugeMaxTable[0];
        game.maxRound = 8;
        hp = game.hpNow;
        assertEquals(1, strikesOf(true, 1));
        assertEquals(hp - game.hitCostLarge[0], game.hpNow);
        assertEquals(0, game.bossGauge);
    }

    @Test
    public void pkWinLeadsToSectionTwoAndHpOutLoses() {
        pk();
        typeKeys(false);
        // Zero enemy hp after a full sequence wins on the next tick, and section 2 follows.
        game.enemyHp = 0;
        Phone.tick(1);
        assertTrue(game.won);
        Phone.tickUntil(() -> game.state == 1, 200);
        assertEquals(2, game.section);
        pk();
        // After a finished PK, the next PK starts with both strikeIndex and rollIndex at 0.
        assertEquals("the next PK counts in from the first key", 0, game.strikeIndex + game.rollIndex);
        defeatShowsSectionSix();
        assertTrue(game.lost);
        lossLeadsToTheTitle();
    }
}
