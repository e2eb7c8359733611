/*
 * Runs the in-game part of a 240x320 story game as one state machine held in state: 1 is paged
 * story dialogue with four-way answer menus, 2 a timed pick of one of four map sites, 3 a
 * nine-spot strike battle, 4 a turn-based PK fight where digit sequences must be keyed in, 5 a CG
 * picture, 6 a pick between two sides and 7 the ending text. handleKey, update and render are the
 * entry points, and each of them switches on state; the menu, result banner, wipe and transition
 * are drawn over the scene. A scene change is requested by setting transitionActive and nextScene;
 * once the screen is black, drawTransition frees the old resources, loads the new ones and starts
 * a wipe. Script lines come from DialogueScript and parseLine splits each into speaker, expression
 * and text, which drawTypewriterText reveals through the shared static typing counters.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Shared by every instance. crop looks a cut image up here under "TI" plus the caller's key
    * before it cuts a new one.
    */
   private static ImageCache imageCache = new ImageCache();
   /**
    * Only the GameCanvas constructor seeds it, from the clock. randomInt, the battle spawns and
    * the PK key draws all use it.
    */
   public Random random;
   public GameCanvas host;
   public AniLoader aniLoader;
   /**
    * Runs from 1 to 8. Every per-chapter table is indexed as chapter - 1, so a value outside 1-8
    * fails on the first table read.
    */
   public int chapter;
   /**
    * Scene within a chapter. handleTextKey sends sections 0-4 on to the map, the battle, the next
    * section or the chapter end. loadStage is also called with 5 for a map miss, 6 for a defeat
    * and 7 for the loss script; those calls leave this field unchanged.
    */
   public int section;
   /**
    * Index of the current line in DialogueScript.lines, or in DialogueScript.endingLines in state
    * 7. resetDialog sets it back to 0.
    */
   public int lineIndex;
   /**
    * Becomes true once the dialogue box has slid fully in. Until then portraits and text are not
    * drawn and confirm presses are ignored.
    */
   public boolean textDone = false;
   /**
    * Marks a dialogue shown over the map or a battle (states 2-4). While it is true, keys go to
    * handleStoryKey, and the tick counter, map timer, spawns and PK turns stand still.
    */
   public boolean dialogActive = false;
   /**
    * 0 leaves handleKey, update and render idle; 1 is story dialogue, 2 the map, 3 the strike
    * battle, 4 the PK, 5 a CG, 6 the side pick and 7 the ending. Only drawTransition assigns it.
    */
   public int state;
   /**
    * Characters per text line and per two-line page, set by the GameCanvas constructor from the
    * font.
    */
   public int charsPerLine;
   public int charsPerPage;
   /**
    * Static, so the typing progress is shared by all instances: the text shown so far, the index
    * of the next character and the frame counter. Every line change clears all three together with
    * pageNum, canAdvance and fastForward.
    */
   public static StringBuffer typedText = new StringBuffer();
   public static int typedPos;
   public static int charTick;
   /**
    * Confirm toggles these two as a pair while a line is still being typed. fastForward true with
    * canAdvance false makes drawTypewriterText fill the current page at once, and canAdvance false
    * also halts the normal one-by-one typing.
    */
   public boolean fastForward;
   public boolean canAdvance = true;
   /**
    * 1-based page number. charsPerPage * pageNum is the character index where the next page
    * starts.
    */
   public int pageNum = 1;
   /**
    * Set by any code that wants a scene change. drawTransition then runs for 24 steps, switches to
    * nextScene and clears the flag.
    */
   public boolean transitionActive;
   public int transitionStep;
   /**
    * Target for drawTransition: 0-14 pick a state or section change and 20 returns to the title.
    */
   public int nextScene;
   /**
    * Width in pixels of each transition column, and how many pixels a column's black bar grows per
    * step. With 16 and 2 the screen is fully black after 24 steps.
    */
   public static int fadeBlock = 16;
   public static int fadeStep = 2;
   /**
    * Set by startWipe after each scene switch. drawWipe opens the screen over 21 frames, and
    * handleKey ignores every key meanwhile.
    */
   public boolean wipeActive;
   public int wipeStep;
   /**
    * One row per chapter. The column at index section gives the background number loadStage uses
    * in state 1, where 0 means no background. Column 1 also names the battle background in
    * loadBattle: chapter 4's row {0, 2, 0, 0, 2} uses gameback2.png.
    */
   public int[][] stageLayouts = new int[][]{{1, 3, 3, 4, 1}, {1, 2, 2, 2, 2}, {1, 1, 3, 3, 3}, {0, 2, 0, 0, 2}, {1, 1, 1, 1, 1}, {1, 4, 1, 1, 1}, {1, 4, 4, 4, 4}, {1, 3, 3, 3, 2}};
   /**
    * Holds one single-character string per character of the line being parsed. parseLine removes
    * the speaker and expression parts and joins the rest into dialogText.
    */
   public Vector textTokens = new Vector();
   /**
    * The speaker's base picture, and the expression picture laid over it at portraitOffsetX/Y from
    * the base picture's left edge. parseLine sets both together and clearText drops both.
    */
   public Image rolePortrait;
   public Image expressionPortrait;
   public int portraitOffsetX;
   public int portraitOffsetY;
   /**
    * Outputs of parseLine. clearText resets them to the empty literal.
    */
   public String expression = "";
   public String speakerName = "";
   public String dialogText = "";
   /**
    * Current height of the dialogue box, which slides up 5 px per frame. The draw methods stop it
    * at the frame height, plus 20 in drawDialog.
    */
   public int boxHeight;
   /**
    * Horizontal marquee position of the selected answer in drawChoices. Any cursor move restarts
    * it at 0.
    */
   public int scrollOffset;
   public boolean scrollReset;
   /**
    * Index 0 collects the picks of chapters 1-4 and index 1 those of chapters 5-8, one point up or
    * down per pick. handlePickKey compares each with 8.
    */
   public int[] favorability = new int[2];
   public boolean choiceOpen;
   /**
    * Set when a choice menu opens so that the same prompt does not open it again. resetDialog
    * clears it for the next scene.
    */
   public boolean eventLocked;
   /**
    * Highlighted answer, 0-3, wrapping at both ends.
    */
   public int choiceIndex;
   /**
    * Set by a map, battle or PK result. drawWin or drawLose then slides the banner in and starts
    * the next transition, and keys in states 2-4 are ignored while either flag is set.
    */
   public boolean won;
   public boolean lost;
   public Image winImage;
   public Image loseImage;
   /**
    * Banner slide in pixels (up to 210), and the number of frames the banner has rested since it
    * stopped.
    */
   public int resultSlide;
   public int resultTimer;
   public boolean menuOpen;
   public int menuIndex;
   public int menuPage;
   /**
    * True for the 21 update ticks after a save. Meanwhile state 1 ignores keys, typing pauses and
    * the saving box is drawn.
    */
   public boolean saving;
   public int savingTimer;
   /**
    * Map site (0-3) that wins the map stage in each chapter. handleMapKey compares it with
    * mapCursor.
    */
   public int[] stageTargets = new int[]{2, 1, 0, 1, 0, 3, 3, 2};
   /**
    * x, y pairs, one per map cursor, for the marker drawn over the map image. Each y is shifted
    * down by 10, because the map image starts at y 10.
    */
   public int[] mapPositions = new int[]{111, 65, 207, 45, 18, 27, 143, 6};
   /**
    * Counts misses on the map. The second miss makes the closing miss dialogue a loss.
    */
   public int attempts;
   public int hpNow;
   public int spNow;
   public int hpMax;
   public int spMax;
   /**
    * Countdown shown in the HUD. The map lowers it every 5 ticks, the strike battle every 30 ticks
    * and a PK key phase every 2 ticks. setupLevel and resetBattleRound set it to 120.
    */
   public int timeLeft;
   /**
    * Selected map site, 0-3, wrapping at both ends.
    */
   public int mapCursor;
   /**
    * Counts from 0 to 500 and then wraps to 0, but only while no menu, wipe, transition or
    * dialogue is up. The map, battle and PK timers all test it.
    */
   public int tickCount;
   public Image[] menuImages;
   public Image[] hudImages;
   public Image[] numberImages;
   public Image backgroundImage;
   public Image[] dialogImages;
   public Image[] mcImages;
   public Image cgImage;
   public Image[] mapImages;
   public Image[] siteImages;
   public Image battleBackground;
   public Image[] treasureImages;
   public Image[] swordImages;
   /**
    * Animation players. loadBattleAnims fills the boss, nanren and smoke players for the strike
    * battle; loadBossAnims fills the boss, enemy and huomiao players for the PK. The *AniData and
    * *Frames fields are only filled while the players are built and are nulled afterwards.
    */
   public AniPlayer bossAnim;
   public AniData bossAniData;
   public Image[] bossFrames;
   public AniPlayer[] nanrenAnims;
   public AniData nanrenAniData;
   public Image[] nanrenFrames;
   public AniPlayer[] enemyAnims;
   public AniData enemyAniData;
   public Image[] enemyFrames;
   public AniPlayer[] smokeAnims;
   public AniData smokeAniData;
   public Image[] smokeFrames;
   public AniPlayer[] huomiaoAnims;
   public AniData huomiaoAniData;
   public Image[] huomiaoFrames;
   /**
    * Nine spots in a 3x3 grid. Spot i sits at spawnPositions[2i], [2i + 1] and is struck by digit
    * key '1' + i. Type 0 marks an empty spot.
    */
   public Actor[] targets;
   /**
    * Ranges 0-2. Shield pick-ups raise it, and drawBattle shows it as treasure image 6 or 7 beside
    * the HUD.
    */
   public int shieldCount;
   /**
    * Set when an 8-key enemy attack hits, so that the PK waits for the attack animation to end
    * before the player's turn starts.
    */
   public boolean pendingEnd;
   /**
    * The three parts of the special attack. In the strike battle, update runs them as the
    * slide-in, shake and slide-out of aoyiImage. In the PK, drawPkBattle steps them with the three
    * enemyAnims players.
    */
   public boolean aoyiPhase1;
   public boolean aoyiPhase2;
   public boolean aoyiPhase3;
   /**
    * Frame counters for the HUD sword flash and for the strike or hit display. flashing and
    * attacking say whether each one is running.
    */
   public int flashTimer;
   public boolean flashing;
   public int hitTimer;
   public boolean attacking;
   /**
    * Index into swordImages for the strike drawn at (swordX, swordY). Sword pick-ups raise it to 1
    * or 2.
    */
   public int swordType;
   public int swordX;
   public int swordY;
   /**
    * spawnTimer paces spawn passes. nanrenCount and bossCount track the living type-1 and type-2
    * targets, and unlockTimer delays the first type-2 spawn.
    */
   public int spawnTimer;
   public int nanrenCount;
   public int unlockTimer;
   public boolean bossUnlocked;
   public int bossCount;
   /**
    * Enemy life. It is taken from battleHpTable in the strike battle and from bossHpTable in the
    * PK, and reaching 0 wins the stage.
    */
   public int enemyHp;
   /**
    * Enemy special gauge in the PK, from 0 to gaugeMaxTable[chapter - 1]. Each enemy turn raises
    * it by a fifth of that maximum.
    */
   public int bossGauge;
   public Image aoyiImage;
   /**
    * Offsets of the aoyi image. shakeX jitters it by 2 px, slideY moves it down 20 px per tick,
    * and shakeTimer times the shake.
    */
   public int shakeX;
   public int slideY;
   public int shakeTimer;
   /**
    * Set by resetBattleState, so each strike battle and PK starts behind the hint image
    * hudImages[6]. Only a confirm closes it.
    */
   public boolean showHint;
   /**
    * Side chosen in state 6, 0 or 1. It is also the favorability index and the ending passed to
    * DialogueScript.loadEnding.
    */
   public int pickedSide;
   public Image[] choiceImages;
   /**
    * Raised each time a CG is confirmed. It is stored with the save record.
    */
   public int eventCounter;
   public Image[] pkImages;
   public Image nameImage;
   public Image[] clueImages;
   public Image swordIcon;
   /**
    * Centres of the 3x3 grid as row-major x, y pairs. Spots 0-2 are at y 40, 3-5 at y 104 and 6-8
    * at y 168, and each row has spots at x 40, 120 and 200.
    */
   public int[] spawnPositions;
   /**
    * Per-chapter image numbers for the PK: bossNameIndex picks /game/nameN.png and fleeIndex picks
    * /game/fleeN.png.
    */
   public int[] bossNameIndex;
   public int[] fleeIndex;
   /**
    * Per-chapter tables, all indexed by chapter - 1: enemy life in the strike battle, enemy gauge
    * size, player HP and SP limits, and enemy life in the PK.
    */
   public int[] battleHpTable;
   public int[] gaugeMaxTable;
   public int[] hpMaxTable;
   public int[] spMaxTable;
   public int[] bossHpTable;
   /**
    * hitCost* is the HP the player loses when a PK dodge fails: the small value for a 4-key turn,
    * the large one for an 8-key turn. damage* is the enemy life taken by one successful player
    * hit.
    */
   public int[] hitCostSmall;
   public int[] hitCostLarge;
   public int[] damageSmall;
   public int[] damageLarge;
   /**
    * Set after a dodged 8-key enemy turn. drawPkBattle then shows the falling images, and
    * updatePkBattle waits 31 ticks before the player's turn.
    */
   public boolean specialDodged;
   public boolean bossFlag;
   /**
    * True while the PK accepts digits. rollIndex is the slot to match next, and strikeIndex is the
    * count-in progress that hides huomiao slots.
    */
   public boolean keyPhase;
   public int rollIndex;
   public int strikeIndex;
   /**
    * Eight digits from 1 to 9 for the current PK turn. Only the first maxRound of them must be
    * typed.
    */
   public int[] numberKeys;
   /**
    * 1 is the player's PK turn and 2 the enemy's. handleKey starts the first turn at 2.
    */
   public int battlePhase;
   /**
    * Ticks of the dodge effect, 0-31. Each tick moves the clip window up 5 px.
    */
   public int fallStep;
   /**
    * Number of keys in this turn: 8 when the turn's gauge is full, otherwise 4.
    */
   public int maxRound;
   /**
    * Count-in timer. strikeIndex rises once every 6 ticks.
    */
   public int beatTimer;
   /**
    * Outcomes of the key phase. Each is shown for 21 ticks, counted in resultDelay, before
    * updatePkBattle acts on it.
    */
   public boolean sequenceDone;
   public boolean sequenceFailed;
   public int resultDelay;

   /**
    * Fills the per-chapter tables only. host, random and the character counts stay unset, so an
    * instance built this way cannot run the drawing, key or spawn code that reads them.
    */
   public GameScreen() {
      this.spawnPositions = new int[]{40, 40, 120, 40, 200, 40, 40, 104, 120, 104, 200, 104, 40, 168, 120, 168, 200, 168};
      this.bossNameIndex = new int[]{0, 0, 1, 1, 1, 1, 2, 3};
      this.fleeIndex = new int[]{0, 4, 1, 0, 3, 2, 3, 1};
      this.battleHpTable = new int[]{400, 500, 600, 700, 800, 900, 1000, 1200};
      this.gaugeMaxTable = new int[]{300, 350, 400, 450, 500, 600, 650, 700};
      this.hpMaxTable = new int[]{400, 450, 500, 600, 700, 800, 900, 999};
      this.spMaxTable = new int[]{300, 350, 400, 450, 500, 650, 700, 800};
      this.bossHpTable = new int[]{400, 600, 700, 800, 900, 1000, 1500, 2000};
      this.hitCostSmall = new int[]{20, 25, 35, 45, 55, 60, 80, 100};
      this.hitCostLarge = new int[]{100, 150, 200, 250, 300, 300, 400, 500};
      this.damageSmall = new int[]{20, 30, 35, 40, 45, 50, 55, 60};
      this.damageLarge = new int[]{100, 150, 175, 200, 225, 250, 275, 300};
      this.numberKeys = new int[8];
   }

   /**
    * Fills the same tables as the no-argument form, then keeps the host for its font, music, store
    * and dialog box.
    */
   public GameScreen(GameCanvas host) {
      this.spawnPositions = new int[]{40, 40, 120, 40, 200, 40, 40, 104, 120, 104, 200, 104, 40, 168, 120, 168, 200, 168};
      this.bossNameIndex = new int[]{0, 0, 1, 1, 1, 1, 2, 3};
      this.fleeIndex = new int[]{0, 4, 1, 0, 3, 2, 3, 1};
      this.battleHpTable = new int[]{400, 500, 600, 700, 800, 900, 1000, 1200};
      this.gaugeMaxTable = new int[]{300, 350, 400, 450, 500, 600, 650, 700};
      this.hpMaxTable = new int[]{400, 450, 500, 600, 700, 800, 900, 999};
      this.spMaxTable = new int[]{300, 350, 400, 450, 500, 650, 700, 800};
      this.bossHpTable = new int[]{400, 600, 700, 800, 900, 1000, 1500, 2000};
      this.hitCostSmall = new int[]{20, 25, 35, 45, 55, 60, 80, 100};
      this.hitCostLarge = new int[]{100, 150, 200, 250, 300, 300, 400, 500};
      this.damageSmall = new int[]{20, 30, 35, 40, 45, 50, 55, 60};
      this.damageLarge = new int[]{100, 150, 175, 200, 225, 250, 275, 300};
      this.numberKeys = new int[8];
      this.host = host;
      this.random = new Random(System.currentTimeMillis());
      // A line is 220 px of text divided by the width of one wide glyph: a 12-px glyph gives 18
      // characters a line and 36 a page.
      this.charsPerLine = 220 / this.host.font.stringWidth("君");
      this.charsPerPage = 2 * this.charsPerLine;
   }

   /**
    * Shows only the width x height region of the image that starts at (srcX, srcY), placing it at
    * (x, y). It does this by drawing the whole image shifted and clipped; anchor 20 is TOP|LEFT.
    * The clip is then reset to the full 240x320 screen.
    */
   public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 20);
      g.setClip(0, 0, 240, 320);
   }

   // Cuts a region out of an image, caching the result under "TI" + key
   public static Image crop(Image source, int x, int y, int width, int height, String key) {
      // The lookup uses only the key. The source and region are read only when nothing is stored
      // under that key yet.
      Image cached = (Image)imageCache.get(new StringBuffer("TI").append(key).toString());
      if(cached != null) {
         return cached;
      }

      try {
         // Transform 2 is Sprite.TRANS_MIRROR, so the region is stored flipped left to right.
         Image cropped = Image.createImage(source, x, y, width, height, 2);
         imageCache.put(cropped, new StringBuffer("TI").append(key).toString());
         return cropped;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   // Draws a number using a strip image holding the digits 0-9 side by side
   public static void drawDigits(Graphics g, Image digits, int value, int x, int y, int count) {
      for(int pos = 0; pos < count; ++pos) {
         int divisor = 1;

         // divisor = 10^(count - 1 - pos), so the leftmost position reads the highest digit: 347
         // with count 3 reads 3, 4, 7. A smaller count drops leading digits (347 with count 2
         // shows 47), and a larger count pads with zeros.
         for(int k = 0; k < count - 1 - pos; ++k) {
            divisor *= 10;
         }

         // The strip holds ten equal cells, so each digit cell is a tenth of the strip's width.
         int digitWidth = digits.getWidth() / 10;
         int digit = value / divisor % 10;
         g.setClip(x + digitWidth * pos, y, digitWidth, digits.getHeight());
         // Shifting the strip left by digit cells puts the wanted digit under the one-cell clip.
         g.drawImage(digits, x + digitWidth * pos - digit * digitWidth, y, 0);
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * nextInt() % bound lies between -(bound - 1) and bound - 1, so its absolute value is 0 to
    * bound - 1. For example, -7 % 9 gives 7.
    */
   public final int randomInt(int bound) {
      return Math.abs(this.random.nextInt() % bound);
   }

   /**
    * Digit count for drawDigits. Anything below 10 counts as 1, including 0 and negatives, and
    * 1200 gives 4.
    */
   public static int countDigits(int value) {
      return value < 10?1:(value < 100?2:(value < 1000?3:(value < 10000?4:(value < 100000?5:(value < 1000000?6:(value < 10000000?7:(value < 100000000?8:9)))))));
   }

   /**
    * Routes a key code by state. In states 2-4 the key goes first to the menu, then to the hint
    * (states 3 and 4), then to an open dialogue, and only then to the mode's own handler. Confirm
    * is '5' or code 5. While won or lost is set, keys in states 2-4 are ignored until the banner
    * moves on.
    */
   public final void handleKey(int key) {
      // Nothing reacts while the wipe that follows a scene change is running.
      if(!this.wipeActive) {
         switch(this.state) {
         case 0:
         default:
            break;
         case 1:
            // Keys are dropped for the 21 ticks a save is shown.
            if(!this.saving) {
               if(this.menuOpen) {
                  this.handleMenuKey(key);
                  return;
               }

               // Code 7 opens the menu and code 6 saves. Both codes still reach handleTextKey,
               // which has no branch for either.
               if(key == 7) {
                  this.menuOpen = true;
                  this.loadMenu();
                  this.menuPage = 0;
                  this.menuIndex = 0;
               } else if(key == 6 && !this.lost) {
                  this.saving = true;
                  this.savingTimer = 0;
                  // The record holds chapter, section, eventCounter and both favorability scores.
                  // The line position within the section is not stored.
                  this.host.store.saveRecord(true, this.chapter, this.section, this.eventCounter, this.favorability);
                  System.out.println("存储游戏");
               }

               this.handleTextKey(key);
               return;
            }
            break;
         case 2:
            if(!this.won && !this.lost) {
               if(this.menuOpen) {
                  this.handleMenuKey(key);
                  return;
               }

               if(this.dialogActive) {
                  this.handleStoryKey(key);
                  return;
               }

               this.handleMapKey(key);
               return;
            }
            break;
         case 3:
            if(!this.won && !this.lost) {
               if(this.menuOpen) {
                  this.handleMenuKey(key);
                  return;
               }

               if(this.showHint) {
                  // Any key other than confirm is swallowed while the hint shows.
                  if(key != 53 && key != 5) {
                     break;
                  }

                  this.showHint = false;
                  return;
               }

               if(this.dialogActive) {
                  this.handleStoryKey(key);
                  return;
               }

               this.handleAttackKey(key);
               return;
            }
            break;
         case 4:
            if(!this.won && !this.lost) {
               if(this.menuOpen) {
                  this.handleMenuKey(key);
                  return;
               }

               if(this.showHint) {
                  if(key != 53 && key != 5) {
                     break;
                  }

                  // Closing the hint starts the PK fight on the enemy turn (phase 2). A new key
                  // sequence is drawn and bossGauge gains a fifth of its maximum, e.g. 60 of 300
                  // in chapter 1. A full gauge makes that turn 8 keys long instead of 4.
                  this.showHint = false;
                  this.randomizeNumberKeys();
                  this.battlePhase = 2;
                  this.bossGauge += this.gaugeMaxTable[this.chapter - 1] / 5;
                  if(this.bossGauge >= this.gaugeMaxTable[this.chapter - 1]) {
                     this.bossGauge = this.gaugeMaxTable[this.chapter - 1];
                  }

                  if(this.bossGauge == this.gaugeMaxTable[this.chapter - 1]) {
                     this.maxRound = 8;
                     return;
                  }

                  this.maxRound = 4;
                  return;
               }

               if(this.dialogActive) {
                  this.handleStoryKey(key);
                  return;
               }

               this.handleNumberKey(key);
               return;
            }
            break;
         case 5:
            // States 5-7 have no menu or hint; their handlers take every key.
            this.handleCgKey(key);
            return;
         case 6:
            this.handlePickKey(key);
            return;
         case 7:
            this.handleEndingKey(key);
         }

      }
   }

   /**
    * Draws the scene for the current state, then the overlays. Several draw methods also advance
    * state every frame: the box slide, typing, the answer marquee, the result banners, the wipe,
    * the transition steps and the PK aoyi players. These only progress while render is being
    * called.
    */
   public final void render(Graphics g) {
      switch(this.state) {
      case 1:
         this.drawDialog(g);
         if(this.saving) {
            g.setColor(255, 255, 255);
            // Saving box centred on the 240x320 screen. A white rectangle 14 px wider and 10 px
            // taller than the text is drawn first, then a grey one 2 px smaller inside it. The
            // text is drawn in black, then again in white one pixel down and to the right.
            g.fillRect((240 - (this.host.font.stringWidth("儲存中...") + 14)) / 2, (320 - (this.host.font.getHeight() + 10)) / 2, this.host.font.stringWidth("儲存中...") + 14, this.host.font.getHeight() + 10);
            g.setColor(125, 125, 125);
            g.fillRect((240 - (this.host.font.stringWidth("儲存中...") + 12)) / 2, (320 - (this.host.font.getHeight() + 8)) / 2, this.host.font.stringWidth("儲存中...") + 12, this.host.font.getHeight() + 8);
            g.setColor(0, 0, 0);
            g.drawString("儲存中...", (240 - this.host.font.stringWidth("儲存中...")) / 2, (320 - this.host.font.getHeight()) / 2, 0);
            g.setColor(255, 255, 255);
            g.drawString("儲存中...", (240 - this.host.font.stringWidth("儲存中...")) / 2 + 1, (320 - this.host.font.getHeight()) / 2 + 1, 0);
         }
         break;
      case 2:
         this.drawMap(g);
         this.drawHud(g);
         if(this.dialogActive) {
            this.drawDialog(g);
         }

         if(this.won) {
            this.drawWin(g);
         }

         if(this.lost) {
            this.drawLose(g);
         }
         break;
      case 3:
         this.drawHud(g);
         this.drawBattle(g);
         if(this.dialogActive) {
            this.drawDialog(g);
         }

         if(this.won) {
            this.drawWin(g);
         }

         if(this.lost) {
            this.drawLose(g);
         }
         break;
      case 4:
         this.drawHud(g);
         this.drawPkBattle(g);
         if(this.dialogActive) {
            this.drawDialog(g);
         }

         if(this.won) {
            this.drawWin(g);
         }

         if(this.lost) {
            this.drawLose(g);
         }
         break;
      case 5:
         this.drawCg(g);
         break;
      case 6:
         this.drawChoiceSplit(g);
         break;
      case 7:
         this.drawStory(g);
         break;
      default:
         break;
      }

      // The menu, wipe and transition are drawn last, in that order, so the transition covers
      // everything.
      if(this.menuOpen) {
         this.drawMenu(g);
      }

      if(this.wipeActive) {
         this.drawWipe(g);
      }

      if(this.transitionActive) {
         this.drawTransition(g, 240, 320);
      }

   }

   /**
    * Advances one game tick: first the shared tick counter, then the timers of the current state.
    */
   public final void update() {
      if(!this.menuOpen && !this.wipeActive && !this.transitionActive && !this.dialogActive) {
         // The counter freezes whenever a menu, wipe, transition or dialogue is up, and that also
         // freezes every timer that tests tickCount.
         if(this.tickCount < 500) {
            ++this.tickCount;
         } else {
            this.tickCount = 0;
         }
      }

      switch(this.state) {
      case 0:
      default:
         break;
      case 1:
         if(this.saving) {
            ++this.savingTimer;
            if(this.savingTimer > 20) {
               this.savingTimer = 0;
               this.saving = false;
            }
         }
         break;
      case 2:
         if(!this.menuOpen && !this.wipeActive && !this.transitionActive && !this.won && !this.lost && !this.dialogActive) {
            // Ticks 0, 5, 10 and so on each take one from timeLeft, so 120 lasts about 600 ticks.
            if(this.tickCount % 5 == 0) {
               --this.timeLeft;
            }

            // Running out of time counts as the second miss. attempts = 2 makes handleStoryKey end
            // the section 5 miss dialogue with a loss.
            if(this.timeLeft <= 0) {
               this.timeLeft = 0;
               this.attempts = 2;
               this.resetDialog();
               this.loadStage(this.chapter, 5);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.dialogActive = true;
               return;
            }
         }
         break;
      case 3:
         // flashing lasts 16 ticks and a strike lasts 11. While attacking is true, handleAttackKey
         // ignores keys.
         if(this.flashing) {
            ++this.flashTimer;
            if(this.flashTimer > 15) {
               this.flashing = false;
               this.flashTimer = 0;
            }
         }

         if(this.attacking) {
            ++this.hitTimer;
            if(this.hitTimer > 10) {
               this.attacking = false;
               this.hitTimer = 0;
            }
         }

         // special attack: slide in, shake, hit every spot, slide out
         if(this.aoyiPhase1) {
            // The image is drawn at slideY - 235, so 12 steps of 20 px move it from y -235 to y 5
            // before the shake starts.
            if(this.slideY < 240) {
               this.slideY += 20;
            } else {
               this.aoyiPhase1 = false;
               this.aoyiPhase2 = true;
            }
         } else if(this.aoyiPhase2) {
            ++this.shakeTimer;
            if(this.shakeTimer < 20) {
               // shakeTimer values 1-19 give the offsets +2, -2, -2, +2, then repeat every 4
               // ticks. At 20 the shake ends.
               if(this.shakeTimer % 4 != 0 && this.shakeTimer % 4 != 1) {
                  this.shakeX = -2;
               } else {
                  this.shakeX = 2;
               }
            } else {
               this.shakeTimer = 0;
               this.aoyiPhase2 = false;
               this.aoyiPhase3 = true;
               // The hit lands on all nine spots at once. Type-2 targets take damageLarge here
               // unless a digit strike is still showing (attacking).
               this.hitTarget(0);
               this.hitTarget(1);
               this.hitTarget(2);
               this.hitTarget(3);
               this.hitTarget(4);
               this.hitTarget(5);
               this.hitTarget(6);
               this.hitTarget(7);
               this.hitTarget(8);
            }
         } else if(this.aoyiPhase3) {
            // Slides on to slideY 480, which puts the image at y 245, then resets the slide and
            // shake for the next use.
            if(this.slideY < 480) {
               this.slideY += 20;
            } else {
               this.aoyiPhase3 = false;
               this.slideY = 0;
               this.shakeX = 0;
            }
         }

         // Spawns, the battle clock and the win and loss checks all pause while an overlay, the
         // aoyi attack, the hint or a result is showing.
         if(!this.menuOpen && !this.wipeActive && !this.transitionActive && !this.dialogActive && !this.aoyiPhase1 && !this.aoyiPhase2 && !this.aoyiPhase3 && !this.showHint && !this.lost && !this.won) {
            this.updateBattleSpawns();
            return;
         }
         break;
      case 4:
         // updatePkBattle is skipped while aoyiPhase1-3 play, so the PK flow waits for that
         // animation to finish.
         if(!this.menuOpen && !this.wipeActive && !this.transitionActive && !this.dialogActive && !this.aoyiPhase1 && !this.aoyiPhase2 && !this.aoyiPhase3 && !this.showHint && !this.lost && !this.won) {
            this.updatePkBattle();
         }
         break;
      }

   }

   /**
    * Starts the opening wipe. drawTransition calls it right after each scene switch.
    */
   private void startWipe() {
      this.wipeStep = 0;
      this.wipeActive = true;
   }

   /**
    * Loads the chapter's numbers for a map, battle or PK. state must already be set, because it
    * decides which enemy table is used. Chapter 3 gives enemyHp 600 in state 3 and 700 in state 4,
    * with HP 500 of 500 and SP 0 of 400. In state 2 enemyHp is left as it was.
    */
   private void setupLevel(int level) {
      this.timeLeft = 120;
      if(this.state == 3) {
         this.enemyHp = this.battleHpTable[level - 1];
      } else if(this.state == 4) {
         this.enemyHp = this.bossHpTable[level - 1];
      }

      this.bossGauge = 0;
      this.hpNow = this.hpMaxTable[level - 1];
      this.hpMax = this.hpMaxTable[level - 1];
      this.spNow = 0;
      this.spMax = this.spMaxTable[level - 1];
   }

   /**
    * Frees the dialogue images, empties DialogueScript.lines and clears every dialogue, choice and
    * typing field. Because lines is emptied, callers must run loadStage before parseLine reads
    * DialogueScript.lines.
    */
   public final void resetDialog() {
      this.freeDialogImages();
      this.clearText();
      this.choiceIndex = 0;
      this.eventLocked = false;
      this.choiceOpen = false;
      this.scrollOffset = 0;
      this.scrollReset = false;
      this.boxHeight = 0;
      this.lineIndex = 0;
      this.textDone = false;
      // The static typing counters are reset here too, so the next line starts typing from its
      // first character.
      typedText.delete(0, typedText.length());
      typedPos = 0;
      charTick = 0;
      this.canAdvance = true;
      this.fastForward = false;
      this.pageNum = 1;
   }

   /**
    * Page 0 is the four-entry menu; any other page shows the help text. The menu entries are 0
    * resume, 1 help, 2 music on/off and 3 quit to the title.
    */
   private void handleMenuKey(int key) {
      switch(this.menuPage) {
      case 0:
         // '2' or code 1 and '4' or code 3 move up; '8' or code 2 and '6' or code 4 move down.
         // Both directions wrap between 0 and 3.
         if(key == 50 || key == 1 || key == 52 || key == 3) {
            if(this.menuIndex > 0) {
               --this.menuIndex;
            } else {
               this.menuIndex = 3;
            }

            return;
         }

         if(key == 56 || key == 2 || key == 54 || key == 4) {
            if(this.menuIndex < 3) {
               ++this.menuIndex;
            } else {
               this.menuIndex = 0;
            }

            return;
         }

         // The menu also accepts code 6 as confirm.
         if(key == 53 || key == 5 || key == 6) {
            switch(this.menuIndex) {
            case 0:
               // Resume frees the menu images; typing and timers continue because menuOpen is now
               // false.
               this.menuOpen = false;
               this.freeMenu();
               return;
            case 1:
               // Builds a fresh DialogBox holding the help text and switches to page 1, where the
               // same up and down keys turn its pages.
               this.host.dialogBox = new DialogBox();
               this.host.dialogBox.setText("\u6839\u64da\u904a\u6232\u7684\u9032\u884c, \u5c07\u767c\u751f\u4e0d\u540c\u7684\u4e8b\u4ef6, \u800c\u4e0d\u540c\u7684\u4e8b\u4ef6\u7684\u9078\u64c7\u5c07\u5c0e\u81f4\u7d50\u679c\u7684\u51fa\u4e4e\u610f\u6599, \u5b8c\u5168\u6309\u7167\u73a9\u5bb6\u7684\u9078\u64c7\u9032\u884c\u7684\u5287\u60c5\u8b8a\u5316. \u4e26\u5728\u904a\u6232\u4e2d\u6dfb\u52a0\u523a\u6fc0\u7684\u5c04\u64ca\u904a\u6232, \u65b0\u578b\u614b\u7684PK\u6a21\u5f0f. \u7372\u52dd\u4e4b\u5f8c\u7684CG\u5716, \u5c07\u8b93\u60a8\u617e\u7f77\u4e0d\u80fd.\n\u8ffd\u8e64\u6a21\u5f0f\uff1a\n\u5728\u6b64\u6a21\u5f0f\u4e0b\uff0c\u73a9\u5bb6\u9700\u8981\u5728\u4e00\u5b9a\u7684\u6642\u9593\u5167\u9078\u64c7\u4e00\u500b\u5834\u666f\u4f86\u8ffd\u8e64\u821e\u5b50\u6216\u5c0f\u6cc9\u3002\u6703\u6709\u5169\u6b21\u6a5f\u6703\u9078\u64c7\uff0c\u5982\u9078\u64c7\u6b63\u78ba\u5247\u9032\u5165\u4e0b\u4e00\u968e\u6bb5\u3002\u5169\u6b21\u90fd\u5931\u6557\u904a\u6232\u7d50\u675f\u3002\n\u6578\u4f4d1\u5c0d\u61c9\u5de6\u4e0a\uff0c\u6578\u5b572\u5c0d\u61c9\u4e0a\u4e2d\uff0c\u6578\u5b57\u4e09\u5c0d\u61c9\u53f3\u4e0a\uff0c\n\u6578\u4f4d4\u5c0d\u61c9\u5de6\u4e2d\uff0c\u6578\u4f4d5\u5c0d\u61c9\u4e2d\u5fc3\uff0c\u6578\u4f4d6\u5c0d\u61c9\u53f3\u4e2d\uff0c\n\u6578\u4f4d7\u5c0d\u61c9\u5de6\u4e0b\uff0c\u6578\u5b578\u5c0d\u61c9\u4e0b\u4e2d\uff0c\u6578\u5b579\u5c0d\u61c9\u53f3\u4e0b.\n\u5c04\u64ca\u6a21\u5f0f\uff1a\n\u6b64\u6a21\u5f0f\u6575\u4eba\u6703\u5f9e\u4e5d\u500b\u5730\u65b9\u51fa\u73fe\uff0c\u73a9\u5bb6\u9700\u8981\u6309\u4e0b\u76f8\u61c9\u7684\u6578\u4f4d\u9375\u4f86\u653b\u64ca\u53ca\u7372\u53d6\u9053\u5177\u3002\u7576\u53f3\u4e0b\u89d2\u7684\u5967\u7fa9\u88ab\u555f\u52d5\u6642\uff0c\u6309\u4e0b*\u865f\u9375\u5c31\u6703\u91cb\u653e\u5967\u7fa9\u3002\nPK\u6a21\u5f0f\uff1a\n\u6b64\u6a21\u5f0f\u6703\u5206\u70ba\u73a9\u5bb6\u56de\u5408\u548c\u6575\u4eba\u56de\u5408\u3002\u7576\u5728\u6575\u4eba\u56de\u5408\u4e0b\uff0c\u73a9\u5bb6\u5982\u679c\u5728\u4e00\u5b9a\u7684\u6642\u9593\u5167\u6309\u6b63\u78ba\u9806\u5e8f\u8f38\u5165\u87a2\u5e55\u4e0b\u65b9\u7684\u6578\u5b57\u5247\u6703\u8eb2\u958b\u6575\u4eba\u7684\u653b\u64ca\u548c\u5967\u7fa9\u3002\u5728\u73a9\u5bb6\u56de\u5408\u4e0b\uff0c\u5982\u679c\u8f38\u5165\u6210\u529f\uff0c\u5247\u6703\u7528\u653b\u64ca\u4e2d\u9b54\u738b\u3002\u9b54\u738b\u548c\u73a9\u5bb6\u90fd\u6703\u91cb\u653e\u5967\u7fa9\uff0c\u53ea\u8981\u5728SP\u503c\u70ba\u6eff\u6642\u5c31\u6703\u767c\u52d5\u3002SP\u6703\u5728\u6bcf\u500b\u56de\u5408\u958b\u59cb\u6642\u589e\u9577\u3002\n", this.host.font, 145, 180, 49, 52, 180 / (this.host.font.getHeight() + 2), 12, " ,.?!");
               this.menuPage = 1;
               return;
            case 2:
               // The menu stays open after the toggle. Turning music on restarts the dialog track
               // in state 1 and the game track in any other state.
               this.host.musicOn = !this.host.musicOn;
               if(this.host.musicOn) {
                  if(this.state == 1) {
                     this.host.music.load("/dialog.mid");
                  } else {
                     this.host.music.load("/game.mid");
                  }

                  this.host.music.play(true);
               } else {
                  this.host.music.stop();
               }
               break;
            case 3:
               // Quit goes to scene 20, which frees everything and hands control back to the
               // host's title state.
               this.transitionActive = true;
               this.nextScene = 20;
            }
         }
         break;
      default:
         // Pages run from 1 to pageCount; a key past either end does nothing.
         if(key == 50 || key == 1 || key == 52 || key == 3) {
            if(this.host.dialogBox.pageIndex > 1) {
               --this.host.dialogBox.pageIndex;
               this.host.dialogBox.showPage(this.host.dialogBox.pageIndex);
            }
            break;
         }

         if(key == 56 || key == 2 || key == 54 || key == 4) {
            if(this.host.dialogBox.pageIndex < this.host.dialogBox.pageCount) {
               ++this.host.dialogBox.pageIndex;
               this.host.dialogBox.showPage(this.host.dialogBox.pageIndex);
            }
            break;
         }

         // Code 7 returns to the menu page.
         if(key == 7) {
            this.menuPage = 0;
         }
      }

   }

   /**
    * Steps the ending story (state 7) through DialogueScript.endingLines. After the last line the
    * game returns to the title. A confirm before the line is fully typed toggles fast-forward, as
    * in the other dialogue handlers.
    */
   private void handleEndingKey(int key) {
      if((key == 53 || key == 5) && this.textDone) {
         if(typedPos == this.dialogText.length()) {
            // On the last ending line, confirm leaves for the title instead of advancing.
            if(this.lineIndex < DialogueScript.endingLines.length - 1) {
               ++this.lineIndex;
               typedText.delete(0, typedText.length());
               typedPos = 0;
               charTick = 0;
               this.canAdvance = true;
               this.fastForward = false;
               this.pageNum = 1;
               this.clearText();
               this.parseLine(DialogueScript.endingLines[this.lineIndex]);
            } else {
               typedText.delete(0, typedText.length());
               typedPos = 0;
               charTick = 0;
               this.canAdvance = true;
               this.fastForward = false;
               this.pageNum = 1;
               this.clearText();
               System.out.println("游戏结束 回到主选单");
               this.transitionActive = true;
               this.nextScene = 20;
            }
         } else if(this.canAdvance) {
            this.fastForward = true;
            this.canAdvance = false;
         } else {
            this.canAdvance = true;
            this.fastForward = false;
         }

      }
   }

   /**
    * Steps through a dialogue shown over the map or a battle. At the end the box closes. In state
    * 2 this is a loss only after two misses (attempts >= 2). In state 3 the only dialogue shown is
    * the defeat text, so it always ends in a loss, and so does the PK's in state 4.
    */
   private void handleStoryKey(int key) {
      if((key == 53 || key == 5) && this.textDone) {
         if(typedPos == this.dialogText.length()) {
            if(this.lineIndex < DialogueScript.lines.length - 1) {
               ++this.lineIndex;
               typedText.delete(0, typedText.length());
               typedPos = 0;
               charTick = 0;
               this.canAdvance = true;
               this.fastForward = false;
               this.pageNum = 1;
               this.clearText();
               this.parseLine(DialogueScript.lines[this.lineIndex]);
            } else {
               this.textDone = false;
               this.dialogActive = false;
               this.boxHeight = 0;
               typedText.delete(0, typedText.length());
               typedPos = 0;
               charTick = 0;
               this.canAdvance = true;
               this.fastForward = false;
               this.pageNum = 1;
               this.clearText();
               // With attempts at 1 the box just closes and the map clock runs on, which gives the
               // player a second pick.
               if(this.state == 2 && this.attempts >= 2) {
                  this.lost = true;
                  this.loadResultImage();
               } else if(this.state == 3 || this.state == 4) {
                  this.lost = true;
                  this.loadResultImage();
               }
            }
         } else if(this.canAdvance) {
            this.fastForward = true;
            this.canAdvance = false;
         } else {
            this.canAdvance = true;
            this.fastForward = false;
         }

      }
   }

   /**
    * Story dialogue in state 1. Up and down move the answer cursor while a choice is open. Once
    * the box is in, confirm does one of these: opens a choice, answers it, moves to the next line,
    * toggles fast-forward, or, at the end of the script, starts the scene change for the section.
    */
   private void handleTextKey(int key) {
      if(key != 53 && key != 5) {
         if(key != 50 && key != 1) {
            // Down ('8' or code 2) acts only while a choice is open, and it restarts the marquee
            // for the newly selected row.
            if((key == 56 || key == 2) && this.choiceOpen) {
               if(this.choiceIndex < 3) {
                  ++this.choiceIndex;
               } else {
                  this.choiceIndex = 0;
               }

               this.scrollOffset = 0;
               this.scrollReset = false;
            }
         } else if(this.choiceOpen) {
            if(this.choiceIndex > 0) {
               --this.choiceIndex;
            } else {
               this.choiceIndex = 3;
            }

            this.scrollOffset = 0;
            this.scrollReset = false;
            return;
         }
      } else if(this.textDone) {
         if(!this.choiceOpen) {
            if(typedPos == this.dialogText.length()) {
               // story points where a choice menu opens
               if(this.chapter == 1 && this.section == 2 && this.lineIndex == 9 && !this.eventLocked) {
                  // Opening the choice returns without moving on, so lineIndex stays on the prompt
                  // line. The answer branch below then writes its reply into the next line and
                  // moves to it.
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(0);
                  return;
               }

               if(this.chapter == 1 && this.section == 3 && this.lineIndex == 12 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(1);
                  return;
               }

               if(this.chapter == 2 && this.section == 2 && this.lineIndex == 7 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(2);
                  return;
               }

               if(this.chapter == 2 && this.section == 3 && this.lineIndex == 4 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(3);
                  return;
               }

               if(this.chapter == 3 && this.section == 2 && this.lineIndex == 4 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(4);
                  return;
               }

               if(this.chapter == 3 && this.section == 3 && this.lineIndex == 5 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(5);
                  return;
               }

               if(this.chapter == 4 && this.section == 2 && this.lineIndex == 5 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(6);
                  return;
               }

               if(this.chapter == 4 && this.section == 3 && this.lineIndex == 7 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(7);
                  return;
               }

               if(this.chapter == 5 && this.section == 2 && this.lineIndex == 1 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(8);
                  return;
               }

               if(this.chapter == 5 && this.section == 3 && this.lineIndex == 7 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(9);
                  return;
               }

               if(this.chapter == 6 && this.section == 2 && this.lineIndex == 8 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(10);
                  return;
               }

               if(this.chapter == 6 && this.section == 3 && this.lineIndex == 2 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(11);
                  return;
               }

               if(this.chapter == 7 && this.section == 2 && this.lineIndex == 6 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(12);
                  return;
               }

               if(this.chapter == 7 && this.section == 3 && this.lineIndex == 5 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(13);
                  return;
               }

               if(this.chapter == 8 && this.section == 2 && this.lineIndex == 2 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(14);
                  return;
               }

               if(this.chapter == 8 && this.section == 3 && this.lineIndex == 6 && !this.eventLocked) {
                  this.choiceOpen = true;
                  this.eventLocked = true;
                  DialogueScript.loadOptions(15);
                  return;
               }

               // No choice at this line: show the next line, after resetting the typing state.
               if(this.lineIndex < DialogueScript.lines.length - 1) {
                  ++this.lineIndex;
                  typedText.delete(0, typedText.length());
                  typedPos = 0;
                  charTick = 0;
                  this.canAdvance = true;
                  this.fastForward = false;
                  this.pageNum = 1;
                  this.clearText();
                  this.parseLine(DialogueScript.lines[this.lineIndex]);
                  return;
               }

               // The script is finished: clear the typing state and pick the next scene.
               typedText.delete(0, typedText.length());
               typedPos = 0;
               charTick = 0;
               this.canAdvance = true;
               this.fastForward = false;
               this.pageNum = 1;
               this.clearText();
               // A finished loss script, loaded by scene 7, returns to the title.
               if(this.lost) {
                  this.transitionActive = true;
                  this.nextScene = 20;
                  return;
               }

               // Sections run in order. Section 0 ends at the map (scene 1), 1 at the strike
               // battle (2), and 2 and 3 at the next section (3). Section 4 ends the chapter:
               // chapters 1 and 5 go straight to the next chapter (5), and the others show a CG
               // first (4).
               switch(this.chapter) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
                  switch(this.section) {
                  case 0:
                     this.transitionActive = true;
                     this.nextScene = 1;
                     return;
                  case 1:
                     this.transitionActive = true;
                     this.nextScene = 2;
                     return;
                  case 2:
                     this.transitionActive = true;
                     this.nextScene = 3;
                     return;
                  case 3:
                     this.transitionActive = true;
                     this.nextScene = 3;
                     return;
                  case 4:
                     if(this.chapter != 1 && this.chapter != 5) {
                        this.transitionActive = true;
                        this.nextScene = 4;
                        return;
                     }

                     this.transitionActive = true;
                     this.nextScene = 5;
                     return;
                  default:
                     return;
                  }
               default:
                  return;
               }
            }

            // For a partly typed line, the first confirm fills the current page. Because
            // canAdvance stays false afterwards, typing then halts; the next confirm sets
            // canAdvance again and typing resumes. This is how a long line is read page by page.
            if(this.canAdvance) {
               this.fastForward = true;
               this.canAdvance = false;
               return;
            }

            this.canAdvance = true;
            this.fastForward = false;
            return;
         }

         // the chosen answer changes affection and replaces the reply line
         if(this.chapter == 1 && this.section == 2) {
            // Each answer moves the score by one. In each of these sixteen choices, two answers
            // add 1 and two take 1 away. Chapters 1-4 change favorability[0] and chapters 5-8
            // change favorability[1], so each score ends between -8 and 8.
            if(this.choiceIndex == 0) {
               ++this.favorability[0];
               // Reply lines keep the "[speaker]/expression/text" form, so parseLine loads the
               // expression image named by the middle field, here f4.
               DialogueScript.lines[10] = "[\u85cf\u5f71]/f4/\u6211\u770b\u904e\u9019\u9ebc\u591a\u5973\u4eba\uff0c\u6c92\u4e00\u500b\u50cf\u59b3\u9019\u9ebc\u53ef\u611b\uff01";
            } else if(this.choiceIndex == 1) {
               --this.favorability[0];
               DialogueScript.lines[10] = "[\u85cf\u5f71]/f2/\u6211\u9ad8\u8208\u770b\u591a\u4e45\u662f\u6211\u5bb6\u7684\u4e8b...\u9589\u4e0a\u59b3\u7684\u72d7\u5634\uff01";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[0];
               DialogueScript.lines[10] = "[\u85cf\u5f71]/f4/\u59b3\u592a\u53ef\u611b\u4e86...\u6211\u7576\u7136\u5c31\u770b\u5446\u4e86\u554a\uff01";
            } else {
               --this.favorability[0];
               DialogueScript.lines[10] = "[\u85cf\u5f71]/f2/\u4f60\u4ee5\u70ba\u6211\u611b\u770b\u554a\uff01\u919c\u516b\u602a\u4e86\uff01";
            }

            // The replaced line is shown at once and the choice closes.
            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 1 && this.section == 3) {
            if(this.choiceIndex == 0) {
               --this.favorability[0];
               DialogueScript.lines[13] = "[\u85cf\u5f71]/f4/\u5594\uff0c\u539f\u4f86\u662f\u821e\u5b50\u554a\u3002";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[0];
               DialogueScript.lines[13] = "[\u85cf\u5f71]/f4/\u771f\u597d\u807d\u7684\u540d\u5b57\uff01";
            } else if(this.choiceIndex == 2) {
               --this.favorability[0];
               DialogueScript.lines[13] = "[\u85cf\u5f71]/f4/\u54c8\uff01\u821e\u5b50\uff0c\u59b3\u597d\u554a\uff01";
            } else {
               ++this.favorability[0];
               DialogueScript.lines[13] = "[\u85cf\u5f71]/f4/\u4eba\u5982\u5176\u540d\uff0c\u883b\u6709\u6d3b\u529b\u7684";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 2 && this.section == 2) {
            if(this.choiceIndex == 0) {
               ++this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u6c92\u6709\u8036\uff0c\u59b3\u662f\u6211\u552f\u4e00\u543b\u904e\u7684\u5973\u5b69\uff01";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u5c0d\u554a...\u4f46\u662f\u59b3\u5617\u8d77\u4f86\u6700\u68d2\uff01\u6211\u8d85\u559c\u6b61\uff01";
            } else if(this.choiceIndex == 2) {
               --this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u6211\u9019\u9ebc\u5e25...\u4e00\u5b9a\u6709\u554a\uff01";
            } else {
               --this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u7ba1\u9019\u9ebc\u591a\u505a\u4ec0\u9ebc\uff1f\u9084\u8aaa\u4e0d\u559c\u6b61\u6211\u554a\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 2 && this.section == 3) {
            if(this.choiceIndex == 0) {
               ++this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u7576\u7136...\u6211\u8d85\u559c\u6b61\u59b3\u554a\uff01";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u554f\u4ec0\u9ebc\u7b28\u8a71...\u6211\u4e0d\u559c\u6b61\u59b3\uff0c\u6703\u653e\u59b3\u9003\u8d70\u55ce\uff1f";
            } else if(this.choiceIndex == 2) {
               --this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u6211\u5c0d\u59b3\u633a\u6709\u611f\u89ba\u7684\uff0c\u61c9\u8a72\u662f\u559c\u6b61\u5427\uff01";
            } else {
               --this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u65e2\u7136\u59b3\u90fd\u5148\u559c\u6b61\u6211\u4e86\uff0c\u6211\u7576\u7136\u5c31\u559c\u6b61\u59b3\u56c9\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 3 && this.section == 2) {
            if(this.choiceIndex == 0) {
               ++this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u6709\u4e00\u500b\u5f88\u91cd\u8981\u7684\u4eba\u5fd8\u5728\u6211\u9019\u7684\u3002";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u4e0d\u662f\u5077\u7684\u4e5f\u4e0d\u662f\u6436\u7684\uff0c\u653e\u5fc3\u3002";
            } else if(this.choiceIndex == 2) {
               --this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u4e0d\u544a\u8a34\u59b3\uff0c\u54c8\u3002";
            } else {
               --this.favorability[0];
               DialogueScript.lines[5] = "[\u85cf\u5f71]/f4/\u6211\u64bf\u4f86\u7684\uff0c\u600e\u6a23\uff1f";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 3 && this.section == 3) {
            if(this.choiceIndex == 0) {
               --this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f4/\u56e0\u70ba\u5e2b\u7236\u89ba\u5f97\u4e0d\u95dc\u4ed6\u7684\u4e8b\uff0c\u4f60\u5011\u8981\u6253\u8981\u6bba\u53ea\u8981\u4e0d\u626f\u4e0a\u4ed6\u5c31\u6c92\u5dee\u3002";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f4/\u5e2b\u7236\u77e5\u9053\u82e6\u52f8\u6c92\u6709\u7528\uff0c\u59b3\u5fc5\u9808\u81ea\u5df1\u5b78\u6703\u653e\u4e0b\u3002";
            } else if(this.choiceIndex == 2) {
               --this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f4/\u4ed6\u61c9\u8a72\u6253\u5f9e\u5fc3\u88e1\u77e5\u9053\uff0c\u59b3\u4e00\u5b9a\u6703\u6557\u5728\u6211\u9019\u88e1\u3002";
            } else {
               ++this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f4/\u6211\u89ba\u5f97\u4ed6\u5e0c\u671b\u59b3\u900f\u904e\u5fa9\u4ec7\u53bb\u5b78\u5230\u4e8b\u60c5\uff0c\u6bd4\u5982\u611b\u8207\u4ec7\u6068\u90fd\u4e0d\u662f\u552f\u4e00\u7684...\u5c31\u50cf\u4f60\u56e0\u70ba\u5fa9\u4ec7\uff0c\u624d\u8a8d\u8b58\u6211\uff0c\u4e0d\u662f\u55ce\uff1f";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 4 && this.section == 2) {
            if(this.choiceIndex == 0) {
               ++this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f1/\u5979\u5c0d\u6211\u800c\u8a00\u975e\u5e38\u91cd\u8981...\u4f46\u4e0d\u662f\u6200\u4eba\uff0c\u800c\u662f\u5144\u59b9\u7684\u60c5\u61f7\u3002";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f1/\u6211\u77e5\u9053\u5979\u5f88\u559c\u6b61\u6211...\u4f46\u6211\u5011\u4e26\u4e0d\u662f\u6200\u4eba\u3002";
            } else if(this.choiceIndex == 2) {
               --this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f1/\u59b3\u89ba\u5f97\u5462\uff1f\u666e\u901a\u4eba\u6211\u6703\u9019\u9ebc\u64d4\u5fc3\u55ce\uff1f";
            } else {
               --this.favorability[0];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f1/\u6211\u4e5f\u60f3\u8ddf\u5979\u7576\u6200\u4eba\u554a\uff01\u53ea\u53ef\u60dc\u74b0\u5883\u4e0d\u5141\u8a31\u3002";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 4 && this.section == 3) {
            if(this.choiceIndex == 0) {
               --this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u53ea\u662f\u9806\u4fbf\u554a\uff0c\u6c92\u6709\u70ba\u4ec0\u9ebc\u3002";
            } else if(this.choiceIndex == 1) {
               --this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u56e0\u70ba\u6211\u5e6b\u59b3\uff0c\u59b3\u8981\u4ed8\u51fa\u4ee3\u50f9\u554a\uff01";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u6211\u53ea\u5e6b\u6211\u559c\u6b61\u7684\u4eba\uff0c\u59b3\u8aaa\u5462\uff1f";
            } else {
               ++this.favorability[0];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f4/\u82f1\u96c4\u96e3\u904e\u7f8e\u4eba\u95dc\uff0c\u6211\u5df2\u7d93\u88ab\u59b3\u8ff7\u60d1\u4e86\u554a\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         // From chapter 5 on, the answers count toward favorability[1].
         if(this.chapter == 5 && this.section == 2) {
            if(this.choiceIndex == 0) {
               ++this.favorability[1];
               DialogueScript.lines[2] = "[\u85cf\u5f71]/f1/\u6211\u7576\u7136\u662f\u70ba\u4e86\u6211\u5fc3\u611b\u7684\u5973\u4eba\uff01";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[1];
               DialogueScript.lines[2] = "[\u85cf\u5f71]/f1/\u6211\u8981\u5e36\u8d70\u5c0f\u6cc9\uff01";
            } else if(this.choiceIndex == 2) {
               --this.favorability[1];
               DialogueScript.lines[2] = "[\u85cf\u5f71]/f1/\u6211\u8981\u6233\u7834\u4f60\u7684\u5047\u9762\u5177\uff01";
            } else {
               --this.favorability[1];
               DialogueScript.lines[2] = "[\u85cf\u5f71]/f1/\u95dc\u4f60\u4ec0\u9ebc\u4e8b\uff1f\u53cd\u6b63\u4f60\u5df2\u7d93\u628a\u6211\u7576\u53db\u5f92\u4e86\uff0c\u4e0d\u662f\u55ce\uff1f";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 5 && this.section == 3) {
            if(this.choiceIndex == 0) {
               --this.favorability[1];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f1/\u4ec0\u9ebc\u4e8b\u554a\uff1f\u6211\u5fd8\u4e86\uff01";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[1];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f1/\u662f\u53bb\u5c71\u4e0a\u73a9\u7684\u90a3\u4e00\u6b21\u55ce\uff1f";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[1];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f1/\u90a3\u662f\u6211\u5011\u525b\u8a8d\u8b58\u7684\u90a3\u4e00\u5e74\uff0c\u5c0d\u5427\uff1f";
            } else {
               --this.favorability[1];
               DialogueScript.lines[8] = "[\u85cf\u5f71]/f1/\u4e8b\u60c5\u90a3\u9ebc\u591a...\u54ea\u4e00\u4ef6\u5462\uff1f";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 6 && this.section == 2) {
            if(this.choiceIndex == 0) {
               --this.favorability[1];
               DialogueScript.lines[9] = "[\u85cf\u5f71]/f4/\u4e0d\u77e5\u9053\u8036\uff01";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[1];
               DialogueScript.lines[9] = "[\u85cf\u5f71]/f4/\u548c\u6211\u6709\u95dc\u55ce\uff1f";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[1];
               DialogueScript.lines[9] = "[\u85cf\u5f71]/f4/\u96e2\u958b\u5e9c\u90b8\u904e\u81ea\u7531\u751f\u6d3b\uff1f";
            } else {
               --this.favorability[1];
               DialogueScript.lines[9] = "[\u85cf\u5f71]/f4/\u8aaa\u4f86\u807d\u807d\u770b\u554a\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 6 && this.section == 3) {
            if(this.choiceIndex == 0) {
               --this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f5/\u59b3\u5728\u8aaa\u4ec0\u9ebc\u554a\uff01";
            } else if(this.choiceIndex == 1) {
               --this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f5/\u662f\u8ab0\u544a\u8a34\u59b3\u7684\uff1f";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f5/\u59b3...\u59b3\u600e\u9ebc\u6703\u77e5\u9053\uff1f";
            } else {
               ++this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f5/\u59b3...\u8b49\u5be6\u904e\u4e86\u55ce\uff1f";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 7 && this.section == 2) {
            if(this.choiceIndex == 0) {
               ++this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f4/\u8aaa\u771f\u7684\uff0c\u6211\u6bd4\u8f03\u5728\u4e4e\u5c0f\u6cc9\u3002";
            } else if(this.choiceIndex == 1) {
               --this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f4/\u5169\u500b\u6211\u90fd\u559c\u6b61\u554a\uff01";
            } else if(this.choiceIndex == 2) {
               --this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f2/\u6211\u4e0d\u60f3\u56de\u7b54\u9019\u500b\u554f\u984c\u3002";
            } else {
               ++this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f4/\u7576\u7136\u662f\u5c0f\u6cc9\uff01\u5979\u70ba\u4e86\u6211\u7adf\u7136\u9858\u610f\u72a7\u7272\u81ea\u5df1\u7684\u6027\u547d\uff0c\u6211\u592a\u9a5a\u8a1d\u4e86\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 7 && this.section == 3) {
            if(this.choiceIndex == 0) {
               ++this.favorability[1];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f2/\u6211\u662f\u8aaa\u771f\u7684\uff01";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[1];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f2/\u59b3\u81ea\u5df1\u4e0d\u662f\u4e5f\u9019\u6a23\u61f7\u7591\u55ce\uff1f";
            } else if(this.choiceIndex == 2) {
               --this.favorability[1];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f2/\u62dc\u8a17\uff0c\u6211\u50cf\u6703\u9a19\u59b3\u55ce\uff1f";
            } else {
               --this.favorability[1];
               DialogueScript.lines[6] = "[\u85cf\u5f71]/f2/\u4e0d\u76f8\u4fe1\u5c31\u7b97\u4e86\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 8 && this.section == 2) {
            if(this.choiceIndex == 0) {
               --this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f2/\u53ea\u662f\u9806\u4fbf\u6551\u4f60\u800c\u5df2\uff0c\u4e0d\u8981\u592a\u9ad8\u8208\u3002";
            } else if(this.choiceIndex == 1) {
               ++this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f2/\u6211\u4e0d\u662f\u5fd8\u6069\u8ca0\u7fa9\u7684\u4eba\uff0c\u7576\u7136\u4e0d\u6703\u898b\u6b7b\u4e0d\u6551\u3002";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f2/\u7562\u7adf\uff0c\u4f60\u9084\u662f\u5c0f\u6cc9\u7684\u7236\u89aa\u5927\u4eba...\u6211\u662f\u70ba\u4e86\u5979\u624d\u51fa\u624b\u3002";
            } else {
               --this.favorability[1];
               DialogueScript.lines[3] = "[\u85cf\u5f71]/f2/\u54fc...\u6211\u53ea\u662f\u4e0d\u60f3\u628a\u5831\u4ec7\u4e4b\u4e8b\u5047\u624b\u4ed6\u4eba\u800c\u5df2\uff01";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }

         if(this.chapter == 8 && this.section == 3) {
            if(this.choiceIndex == 0) {
               --this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f3/\u6211\u4e0d\u77e5\u9053\u3002";
            } else if(this.choiceIndex == 1) {
               --this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f2/\u9019\u4e0d\u662f\u91cd\u9ede\u5427\uff1f";
            } else if(this.choiceIndex == 2) {
               ++this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f1/\u6211\u6703\u5b88\u8b77\u5c0f\u6cc9\uff0c\u4f46\u6211\u4e5f\u4e0d\u6703\u56de\u5e9c\u90b8\u4e86\u3002";
            } else {
               ++this.favorability[1];
               DialogueScript.lines[7] = "[\u85cf\u5f71]/f1/\u7576\u7136\u662f\u5c0f\u6cc9\u53bb\u54ea\uff0c\u6211\u5c31\u53bb\u54ea\u3002";
            }

            ++this.lineIndex;
            typedText.delete(0, typedText.length());
            typedPos = 0;
            charTick = 0;
            this.canAdvance = true;
            this.fastForward = false;
            this.pageNum = 1;
            this.clearText();
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.choiceOpen = false;
            return;
         }
      }

   }

   /**
    * Only confirm acts. After a CG in chapters 1-7 the next chapter starts (scene 10); after the
    * chapter 8 CG the side pick opens (scene 11).
    */
   private void handleCgKey(int key) {
      if(key == 53 || key == 5) {
         if(this.chapter < 8) {
            ++this.eventCounter;
            this.transitionActive = true;
            this.nextScene = 10;
         } else {
            ++this.eventCounter;
            this.transitionActive = true;
            this.nextScene = 11;
         }
      }

   }

   /**
    * Left and right toggle pickedSide between 0 and 1, which also indexes favorability. Confirm
    * loads the ending lines for that side, passing true only when its score has reached 8.
    * Counting from 0, that requires all eight picks in that side's chapters to be +1 answers.
    */
   private void handlePickKey(int key) {
      if(key != 53 && key != 5) {
         if(key != 50 && key != 1 && key != 52 && key != 3) {
            if(key == 56 || key == 2 || key == 54 || key == 4) {
               if(this.pickedSide < 1) {
                  ++this.pickedSide;
                  return;
               }

               this.pickedSide = 0;
            }

            return;
         }

         if(this.pickedSide > 0) {
            --this.pickedSide;
            return;
         }

         this.pickedSide = 1;
         return;
      }

      switch(this.pickedSide) {
      case 0:
         if(this.favorability[this.pickedSide] >= 8) {
            DialogueScript.loadEnding(this.pickedSide, true);
            break;
         }

         DialogueScript.loadEnding(this.pickedSide, false);
         break;
      case 1:
         if(this.favorability[this.pickedSide] >= 8) {
            DialogueScript.loadEnding(this.pickedSide, true);
            break;
         }

         DialogueScript.loadEnding(this.pickedSide, false);
         break;
      default:
         break;
      }

      // Either side leads to scene 12, which moves to state 7 and starts on the ending lines.
      this.transitionActive = true;
      this.nextScene = 12;
   }

   /**
    * Loads only the two dialogue frames, without the background, mc images or script that
    * loadStage would load. Scene 12 uses it for the ending.
    */
   private void loadDialogImages() {
      this.dialogImages = new Image[2];

      for(int i = 0; i < this.dialogImages.length; ++i) {
         this.dialogImages[i] = GameCanvas.loadImage(new StringBuffer("/game/Dialogue").append(i).append(".png").toString());
      }

   }

   /**
    * Empties the parse results and portraits. The typing counters are reset separately by the
    * callers.
    */
   private void clearText() {
      this.textTokens.removeAllElements();
      this.expression = "";
      this.speakerName = "";
      this.dialogText = "";
      this.rolePortrait = null;
      this.expressionPortrait = null;
      System.gc();
   }

   // Splits a script line of the form "[speaker]/expression/text"
   public final void parseLine(String line) {
      // Appends to textTokens, so callers must run clearText first. Every caller in this class
      // does so, either directly or through resetDialog.
      for(int i = 0; i < line.length(); ++i) {
         String ch = new StringBuffer().append(line.charAt(i)).toString();
         this.textTokens.addElement(ch);
      }

      // Speaker part. The loop runs only if the first token is "[", collecting tokens until "]",
      // and then removes everything up to and including the "]". A line that does not start with
      // "[" keeps an empty speaker. For example, "[AB]/f4/hi" gives speaker AB and leaves
      // "/f4/hi".
      for(int i = 0; i < this.textTokens.size() && ("[".equals((String)this.textTokens.elementAt(i)) || i != 0); ++i) {
         if(!"]".equals((String)this.textTokens.elementAt(i)) && i != 0) {
            this.speakerName = new StringBuffer(this.speakerName).append(this.textTokens.elementAt(i)).toString();
         } else if("]".equals((String)this.textTokens.elementAt(i))) {
            for(int r = i; r > -1; --r) {
               this.textTokens.removeElementAt(r);
            }
            break;
         }
      }

      // Expression part, using the same pattern with "/" at both ends: "/f4/hi" gives expression
      // f4 and leaves "hi". A line without a leading "/" keeps an empty expression.
      for(int i = 0; i < this.textTokens.size() && ("/".equals((String)this.textTokens.elementAt(i)) || i != 0); ++i) {
         if(!"/".equals((String)this.textTokens.elementAt(i)) && i != 0) {
            this.expression = new StringBuffer(this.expression).append(this.textTokens.elementAt(i)).toString();
         } else if("/".equals((String)this.textTokens.elementAt(i)) && i != 0) {
            for(int r = i; r > -1; --r) {
               this.textTokens.removeElementAt(r);
            }
            break;
         }
      }

      // Whatever remains is the text to type.
      for(int i = 0; i < this.textTokens.size(); ++i) {
         this.dialogText = new StringBuffer(this.dialogText).append(this.textTokens.elementAt(i)).toString();
      }

      // Five known speakers each have a portrait folder, holding a base image 1.png and an
      // expression image named after expression, plus a fixed offset for that image. Any other
      // speaker shows no portrait.
      if(this.speakerName.equals("藏影")) {
         // The != "" test compares references. clearText stores the empty literal, and the loop
         // above replaces it with a new string only when it appended a character, so the test is
         // true exactly when an expression was given.
         if(this.expression != "") {
            this.rolePortrait = GameCanvas.loadImage("/ROLE/1.png");
            this.expressionPortrait = GameCanvas.loadImage(new StringBuffer("/ROLE/").append(this.expression).append(".png").toString());
            this.portraitOffsetX = 57;
            this.portraitOffsetY = 23;
         }
      } else if(this.speakerName.equals("康藏主公")) {
         if(this.expression != "") {
            this.rolePortrait = GameCanvas.loadImage("/KZ/1.png");
            this.expressionPortrait = GameCanvas.loadImage(new StringBuffer("/KZ/").append(this.expression).append(".png").toString());
            this.portraitOffsetX = 81;
            this.portraitOffsetY = 15;
         }
      } else if(this.speakerName.equals("舞子")) {
         if(this.expression != "") {
            this.rolePortrait = GameCanvas.loadImage("/WZ/1.png");
            this.expressionPortrait = GameCanvas.loadImage(new StringBuffer("/WZ/").append(this.expression).append(".png").toString());
            this.portraitOffsetX = 54;
            this.portraitOffsetY = 50;
         }
      } else if(this.speakerName.equals("小泉")) {
         if(this.expression != "") {
            this.rolePortrait = GameCanvas.loadImage("/XQ/1.png");
            this.expressionPortrait = GameCanvas.loadImage(new StringBuffer("/XQ/").append(this.expression).append(".png").toString());
            this.portraitOffsetX = 39;
            this.portraitOffsetY = 44;
         }
      } else if(this.speakerName.equals("\u6751\u4e0a\u5915") && this.expression != "") {
         this.rolePortrait = GameCanvas.loadImage("/CSX/1.png");
         this.expressionPortrait = GameCanvas.loadImage(new StringBuffer("/CSX/").append(this.expression).append(".png").toString());
         this.portraitOffsetX = 116;
         this.portraitOffsetY = 22;
      }

   }

   /**
    * Also sets the shared DialogueScript.lines to null, so nothing may read lines again until the
    * next loadStage.
    */
   private void freeDialogImages() {
      this.backgroundImage = null;
      this.dialogImages = null;
      this.mcImages = null;
      DialogueScript.lines = null;
      System.gc();
   }

   /**
    * Prepares a dialogue scene: the background (state 1 only), the mc images, the dialogue frames
    * and, through DialogueScript.loadScene, the script. Callers read DialogueScript.lines right
    * after this call, so it must come after resetDialog and before parseLine.
    */
   public final void loadStage(int chapter, int section) {
      // The order of tests matters. section != 7 and state == 1 are checked before the table read,
      // so the calls with sections 5 and 6 (made from states 2-4) and with section 7 never index
      // past the five columns of stageLayouts.
      if(section != 7 && this.state == 1 && this.stageLayouts[chapter - 1][section] != 0) {
         this.backgroundImage = GameCanvas.loadImage(new StringBuffer("/game/background").append(this.stageLayouts[chapter - 1][section]).append(".png").toString());
      }

      // The mc images are kept across scenes and loaded here only when missing.
      if(this.mcImages == null) {
         this.mcImages = new Image[2];

         for(int i = 0; i < this.mcImages.length; ++i) {
            this.mcImages[i] = GameCanvas.loadImage(new StringBuffer("/game/mc").append(i).append(".png").toString());
         }
      }

      this.dialogImages = new Image[2];

      for(int i = 0; i < this.dialogImages.length; ++i) {
         this.dialogImages[i] = GameCanvas.loadImage(new StringBuffer("/game/Dialogue").append(i).append(".png").toString());
      }

      DialogueScript.loadScene(chapter, section);
   }

   private void freeCg() {
      this.cgImage = null;
      System.gc();
   }

   /**
    * Chapters 2-4 and 6-8 map to cg0-cg5. Chapters 1 and 5 load none, which matches handleTextKey,
    * since it sends their final section past the CG. drawCg draws nothing while cgImage is null.
    */
   private void loadCg() {
      switch(this.chapter) {
      case 2:
         this.cgImage = GameCanvas.loadImage("/cg/cg0.png");
         return;
      case 3:
         this.cgImage = GameCanvas.loadImage("/cg/cg1.png");
         return;
      case 4:
         this.cgImage = GameCanvas.loadImage("/cg/cg2.png");
         return;
      case 5:
      default:
         break;
      case 6:
         this.cgImage = GameCanvas.loadImage("/cg/cg3.png");
         return;
      case 7:
         this.cgImage = GameCanvas.loadImage("/cg/cg4.png");
         return;
      case 8:
         this.cgImage = GameCanvas.loadImage("/cg/cg5.png");
      }

   }

   /**
    * Drops every image, animation and the script before the return to the title.
    */
   private void freeAll() {
      this.freeCg();
      this.clearText();
      this.freeHud();
      this.freeResultImages();
      this.freeMenu();
      this.freeAnims();
      this.freeChoiceImages();
      this.freeDialogImages();
      this.freeBattle();
      this.freeBossImages();
      this.freeMap();
   }

   private void freeChoiceImages() {
      this.choiceImages = null;
      System.gc();
   }

   /**
    * Indexes 0 and 1 match pickedSide: they hold the base portraits from the WZ and XQ folders.
    */
   private void loadChoiceImages() {
      this.choiceImages = new Image[2];
      this.choiceImages[0] = GameCanvas.loadImage("/WZ/1.png");
      this.choiceImages[1] = GameCanvas.loadImage("/XQ/1.png");
   }

   /**
    * The picked side (pickedSide) gets a red panel (0xFF0000) and its portrait 20 px higher; the
    * other side is black with its portrait 20 px lower. Anchor 17 is HCENTER|TOP. Rectangles
    * running past 240 are cut off by the screen.
    */
   private void drawChoiceSplit(Graphics g) {
      if(this.pickedSide == 0) {
         g.setColor(16711680);
         g.fillRect(0, 0, 120, 320);
         g.setColor(0);
         g.fillRect(120, 0, 240, 320);
         g.setClip(0, 0, 120, 275);
         g.drawImage(this.choiceImages[0], 60, 0, 17);
         g.setClip(0, 0, 240, 320);
         g.setClip(120, 20, 240, 295);
         g.drawImage(this.choiceImages[1], 180, 20, 17);
         g.setClip(0, 0, 240, 320);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 120, 320);
         g.setColor(16711680);
         g.fillRect(120, 0, 240, 320);
         g.setClip(0, 20, 120, 295);
         g.drawImage(this.choiceImages[0], 60, 20, 17);
         g.setClip(0, 0, 240, 320);
         g.setClip(120, 0, 240, 275);
         g.drawImage(this.choiceImages[1], 180, 0, 17);
         g.setClip(0, 0, 240, 320);
      }

   }

   private void freeHud() {
      this.hudImages = null;
      this.numberImages = null;
      System.gc();
   }

   /**
    * Loads the seven HUD parts, the two digit strips and both mc images; the mc images are
    * reloaded on every call.
    */
   private void loadHud() {
      this.hudImages = new Image[7];

      for(int i = 0; i < this.hudImages.length; ++i) {
         this.hudImages[i] = GameCanvas.loadImage(new StringBuffer("/game/ui").append(i).append(".png").toString());
      }

      this.numberImages = new Image[2];

      for(int i = 0; i < this.numberImages.length; ++i) {
         this.numberImages[i] = GameCanvas.loadImage(new StringBuffer("/game/num").append(i).append(".png").toString());
      }

      this.mcImages = new Image[2];

      for(int i = 0; i < this.mcImages.length; ++i) {
         this.mcImages[i] = GameCanvas.loadImage(new StringBuffer("/game/mc").append(i).append(".png").toString());
      }

   }

   private void drawHud(Graphics g) {
      // The HUD sits with its bottom edge at y 300, and every part below is placed relative to its
      // top.
      g.drawImage(this.hudImages[0], 0, 300 - this.hudImages[0].getHeight(), 0);
      // The full-SP icon shows only while SP equals its maximum.
      if(this.spNow == this.spMax) {
         g.drawImage(this.hudImages[3], 170, 300 - this.hudImages[0].getHeight() + 13, 0);
      }

      // Each bar is at most 82 px wide and is drawn as one 1-px column image per pixel, so HP 250
      // of 500 gives 41 columns. hpMax and spMax must be set by setupLevel before the first draw.
      for(int i = 0; i < 82 * this.hpNow / this.hpMax; ++i) {
         g.drawImage(this.hudImages[1], 85 + i, 300 - this.hudImages[0].getHeight() + 45, 0);
      }

      for(int i = 0; i < 82 * this.spNow / this.spMax; ++i) {
         g.drawImage(this.hudImages[2], 85 + i, 300 - this.hudImages[0].getHeight() + 63, 0);
      }

      g.drawImage(this.hudImages[4], 85, 300 - this.hudImages[0].getHeight() + 15, 0);
      // Numbers are drawn with exactly as many digits as they have, so no leading zeros appear.
      drawDigits(g, this.hudImages[5], this.timeLeft, 120, 300 - this.hudImages[0].getHeight() + 15, countDigits(this.timeLeft));
      drawDigits(g, this.numberImages[0], this.hpNow, 99, 300 - this.hudImages[0].getHeight() + 33, countDigits(this.hpNow));
      drawDigits(g, this.numberImages[0], this.spNow, 99, 300 - this.hudImages[0].getHeight() + 52, countDigits(this.spNow));
      drawDigits(g, this.numberImages[0], this.hpMax, 135, 300 - this.hudImages[0].getHeight() + 33, countDigits(this.hpMax));
      drawDigits(g, this.numberImages[0], this.spMax, 135, 300 - this.hudImages[0].getHeight() + 52, countDigits(this.spMax));
   }

   private void freeMap() {
      this.mapImages = null;
      this.siteImages = null;
   }

   private void loadMap() {
      this.mapImages = new Image[4];

      for(int i = 0; i < this.mapImages.length; ++i) {
         this.mapImages[i] = GameCanvas.loadImage(new StringBuffer("/game/map").append(i).append(".png").toString());
      }

      this.siteImages = new Image[4];

      for(int i = 0; i < this.siteImages.length; ++i) {
         this.siteImages[i] = GameCanvas.loadImage(new StringBuffer("/game/site").append(i).append(".png").toString());
      }

   }

   /**
    * Two coloured stripes frame the map, which starts at y 10. Four slots sit 43 px apart starting
    * at x 47. The highlighted slot and the marker follow mapCursor: cursor 3 puts the marker at
    * (143, 16).
    */
   private void drawMap(Graphics g) {
      g.setColor(13838352);
      g.fillRect(0, 2, 240, 4);
      g.fillRect(0, 206, 240, 4);
      g.setColor(261968);
      g.fillRect(0, 6, 240, 4);
      g.fillRect(0, 202, 240, 4);
      g.drawImage(this.mapImages[0], 0, 10, 0);

      for(int i = 0; i < 4; ++i) {
         g.drawImage(this.mapImages[3], 47 + i * 43, 103, 0);
      }

      g.drawImage(this.mapImages[2], 47 + this.mapCursor * 43, 103, 0);
      g.drawImage(this.mapImages[1], this.mapPositions[2 * this.mapCursor], 10 + this.mapPositions[2 * this.mapCursor + 1], 0);

      for(int i = 0; i < 4; ++i) {
         g.drawImage(this.siteImages[i], 55 + i * 43, 115, 0);
      }

      g.drawImage(this.mcImages[1], 240 - this.mcImages[1].getWidth(), 320 - this.mcImages[1].getHeight(), 0);
   }

   /**
    * Left ('4' or code 3) and right ('6' or code 4) move the cursor, wrapping between 0 and 3.
    * Confirm on stageTargets[chapter - 1] wins the stage (chapter 1 wants site 2). Any other site
    * counts as a miss and plays the section 5 dialogue.
    */
   private void handleMapKey(int key) {
      if(key == 7) {
         this.menuOpen = true;
         this.loadMenu();
         this.menuPage = 0;
         this.menuIndex = 0;
      } else if(key == 53 || key == 5) {
         if(this.stageTargets[this.chapter - 1] == this.mapCursor) {
            this.won = true;
            this.loadResultImage();
         } else {
            // After the first miss its dialogue only closes; the second miss ends the stage lost
            // once its dialogue has been read.
            ++this.attempts;
            this.resetDialog();
            this.loadStage(this.chapter, 5);
            this.parseLine(DialogueScript.lines[this.lineIndex]);
            this.dialogActive = true;
         }

      } else if(key != 52 && key != 3) {
         if(key == 54 || key == 4) {
            if(this.mapCursor < 3) {
               ++this.mapCursor;
            } else {
               this.mapCursor = 0;
            }

         }
      } else {
         if(this.mapCursor > 0) {
            --this.mapCursor;
         } else {
            this.mapCursor = 3;
         }

      }
   }

   /**
    * Drops the strike-battle animation players. loadBossAnims builds new boss and enemy players
    * for the PK.
    */
   private void freeAnims() {
      this.bossAnim = null;
      this.bossAniData = null;
      this.bossFrames = null;
      this.nanrenAnims = null;
      this.nanrenAniData = null;
      this.nanrenFrames = null;
      this.enemyAnims = null;
      this.enemyAniData = null;
      this.enemyFrames = null;
      this.smokeAnims = null;
      this.smokeAniData = null;
      this.smokeFrames = null;
      System.gc();
   }

   /**
    * Builds nine smoke players and nine nanren players, one per spot, each set sharing one frame
    * set. The boss file depends on the chapter; chapters 1 and 2 share one. The data and frame
    * fields are cleared once handed to the players, and the loader is closed.
    */
   private void loadBattleAnims() {
      this.aniLoader = new AniLoader('b', 30);
      this.nanrenAnims = new AniPlayer[9];
      this.nanrenAniData = new AniData();
      this.nanrenAniData.load(this.aniLoader.read("nanren.ani"));
      this.nanrenFrames = new Image[this.nanrenAniData.imageCount];

      int i;
      for(i = 0; i < this.nanrenAniData.imageCount; ++i) {
         this.nanrenFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.nanrenAniData.imageNames[i]).toString());
      }

      for(i = 0; i < this.nanrenAnims.length; ++i) {
         this.nanrenAnims[i] = new AniPlayer(this.nanrenAniData, this.nanrenFrames, 50);
      }

      this.nanrenAniData = null;
      this.nanrenFrames = null;
      this.smokeAnims = new AniPlayer[9];
      this.smokeAniData = new AniData();
      this.smokeAniData.load(this.aniLoader.read("yanwu.ani"));
      this.smokeFrames = new Image[this.smokeAniData.imageCount];

      for(i = 0; i < this.smokeAniData.imageCount; ++i) {
         this.smokeFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.smokeAniData.imageNames[i]).toString());
      }

      for(i = 0; i < this.smokeAnims.length; ++i) {
         this.smokeAnims[i] = new AniPlayer(this.smokeAniData, this.smokeFrames, 60);
      }

      this.smokeAniData = null;
      this.smokeFrames = null;
      switch(this.chapter) {
      case 1:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("wuzi.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 2:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("wuzi.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 3:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("shuiboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 4:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("tuboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 5:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("fengboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 6:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("leiboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 7:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("cunshangboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         break;
      case 8:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("renboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
      }

      this.bossAniData = null;
      this.bossFrames = null;
      this.enemyAniData = null;
      this.enemyFrames = null;
      this.aniLoader.close();
      this.aniLoader = null;
      System.gc();
   }

   private void freeBattle() {
      this.battleBackground = null;
      this.treasureImages = null;
      this.swordImages = null;
      this.targets = null;
      System.gc();
   }

   /**
    * Sets up the strike battle: the aoyi image, the chapter's background from stageLayouts column
    * 1, ten treasure images, five sword images, and nine empty targets, one per grid spot.
    */
   private void loadBattle() {
      this.aoyiImage = GameCanvas.loadImage("/game/aoyi.png");
      this.battleBackground = GameCanvas.loadImage(new StringBuffer("/game/gameback").append(this.stageLayouts[this.chapter - 1][1]).append(".png").toString());
      this.treasureImages = new Image[10];

      int i;
      for(i = 0; i < this.treasureImages.length; ++i) {
         this.treasureImages[i] = GameCanvas.loadImage(new StringBuffer("/game/treasure").append(i).append(".png").toString());
      }

      this.swordImages = new Image[5];

      for(i = 0; i < this.swordImages.length; ++i) {
         this.swordImages[i] = GameCanvas.loadImage(new StringBuffer("/game/sword").append(i).append(".png").toString());
      }

      this.targets = new Actor[9];

      for(i = 0; i < this.targets.length; ++i) {
         // The second argument is the target type. 0 leaves the spot empty until
         // updateBattleSpawns fills it.
         this.targets[i] = new Actor(this, 0, 0, this.spawnPositions[i * 2], this.spawnPositions[i * 2 + 1], 0, 0, i, 0);
      }

   }

   /**
    * Draws the stripes and the background from y 8, then only the non-empty targets, followed by
    * the strike, shield badge, HUD flash, aoyi image, hint and mc image.
    */
   private void drawBattle(Graphics g) {
      g.setColor(13838352);
      g.fillRect(0, 0, 240, 4);
      g.fillRect(0, 204, 240, 4);
      g.setColor(261968);
      g.fillRect(0, 4, 240, 4);
      g.fillRect(0, 200, 240, 4);
      g.drawImage(this.battleBackground, 0, 8, 0);

      for(int i = 0; i < this.targets.length; ++i) {
         if(this.targets[i].type != 0) {
            this.targets[i].draw(g);
         }
      }

      if(this.attacking) {
         // Anchor 3 centres the sword image on the struck spot.
         g.drawImage(this.swordImages[this.swordType], this.swordX, this.swordY, 3);
      }

      // shieldCount 2 and 1 show different treasure images next to the HUD; 0 shows none.
      if(this.shieldCount == 2) {
         g.drawImage(this.treasureImages[7], 17, 300 - this.hudImages[0].getHeight() + 47, 0);
      } else if(this.shieldCount == 1) {
         g.drawImage(this.treasureImages[6], 17, 300 - this.hudImages[0].getHeight() + 47, 0);
      }

      if(this.flashing) {
         g.drawImage(this.swordImages[0], 52, 300 - this.hudImages[0].getHeight() + 42, 3);
      }

      // All three aoyi phases draw the same image at slideY - 235; only its movement differs
      // between them.
      if(this.aoyiPhase1) {
         g.drawImage(this.aoyiImage, 18 + this.shakeX, this.slideY - 235, 0);
      }

      if(this.aoyiPhase2) {
         g.drawImage(this.aoyiImage, 18 + this.shakeX, this.slideY - 235, 0);
      }

      if(this.aoyiPhase3) {
         g.drawImage(this.aoyiImage, 18 + this.shakeX, this.slideY - 235, 0);
      }

      if(this.showHint) {
         g.drawImage(this.hudImages[6], 120, 120, 3);
      }

      g.drawImage(this.mcImages[1], 240 - this.mcImages[1].getWidth(), 320 - this.mcImages[1].getHeight(), 0);
   }

   // Applies a hit on one of the nine spots: enemies are destroyed, items are collected
   private void hitTarget(int index) {
      // Types 1 and 2 keep their type, switch to mode 2 with smoke, and lower nanrenCount or
      // bossCount. Type 2 also costs the enemy damageSmall during a normal strike and damageLarge
      // otherwise (the '*' attack). Types 10-19 are pick-ups and are cleared at once. A hit on an
      // empty spot changes nothing.
      if(this.targets[index].type == 1) {
         this.targets[index].mode = 2;
         this.smokeAnims[index].playing = true;
         this.smokeAnims[index].setAction(0, 0);
         --this.nanrenCount;
      } else if(this.targets[index].type == 2) {
         this.targets[index].mode = 2;
         this.smokeAnims[index].playing = true;
         this.smokeAnims[index].setAction(0, 0);
         --this.bossCount;
         if(this.attacking) {
            this.enemyHp -= this.damageSmall[this.chapter - 1];
         } else {
            this.enemyHp -= this.damageLarge[this.chapter - 1];
         }

         if(this.enemyHp <= 0) {
            this.enemyHp = 0;
         }
      } else if(this.targets[index].type == Actor.T_HP_THIRD) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         // Uses integer thirds: hpMax 500 heals 166 here and 332 for the two-thirds item (500 / 3
         // * 2). The clamp at the end caps hpNow at hpMax.
         this.hpNow += this.hpMax / 3;
      } else if(this.targets[index].type == Actor.T_HP_TWO_THIRDS) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.hpNow += this.hpMax / 3 * 2;
      } else if(this.targets[index].type == Actor.T_HP_FULL) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.hpNow = this.hpMax;
      } else if(this.targets[index].type == Actor.T_SP_THIRD) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.spNow += this.spMax / 3;
      } else if(this.targets[index].type == Actor.T_SP_TWO_THIRDS) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.spNow += this.spMax / 3 * 2;
      } else if(this.targets[index].type == Actor.T_SP_FULL) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.spNow = this.spMax;
      } else if(this.targets[index].type == Actor.T_SHIELD1) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         if(this.shieldCount == 0) {
            // Type 16 raises shieldCount only from 0, while type 17 always sets it to 2. Types 18
            // and 19 work the same way on swordType.
            this.shieldCount = 1;
         }
      } else if(this.targets[index].type == Actor.T_SHIELD2) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.shieldCount = 2;
      } else if(this.targets[index].type == Actor.T_SWORD1) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         if(this.swordType == 0) {
            this.swordType = 1;
         }
      } else if(this.targets[index].type == Actor.T_SWORD2) {
         this.targets[index].mode = 0;
         this.targets[index].type = 0;
         this.swordType = 2;
      }

      // Caps both bars after any pick-up.
      if(this.hpNow > this.hpMax) {
         this.hpNow = this.hpMax;
      }

      if(this.spNow > this.spMax) {
         this.spNow = this.spMax;
      }

   }

   /**
    * Keys are ignored during a strike. '*' starts the aoyi attack only with full SP, and
    * empties SP. '1'-'9' strike the matching spot, and the sword is drawn at that spot's centre.
    * Confirm code 5 is not a strike here.
    */
   private void handleAttackKey(int key) {
      if(!this.attacking) {
         if(key == 7) {
            this.menuOpen = true;
            this.loadMenu();
            this.menuPage = 0;
            this.menuIndex = 0;
         } else if(key == 42) {
            if(this.spNow >= this.spMax) {
               this.spNow = 0;
               this.aoyiPhase1 = true;
            }
         } else if(key == 49) {
            // attacking is set before hitTarget runs, so a type-2 target struck this way takes
            // damageSmall.
            this.attacking = true;
            this.swordX = this.spawnPositions[0];
            this.swordY = this.spawnPositions[1];
            this.hitTarget(0);
         } else if(key == 50) {
            this.attacking = true;
            this.swordX = this.spawnPositions[2];
            this.swordY = this.spawnPositions[3];
            this.hitTarget(1);
         } else if(key == 51) {
            this.attacking = true;
            this.swordX = this.spawnPositions[4];
            this.swordY = this.spawnPositions[5];
            this.hitTarget(2);
         } else if(key == 52) {
            this.attacking = true;
            this.swordX = this.spawnPositions[6];
            this.swordY = this.spawnPositions[7];
            this.hitTarget(3);
         } else if(key == 53) {
            this.attacking = true;
            this.swordX = this.spawnPositions[8];
            this.swordY = this.spawnPositions[9];
            this.hitTarget(4);
         } else if(key == 54) {
            this.attacking = true;
            this.swordX = this.spawnPositions[10];
            this.swordY = this.spawnPositions[11];
            this.hitTarget(5);
         } else if(key == 55) {
            this.attacking = true;
            this.swordX = this.spawnPositions[12];
            this.swordY = this.spawnPositions[13];
            this.hitTarget(6);
         } else if(key == 56) {
            this.attacking = true;
            this.swordX = this.spawnPositions[14];
            this.swordY = this.spawnPositions[15];
            this.hitTarget(7);
         } else if(key == 57) {
            this.attacking = true;
            this.swordX = this.spawnPositions[16];
            this.swordY = this.spawnPositions[17];
            this.hitTarget(8);
         }

      }
   }

   private void updateBattleSpawns() {
      // With tickCount wrapping after 500, ticks 30, 60 and so on up to 480 each remove one unit.
      // That is 16 per cycle of 501 ticks, with a 51-tick gap across the wrap, and tick 0 never
      // counts.
      if(this.tickCount % 30 == 0 && this.tickCount > 0) {
         if(this.timeLeft > 0) {
            --this.timeLeft;
         } else {
            this.timeLeft = 0;
         }
      }

      // After 201 ticks, type-2 spawns are allowed for the rest of the battle; only
      // resetBattleState clears bossUnlocked.
      if(!this.bossUnlocked) {
         ++this.unlockTimer;
         if(this.unlockTimer > 200) {
            this.bossUnlocked = true;
            this.unlockTimer = 0;
         }
      }

      int i;
      ++this.spawnTimer;
      // A spawn pass runs every 51 ticks.
      if(this.spawnTimer > 50) {
         this.spawnTimer = 0;
         // At most one type-2 target exists at a time. Each empty spot is tried in order with a
         // 20% chance, and the loop stops at the first spawn, so low-numbered spots are tried
         // first.
         if(this.bossUnlocked && this.bossCount < 1) {
            for(i = 0; i < this.targets.length; ++i) {
               if(this.targets[i].type == 0 && this.randomInt(100) < 20) {
                  this.targets[i] = new Actor(this, 2, 0, this.spawnPositions[i * 2], this.spawnPositions[i * 2 + 1], 0, 0, i, 0);
                  ++this.bossCount;
                  if(this.bossCount >= 1) {
                     break;
                  }
               }
            }
         }

         // Type-1 targets fill up to five spots the same way, with a 20% chance per empty spot in
         // order.
         if(this.nanrenCount < 5) {
            for(i = 0; i < this.targets.length; ++i) {
               if(this.targets[i].type == 0 && this.randomInt(100) < 20) {
                  this.targets[i] = new Actor(this, 1, 0, this.spawnPositions[i * 2], this.spawnPositions[i * 2 + 1], 0, 0, i, 0);
                  ++this.nanrenCount;
                  if(this.nanrenCount >= 5) {
                     break;
                  }
               }
            }
         }
      }

      // Each non-empty target runs its own update every tick.
      for(i = 0; i < this.targets.length; ++i) {
         if(this.targets[i].type != 0) {
            this.targets[i].update();
         }
      }

      // Running out of time or HP plays the defeat dialogue (section 6). Setting dialogActive
      // stops these updates until the dialogue has been read, and closing it marks the loss.
      if(this.timeLeft == 0 || this.hpNow <= 0) {
         this.resetDialog();
         this.loadStage(this.chapter, 6);
         this.parseLine(DialogueScript.lines[this.lineIndex]);
         this.dialogActive = true;
      }

      // Enemy life at 0 wins the battle; drawWin then leads into the PK through scene 8.
      if(this.enemyHp <= 0) {
         this.won = true;
         this.loadResultImage();
      }

   }

   /**
    * Drops the PK images and players.
    */
   private void freeBossImages() {
      this.clueImages = null;
      this.swordIcon = null;
      this.nameImage = null;
      this.pkImages = null;
      this.huomiaoAnims = null;
      this.bossAnim = null;
      this.enemyAnims = null;
   }

   /**
    * Builds eight huomiao players, one per key slot. The boss uses bossAnim with the chapter's
    * file, and three enemyAnims play the aoyi attack at the left, centre and right. The name
    * and flee images are chosen per chapter through bossNameIndex and fleeIndex.
    */
   private void loadBossAnims() {
      this.clueImages = new Image[4];
      this.clueImages[0] = GameCanvas.loadImage("/game/clew0.png");
      this.clueImages[1] = GameCanvas.loadImage("/game/clew1.png");
      this.clueImages[2] = GameCanvas.loadImage("/game/clew2.png");
      // The fourth clue is the chapter's flee image, shown on 8-key enemy turns. The other three
      // are shown on 4-key player turns, 4-key enemy turns and 8-key player turns.
      this.clueImages[3] = GameCanvas.loadImage(new StringBuffer("/game/flee").append(this.fleeIndex[this.chapter - 1]).append(".png").toString());
      this.swordIcon = GameCanvas.loadImage("/game/sword0.png");
      this.nameImage = GameCanvas.loadImage(new StringBuffer("/game/name").append(this.bossNameIndex[this.chapter - 1]).append(".png").toString());
      this.pkImages = new Image[15];

      int i;
      for(i = 0; i < this.pkImages.length; ++i) {
         this.pkImages[i] = GameCanvas.loadImage(new StringBuffer("/game/pk").append(i).append(".png").toString());
      }

      this.aniLoader = new AniLoader('b', 30);
      this.huomiaoAnims = new AniPlayer[8];
      this.huomiaoAniData = new AniData();
      this.huomiaoAniData.load(this.aniLoader.read("huomiao.ani"));
      this.huomiaoFrames = new Image[this.huomiaoAniData.imageCount];

      for(i = 0; i < this.huomiaoAniData.imageCount; ++i) {
         this.huomiaoFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.huomiaoAniData.imageNames[i]).toString());
      }

      for(i = 0; i < this.huomiaoAnims.length; ++i) {
         this.huomiaoAnims[i] = new AniPlayer(this.huomiaoAniData, this.huomiaoFrames, 80);
      }

      this.huomiaoAniData = null;
      this.huomiaoFrames = null;
      switch(this.chapter) {
      case 1:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("wuzi.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAnims = new AniPlayer[3];
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("tu.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 2:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("wuzi.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("lei.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 3:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("shuiboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("shui.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 4:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("tuboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("tu.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 5:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("fengboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("huo.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 6:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("leiboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("feng.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 7:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("cunshangboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("huo.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
         break;
      case 8:
         this.bossAniData = new AniData();
         this.bossAniData.load(this.aniLoader.read("renboos.ani"));
         this.bossFrames = new Image[this.bossAniData.imageCount];

         for(i = 0; i < this.bossAniData.imageCount; ++i) {
            this.bossFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.bossAniData.imageNames[i]).toString());
         }

         this.bossAnim = new AniPlayer(this.bossAniData, this.bossFrames, 1);
         this.enemyAniData = new AniData();
         this.enemyAniData.load(this.aniLoader.read("shui.ani"));
         this.enemyFrames = new Image[this.enemyAniData.imageCount];

         for(i = 0; i < this.enemyAniData.imageCount; ++i) {
            this.enemyFrames[i] = GameCanvas.loadImage(new StringBuffer("/act/").append(this.enemyAniData.imageNames[i]).toString());
         }

         this.enemyAnims = new AniPlayer[3];

         for(i = 0; i < this.enemyAnims.length; ++i) {
            this.enemyAnims[i] = new AniPlayer(this.enemyAniData, this.enemyFrames, 20);
         }
      }

      this.bossAniData = null;
      this.bossFrames = null;
      this.enemyAniData = null;
      this.enemyFrames = null;
      this.aniLoader.close();
      this.aniLoader = null;
      System.gc();
   }

   /**
    * The top bars show enemyHp over bossHpTable and bossGauge over gaugeMaxTable, up to 82 px
    * each; e.g. 300 of 400 draws 61 columns.
    */
   private void drawPkBattle(Graphics g) {
      g.setColor(13838352);
      g.fillRect(0, 0, 240, 4);
      g.fillRect(0, 183, 240, 4);
      g.setColor(261968);
      g.fillRect(0, 4, 240, 4);
      g.fillRect(0, 179, 240, 4);
      g.drawImage(this.pkImages[0], 0, 8, 0);
      g.drawImage(this.pkImages[1], 120, 10, 17);
      g.drawImage(this.pkImages[2], 0, 10, 0);
      g.drawImage(this.nameImage, 0, 10, 0);
      g.drawImage(this.pkImages[9], 150, 12, 0);

      int i;
      for(i = 0; i < 82 * this.enemyHp / this.bossHpTable[this.chapter - 1]; ++i) {
         g.drawImage(this.hudImages[1], 151 + i, 23, 0);
      }

      drawDigits(g, this.numberImages[0], this.enemyHp, 165, 12, countDigits(this.enemyHp));
      drawDigits(g, this.numberImages[0], this.bossHpTable[this.chapter - 1], 200, 12, countDigits(this.bossHpTable[this.chapter - 1]));
      g.drawImage(this.pkImages[10], 150, 30, 0);

      for(i = 0; i < 82 * this.bossGauge / this.gaugeMaxTable[this.chapter - 1]; ++i) {
         g.drawImage(this.hudImages[2], 151 + i, 41, 0);
      }

      drawDigits(g, this.numberImages[0], this.bossGauge, 165, 30, countDigits(this.bossGauge));
      drawDigits(g, this.numberImages[0], this.gaugeMaxTable[this.chapter - 1], 200, 30, countDigits(this.gaugeMaxTable[this.chapter - 1]));
      // pkImages 3 and 4 swap at the centre while the dodge effect plays.
      if(!this.specialDodged) {
         g.drawImage(this.pkImages[3], 120, 100, 17);
      } else {
         g.drawImage(this.pkImages[4], 120, 100, 17);
      }

      g.drawImage(this.pkImages[6], 0, 187, 0);
      // The key cursor sits above the next slot to match, moving 22 px per slot.
      if(this.keyPhase) {
         g.drawImage(this.pkImages[7], 15 + this.rollIndex * 22, 172, 0);
      }

      if(this.bossFlag) {
         g.drawImage(this.pkImages[8], 240 - this.pkImages[8].getWidth(), 147, 0);
      }

      // The turn banner and the clue image follow battlePhase and maxRound.
      if(this.battlePhase == 1) {
         g.drawImage(this.pkImages[11], 10, 45, 0);
         if(this.maxRound == 8) {
            g.drawImage(this.clueImages[2], 200, 194, 0);
         } else {
            g.drawImage(this.clueImages[0], 200, 194, 0);
         }
      } else if(this.battlePhase == 2) {
         g.drawImage(this.pkImages[12], 10, 45, 0);
         if(this.maxRound == 8) {
            g.drawImage(this.clueImages[3], 200, 194, 0);
         } else {
            g.drawImage(this.clueImages[1], 200, 194, 0);
         }
      }

      // All eight digits are drawn, 22 px apart, even in a 4-key turn.
      for(i = 0; i < this.numberKeys.length; ++i) {
         drawDigits(g, this.numberImages[1], this.numberKeys[i], 16 + i * 22, 197, 1);
      }

      // Slots below strikeIndex are no longer drawn, so a finished 4-key count-in leaves slots 4-7
      // showing.
      for(i = this.strikeIndex; i < 8; ++i) {
         this.huomiaoAnims[i].draw(g, 22 + i * 22, 202);
      }

      this.bossAnim.draw(g, 120, 110);
      if(this.specialDodged) {
         // Dodge effect. The clip window starts at y 150 and rises 5 px per fallStep, uncovering
         // the three rows of images from the bottom row up; at fallStep 30 it starts at y 0.
         g.setClip(0, 150 - this.fallStep * 5, 240, 156);
         g.drawImage(this.pkImages[5], 60, 88, 0);
         g.drawImage(this.pkImages[5], 73, 97, 0);
         g.drawImage(this.pkImages[5], 82, 104, 0);
         g.drawImage(this.pkImages[5], 112, 110, 0);
         g.drawImage(this.pkImages[5], 124, 110, 0);
         g.drawImage(this.pkImages[5], 148, 103, 0);
         g.drawImage(this.pkImages[5], 155, 98, 0);
         g.drawImage(this.pkImages[5], 165, 88, 0);
         g.drawImage(this.pkImages[5], 60, 38, 0);
         g.drawImage(this.pkImages[5], 73, 47, 0);
         g.drawImage(this.pkImages[5], 82, 54, 0);
         g.drawImage(this.pkImages[5], 112, 60, 0);
         g.drawImage(this.pkImages[5], 124, 60, 0);
         g.drawImage(this.pkImages[5], 148, 53, 0);
         g.drawImage(this.pkImages[5], 155, 48, 0);
         g.drawImage(this.pkImages[5], 165, 38, 0);
         g.drawImage(this.pkImages[5], 60, -12, 0);
         g.drawImage(this.pkImages[5], 73, -3, 0);
         g.drawImage(this.pkImages[5], 82, 4, 0);
         g.drawImage(this.pkImages[5], 112, 10, 0);
         g.drawImage(this.pkImages[5], 124, 10, 0);
         g.drawImage(this.pkImages[5], 148, 3, 0);
         g.drawImage(this.pkImages[5], 155, -2, 0);
         g.drawImage(this.pkImages[5], 165, -12, 0);
         g.setClip(0, 0, 240, 320);
      }

      if(this.showHint) {
         g.drawImage(this.hudImages[6], 120, 120, 3);
      }

      if(this.sequenceDone) {
         g.drawImage(this.pkImages[13], 120, 120, 3);
      }

      if(this.sequenceFailed) {
         g.drawImage(this.pkImages[14], 120, 120, 3);
      }

      if(this.flashing) {
         g.drawImage(this.swordIcon, 52, 300 - this.hudImages[0].getHeight() + 42, 3);
      }

      if(this.attacking) {
         g.drawImage(this.swordIcon, 120, 120, 3);
      }

      // In the PK the aoyi phases are advanced here, one animation frame per draw. Phase 2 starts
      // when player 0 reaches frame 5 and phase 3 when player 1 does. Each phase ends on its
      // player's last frame, so the three blasts at the left, centre and right overlap.
      if(this.aoyiPhase1) {
         this.enemyAnims[0].draw(g, 40, 137);
         this.enemyAnims[0].update();
         if(this.enemyAnims[0].frameIndex == 5) {
            this.aoyiPhase2 = true;
         }

         if(this.enemyAnims[0].frameIndex == this.enemyAnims[0].data.frames[this.enemyAnims[0].action].length - 1) {
            this.aoyiPhase1 = false;
         }
      }

      if(this.aoyiPhase2) {
         this.enemyAnims[1].draw(g, 120, 137);
         this.enemyAnims[1].update();
         if(this.enemyAnims[1].frameIndex == 5) {
            this.aoyiPhase3 = true;
         }

         if(this.enemyAnims[1].frameIndex == this.enemyAnims[1].data.frames[this.enemyAnims[1].action].length - 1) {
            this.aoyiPhase2 = false;
         }
      }

      if(this.aoyiPhase3) {
         this.enemyAnims[2].draw(g, 200, 137);
         this.enemyAnims[2].update();
         if(this.enemyAnims[2].frameIndex == this.enemyAnims[2].data.frames[this.enemyAnims[2].action].length - 1) {
            this.aoyiPhase3 = false;
         }
      }

      g.drawImage(this.mcImages[1], 240 - this.mcImages[1].getWidth(), 320 - this.mcImages[1].getHeight(), 0);
   }

   // PK mode: phase 1 is the player's turn, phase 2 the boss's turn
   private void updatePkBattle() {
      // Every turn follows the same pattern. A count-in raises strikeIndex every 6 ticks up to
      // maxRound. Then keyPhase accepts keys while timeLeft drops every second tick, so 120 lasts
      // about 240 ticks. A fully correct sequence sets sequenceDone; a wrong key or a time-out sets
      // sequenceFailed. Either result shows for 21 ticks before it takes effect.
      for(int i = this.strikeIndex; i < 8; ++i) {
         this.huomiaoAnims[i].update();
      }

      this.bossAnim.update();
      switch(this.battlePhase) {
      case 1:
         // Once the player's strike has shown for 21 ticks and any aoyi has ended, the enemy turn
         // starts.
         if(this.attacking) {
            ++this.hitTimer;
            if(this.hitTimer > 20 && !this.aoyiPhase1 && !this.aoyiPhase2 && !this.aoyiPhase3) {
               this.attacking = false;
               this.hitTimer = 0;
               this.battlePhase = 2;
               this.resetBattleRound();
            }
         } else if(this.sequenceDone) {
            ++this.resultDelay;
            if(this.resultDelay > 20) {
               this.resultDelay = 0;
               this.sequenceDone = false;
               // An 8-key turn, played with full SP, deals damageLarge and plays the aoyi; a 4-key
               // turn deals damageSmall. In chapter 1 that is 100 or 20 of the enemy's 400.
               if(this.maxRound == 8) {
                  this.attacking = true;
                  this.aoyiPhase1 = true;
                  this.enemyHp -= this.damageLarge[this.chapter - 1];
                  this.spNow = 0;
               } else {
                  this.attacking = true;
                  this.enemyHp -= this.damageSmall[this.chapter - 1];
               }
            }
         } else if(this.sequenceFailed) {
            // A failed player turn deals no damage and passes the turn to the enemy.
            ++this.resultDelay;
            if(this.resultDelay > 20) {
               this.resultDelay = 0;
               this.sequenceFailed = false;
               this.battlePhase = 2;
               this.resetBattleRound();
            }
         } else if(!this.keyPhase) {
            // Count-in: strikeIndex reaches maxRound after maxRound steps of 6 ticks, and one more
            // step opens the key phase. For 4 keys that is 30 ticks.
            ++this.beatTimer;
            if(this.beatTimer > 5) {
               this.beatTimer = 0;
               if(this.strikeIndex < this.maxRound) {
                  ++this.strikeIndex;
               } else {
                  this.strikeIndex = this.maxRound;
                  this.keyPhase = true;
               }
            }
         } else {
            // Two ticks per unit: the 120 set by resetBattleRound gives the player about 240 ticks
            // to type the sequence.
            if(this.tickCount % 2 == 0) {
               if(this.timeLeft > 0) {
                  --this.timeLeft;
               } else {
                  this.timeLeft = 0;
               }
            }

            if(this.timeLeft == 0) {
               this.sequenceFailed = true;
               this.keyPhase = false;
            }
         }
         break;
      case 2:
         // After a dodged 8-key attack the effect runs for 31 ticks, then the player's turn
         // starts.
         if(this.specialDodged) {
            ++this.fallStep;
            if(this.fallStep > 30) {
               this.specialDodged = false;
               this.battlePhase = 1;
               this.resetBattleRound();
            }
         } else if(this.pendingEnd) {
            if(!this.aoyiPhase1 && !this.aoyiPhase2 && !this.aoyiPhase3) {
               this.pendingEnd = false;
               this.battlePhase = 1;
               this.resetBattleRound();
            }
         } else if(this.flashing) {
            // A failed dodge plays bossAnim action 1 and applies the damage on its last frame. An
            // 8-key turn costs hitCostLarge, plays the attack animation and empties the gauge; a
            // 4-key turn costs hitCostSmall.
            if(this.bossAnim.frameIndex == this.bossAnim.data.frames[this.bossAnim.action].length - 1) {
               if(this.maxRound == 8) {
                  this.flashing = false;
                  this.pendingEnd = true;
                  this.aoyiPhase1 = true;
                  this.hpNow -= this.hitCostLarge[this.chapter - 1];
                  this.bossAnim.playing = true;
                  this.bossAnim.setAction(0, 0);
                  this.bossGauge = 0;
               } else {
                  this.flashing = false;
                  this.hpNow -= this.hitCostSmall[this.chapter - 1];
                  this.bossAnim.playing = true;
                  this.bossAnim.setAction(0, 0);
                  this.battlePhase = 1;
                  this.resetBattleRound();
               }
            }
         } else if(this.sequenceDone) {
            ++this.resultDelay;
            if(this.resultDelay > 20) {
               this.resultDelay = 0;
               this.sequenceDone = false;
               if(this.maxRound == 8) {
                  this.specialDodged = true;
               } else {
                  this.battlePhase = 1;
                  this.resetBattleRound();
               }
            }
         } else if(this.sequenceFailed) {
            ++this.resultDelay;
            if(this.resultDelay > 20) {
               this.resultDelay = 0;
               this.sequenceFailed = false;
               this.flashing = true;
               this.bossAnim.playing = true;
               this.bossAnim.setAction(1, 0);
            }
         } else if(!this.keyPhase) {
            ++this.beatTimer;
            if(this.beatTimer > 5) {
               this.beatTimer = 0;
               if(this.strikeIndex < this.maxRound) {
                  ++this.strikeIndex;
               } else {
                  this.strikeIndex = this.maxRound;
                  this.keyPhase = true;
               }
            }
         } else {
            if(this.tickCount % 2 == 0) {
               if(this.timeLeft > 0) {
                  --this.timeLeft;
               } else {
                  this.timeLeft = 0;
               }
            }

            if(this.timeLeft == 0) {
               this.sequenceFailed = true;
               this.keyPhase = false;
            }
         }
      }

      // HP at 0 plays the defeat dialogue, as in the strike battle.
      if(this.hpNow <= 0) {
         this.resetDialog();
         this.loadStage(this.chapter, 6);
         this.parseLine(DialogueScript.lines[this.lineIndex]);
         this.dialogActive = true;
      }

      if(this.enemyHp <= 0) {
         this.won = true;
         this.loadResultImage();
      }

   }

   /**
    * Each of the eight slots gets a digit from 1 to 9; repeats are allowed.
    */
   private void randomizeNumberKeys() {
      for(int i = 0; i < this.numberKeys.length; ++i) {
         this.numberKeys[i] = this.randomInt(9) + 1;
      }

   }

   /**
    * Digits '1'-'9' count only during keyPhase and are checked against numberKeys[rollIndex]. The
    * last of maxRound correct keys sets sequenceDone; any wrong digit sets sequenceFailed.
    */
   private void handleNumberKey(int key) {
      // Code 7 opens the menu and still passes through the switch below, where it matches no
      // digit.
      if(key == 7) {
         this.menuOpen = true;
         this.loadMenu();
         this.menuPage = 0;
         this.menuIndex = 0;
      }

      switch(this.battlePhase) {
      case 0:
      default:
         break;
      case 1:
         if(this.keyPhase) {
            if(key == 49) {
               if(this.matchesKey(1)) {
                  // Not the last key yet: move on to the next slot.
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                     break;
                  } else {
                     this.keyPhase = false;
                     this.sequenceDone = true;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
               break;
            } else if(key == 50) {
               if(this.matchesKey(2)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 51) {
               if(this.matchesKey(3)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.keyPhase = false;
                     this.sequenceDone = true;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 52) {
               if(this.matchesKey(4)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 53) {
               if(this.matchesKey(5)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 54) {
               if(this.matchesKey(6)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 55) {
               if(this.matchesKey(7)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 56) {
               if(this.matchesKey(8)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 57) {
               if(this.matchesKey(9)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            }
         }
         break;
      case 2:
         // The enemy turn checks keys the same way, and a full match counts as a dodge.
         if(this.keyPhase) {
            if(key == 49) {
               if(this.matchesKey(1)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                     break;
                  } else {
                     this.rollIndex = 0;
                     this.keyPhase = false;
                     this.sequenceDone = true;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
               break;
            } else if(key == 50) {
               if(this.matchesKey(2)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 51) {
               if(this.matchesKey(3)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.keyPhase = false;
                     this.sequenceDone = true;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 52) {
               if(this.matchesKey(4)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 53) {
               if(this.matchesKey(5)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 54) {
               if(this.matchesKey(6)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 55) {
               if(this.matchesKey(7)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 56) {
               if(this.matchesKey(8)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            } else if(key == 57) {
               if(this.matchesKey(9)) {
                  if(this.rollIndex < this.maxRound - 1) {
                     ++this.rollIndex;
                  } else {
                     this.rollIndex = this.maxRound;
                     this.sequenceDone = true;
                     this.keyPhase = false;
                  }
               } else {
                  this.sequenceFailed = true;
                  this.keyPhase = false;
               }
            }
         }
      }

   }

   /**
    * Compares a digit with the slot that rollIndex points at.
    */
   private boolean matchesKey(int number) {
      return number == this.numberKeys[this.rollIndex];
   }

   private void freeMenu() {
      this.menuImages = null;
      System.gc();
   }

   /**
    * Loads the menu frame, the music-on mark and the selection highlight.
    */
   private void loadMenu() {
      this.menuImages = new Image[3];
      this.menuImages[0] = GameCanvas.loadImage("/title/gamemenu0.png");
      this.menuImages[1] = GameCanvas.loadImage("/title/gamemenu1.png");
      this.menuImages[2] = GameCanvas.loadImage("/title/gamemenu2.png");
   }

   /**
    * Page 0 is drawn only while menuImages is loaded. The help page draws its panel and box even
    * without them.
    */
   private void drawMenu(Graphics g) {
      switch(this.menuPage) {
      case 0:
         if(this.menuImages != null) {
            g.drawImage(this.menuImages[0], 120, 40, 17);
            if(this.host.musicOn) {
               g.drawImage(this.menuImages[1], 136, 149, 0);
            }

            // The highlight moves 34 px per entry, starting at y 80.
            g.drawImage(this.menuImages[2], 53, 80 + this.menuIndex * 34, 0);
            return;
         }
         break;
      case 1:
         if(this.menuImages != null) {
            g.drawImage(this.menuImages[0], 120, 40, 17);
         }

         g.setColor(15977076);
         g.fillRect(46, 80, 145, 130);
         g.setColor(255, 0, 0);
         this.host.dialogBox.draw(g);
      }

   }

   private void freeResultImages() {
      this.winImage = null;
      this.loseImage = null;
      System.gc();
   }

   /**
    * Stops the current track, plays the win or lose track once, then loads the banner:
    * succeed/failure for the map, win/lose for the two battles.
    */
   private void loadResultImage() {
      if(this.won) {
         if(this.host.musicOn) {
            this.host.music.stop();
         }

         if(this.host.musicOn) {
            this.host.music.load("/win.mid");
            this.host.music.play(false);
         }

         if(this.state == 2) {
            this.winImage = GameCanvas.loadImage("/game/succeed.png");
         } else {
            this.winImage = GameCanvas.loadImage("/game/win.png");
         }
      } else if(this.lost) {
         if(this.host.musicOn) {
            this.host.music.stop();
         }

         if(this.host.musicOn) {
            this.host.music.load("/lose.mid");
            this.host.music.play(false);
         }

         if(this.state == 2) {
            this.loseImage = GameCanvas.loadImage("/game/failure.png");
         } else {
            this.loseImage = GameCanvas.loadImage("/game/lose.png");
         }
      }

   }

   /**
    * Slides the banner up 5 px per frame until it reaches 210, which takes 42 frames, then holds
    * it for 31 frames. After that it starts the next scene: 6 after the map, 8 after the strike
    * battle (into the PK) and 9 after the PK.
    */
   private void drawWin(Graphics g) {
      if(this.resultSlide < 210) {
         this.resultSlide += 5;
      } else {
         ++this.resultTimer;
         if(this.resultTimer > 30) {
            this.resultTimer = 0;
            this.transitionActive = true;
            if(this.state == 2) {
               this.nextScene = 6;
            } else if(this.state == 3) {
               this.nextScene = 8;
            } else if(this.state == 4) {
               this.nextScene = 9;
            }
         }
      }

      if(this.winImage != null) {
         g.drawImage(this.winImage, 120, 320 - this.resultSlide, 3);
      }

   }

   /**
    * Uses the same timing as drawWin; every loss leads to scene 7, the loss script.
    */
   private void drawLose(Graphics g) {
      if(this.resultSlide < 210) {
         this.resultSlide += 5;
      } else {
         ++this.resultTimer;
         if(this.resultTimer > 30) {
            this.resultTimer = 0;
            this.transitionActive = true;
            this.nextScene = 7;
         }
      }

      if(this.loseImage != null) {
         g.drawImage(this.loseImage, 120, 320 - this.resultSlide, 3);
      }

   }

   /**
    * Ending text for state 7. There is no background, the box rises only to the frame height, and
    * the text sits 20 px lower than in drawDialog.
    */
   private void drawStory(Graphics g) {
      if(!this.wipeActive) {
         // Once the box reaches the frame height, textDone lets the text and portraits draw.
         if(this.boxHeight < this.dialogImages[1].getHeight()) {
            this.boxHeight += 5;
         } else {
            this.boxHeight = this.dialogImages[1].getHeight();
            this.textDone = true;
         }
      }

      if(this.textDone && !this.transitionActive && !this.wipeActive) {
         this.drawSpeakerName(g);
         this.drawPortraits(g);
      }

      if(!this.transitionActive && !this.wipeActive) {
         g.drawImage(this.dialogImages[1], 0, 320 - this.boxHeight, 0);
      }

      if(this.textDone && !this.transitionActive && !this.wipeActive) {
         g.setColor(255, 255, 255);
         g.setClip(0, 265, 240, 50);
         if(this.dialogText != "") {
            this.drawTypewriterText(g, this.dialogText, 10, 265, this.charsPerLine, this.host.font.getHeight() + 3);
         }

         g.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Draws the answer list from DialogueScript.optionLines across the top of the screen.
    */
   private void drawChoices(Graphics g) {
      if(DialogueScript.optionLines != null) {
         g.setColor(13756415);
         // The panel is tall enough for four rows plus 10 px.
         g.fillRect(0, 0, 240, 4 * this.host.font.getHeight() + 10);
         g.setColor(0, 0, 0);
         g.setClip(10, 5, 220, 200);

         for(int i = 0; i < DialogueScript.optionLines.length; ++i) {
            if(this.choiceIndex == i) {
               // the selected option scrolls horizontally
               g.drawString(DialogueScript.optionLines[i], 20 - this.scrollOffset, 5 + i * this.host.font.getHeight(), 0);
               // The selected row scrolls left 2 px per frame until its whole width has passed,
               // then jumps to offset -200 (x 220) and scrolls in again.
               if(!this.scrollReset) {
                  if(this.scrollOffset < this.host.font.stringWidth(DialogueScript.optionLines[i])) {
                     this.scrollOffset += 2;
                  } else {
                     this.scrollReset = true;
                  }
               } else {
                  this.scrollOffset = -200;
                  this.scrollReset = false;
               }
            } else {
               g.drawString(DialogueScript.optionLines[i], 20, 5 + i * this.host.font.getHeight(), 0);
            }
         }

         g.setClip(0, 0, 240, 320);
         g.setColor(16711704);
         // The highlight frame marks the selected row, one font height per row.
         g.drawRect(10, 5 + this.choiceIndex * this.host.font.getHeight(), 220, this.host.font.getHeight());
      }

   }

   private void drawCg(Graphics g) {
      if(this.cgImage != null) {
         g.drawImage(this.cgImage, 0, 0, 0);
      }

   }

   /**
    * Story box for states 1-4. It draws the background at y 20 and the box rising to the frame
    * height plus 20. Then come the portraits, the name, two lines of typed text from y 245, any
    * open choice list and the mc images.
    */
   private void drawDialog(Graphics g) {
      if(this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, 0, 20, 0);
      }

      if(!this.wipeActive) {
         if(this.boxHeight < this.dialogImages[1].getHeight() + 20) {
            this.boxHeight += 5;
         } else {
            this.boxHeight = this.dialogImages[1].getHeight() + 20;
            this.textDone = true;
         }
      }

      if(this.textDone && !this.transitionActive && !this.wipeActive) {
         this.drawPortraits(g);
         this.drawSpeakerName(g);
      }

      if(!this.transitionActive && !this.wipeActive) {
         g.drawImage(this.dialogImages[1], 0, 320 - this.boxHeight, 0);
      }

      if(this.textDone && !this.transitionActive && !this.wipeActive) {
         g.setColor(255, 255, 255);
         // The 50-px clip shows two text lines; drawTypewriterText scrolls older lines up out of
         // it.
         g.setClip(0, 245, 240, 50);
         if(this.dialogText != "") {
            this.drawTypewriterText(g, this.dialogText, 10, 245, this.charsPerLine, this.host.font.getHeight() + 3);
         }

         g.setClip(0, 0, 240, 320);
      }

      if(this.choiceOpen) {
         this.drawChoices(g);
      }

      if(this.mcImages != null) {
         // mcImages[0] appears only in story dialogue and not after a loss; mcImages[1] is always
         // drawn.
         if(!this.lost && this.state == 1) {
            g.drawImage(this.mcImages[0], 0, 320 - this.mcImages[0].getHeight(), 0);
         }

         g.drawImage(this.mcImages[1], 240 - this.mcImages[1].getWidth(), 320 - this.mcImages[1].getHeight(), 0);
      }

   }

   /**
    * The name plate sits on top of the box, and the name is centred at x 40, 24 px above the box
    * top. Both follow boxHeight while the box slides.
    */
   private void drawSpeakerName(Graphics g) {
      g.setColor(255, 255, 255);
      // Uses the same reference test as parseLine, so it is true only when a speaker was parsed.
      if(this.speakerName != "") {
         g.drawImage(this.dialogImages[0], 0, 320 - this.dialogImages[0].getHeight() - this.boxHeight, 0);
         g.drawString(this.speakerName, 40, 320 - this.boxHeight - 24, 17);
      }

   }

   /**
    * The base portrait is right-aligned at the top. The expression image is placed relative to the
    * base portrait's left edge, which relies on parseLine always setting both together.
    */
   private void drawPortraits(Graphics g) {
      if(this.rolePortrait != null) {
         g.drawImage(this.rolePortrait, 240 - this.rolePortrait.getWidth(), 0, 0);
      }

      if(this.expressionPortrait != null) {
         g.drawImage(this.expressionPortrait, 240 - this.rolePortrait.getWidth() + this.portraitOffsetX, this.portraitOffsetY, 0);
      }

   }

   // Reveals the text one character every few frames; fast-forward completes the current page
   private void drawTypewriterText(Graphics g, String text, int x, int y, int lineChars, int lineHeight) {
      // charTick cycles 0, 1, 2 and a character is added on 2, so one character appears every
      // three frames. It is held at 0 while typing is paused (canAdvance false, saving, or the
      // menu open). charsPerPage * pageNum marks the next page boundary.
      int scroll = 0;
      if(charTick < 2 && this.canAdvance && !this.saving && !this.menuOpen) {
         ++charTick;
      } else {
         charTick = 0;
      }

      if(charTick == 2 && typedText.length() < text.length()) {
         typedText.append(text.charAt(typedPos));
         ++typedPos;
         // Crossing a page boundary by normal typing also turns the page: with 36 characters a
         // page, typing the 36th character sets pageNum to 2.
         if(typedPos == this.charsPerPage * this.pageNum) {
            ++this.pageNum;
         }
      }

      // Fast-forward acts only after a confirm has set canAdvance to false.
      if(this.fastForward && !this.canAdvance) {
         // If the rest of the text fits in one page and this page's boundary lies at least one
         // line before the end, the whole line is typed at once. Otherwise typing fills up to the
         // page boundary and moves pageNum on. For example, with 50 characters, 36 a page and 10
         // typed, 40 remain, so it fills to 36 and pageNum becomes 2.
         if(this.charsPerPage >= text.length() - typedPos && this.charsPerPage * this.pageNum <= text.length() - lineChars) {
            for(int pos = typedPos; pos < text.length(); ++pos) {
               if(typedText.length() < text.length()) {
                  typedText.append(text.charAt(pos));
                  ++typedPos;
               }

               if(typedPos == text.length()) {
                  this.fastForward = false;
               }
            }
         } else {
            for(int pos = typedPos; pos < this.charsPerPage * this.pageNum; ++pos) {
               if(typedText.length() < text.length()) {
                  typedText.append(text.charAt(pos));
                  ++typedPos;
               }
            }

            if(typedPos == this.charsPerPage * this.pageNum) {
               this.fastForward = false;
               ++this.pageNum;
            }
         }
      }

      // Number of lines needed for the shown text, rounded up: 40 characters at 18 a line need 3.
      String shown = new String(typedText);
      int lines = shown.length() / lineChars;
      if(shown.length() % lineChars != 0) {
         ++lines;
      }

      // Only the last two lines fit, so each extra line shifts everything up by one line height.
      // With 3 lines, the first is drawn above the clip.
      if(lines > 2) {
         scroll = lineHeight * (lines - 2);
      }

      for(int line = 0; line < lines; ++line) {
         if(line == lines - 1) {
            g.drawString(shown.substring(line * lineChars, shown.length()), x, y + line * lineHeight - scroll, 0);
         } else {
            g.drawString(shown.substring(line * lineChars, line * lineChars + lineChars), x, y + line * lineHeight - scroll, 0);
         }
      }

   }

   /**
    * Thirteen 20-px columns, where column i is 20 + 2(i - wipeStep) px wide. At step 0 the screen
    * is all black; each column then narrows by 2 px per step, so the left columns open first. At
    * step 20 the wipe ends.
    */
   private void drawWipe(Graphics g) {
      g.setColor(0);

      for(int i = 0; i < 13; ++i) {
         g.fillRect(i * 20, 0, 20 - (this.wipeStep - i) * 2, 320);
      }

      if(this.wipeStep < 20) {
         ++this.wipeStep;
      } else {
         this.wipeStep = 20;
         this.wipeActive = false;
      }

   }

   private void drawTransition(Graphics g, int width, int height) {
      // 240 / 16 + 1 gives 16 columns.
      int columns = width / fadeBlock + 1;
      ++this.transitionStep;
      g.setClip(0, 0, width, height);
      if(this.transitionStep > 0) {
         g.setColor(0, 0, 0);

         // Column col starts once transitionStep passes col and grows leftwards 2 px per step from
         // x col*16. Column 15 covers the strip from 224 to 240 at step 23. So step 24, which is
         // 240/16 + 16/2 + 1, is the first step with the whole screen black.
         for(int col = 0; col < columns; ++col) {
            g.fillRect(col * fadeBlock - (this.transitionStep - col) * fadeStep, 0, (this.transitionStep - col) * fadeStep, height);
         }

         // once the screen is fully covered, switch to the next scene
         if(this.transitionStep == 240 / fadeBlock + fadeBlock / fadeStep + 1) {
            g.setColor(255, 255, 255);
            g.drawString("載入中...", 120, 270, 17);
            switch(this.nextScene) {
            // 0 reloads the current section as story dialogue.
            case 0:
               this.state = 1;
               this.resetDialog();
               this.loadStage(this.chapter, this.section);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 1 is the chapter's map, with fresh HUD and battle fields. state is set before
            // setupLevel so that the right table is used.
            case 1:
               if(this.host.musicOn) {
                  this.host.music.stop();
               }

               this.state = 2;
               this.freeDialogImages();
               this.setupLevel(this.chapter);
               this.resetBattleState();
               this.loadMap();
               this.loadHud();
               this.transitionStep = 0;
               this.transitionActive = false;
               if(this.host.musicOn) {
                  this.host.music.load("/game.mid");
                  this.host.music.play(true);
               }
               break;
            // 2 is the strike battle.
            case 2:
               if(this.host.musicOn) {
                  this.host.music.stop();
               }

               this.state = 3;
               this.freeDialogImages();
               this.setupLevel(this.chapter);
               this.resetBattleState();
               this.loadBattle();
               this.loadBattleAnims();
               this.loadHud();
               this.transitionStep = 0;
               this.transitionActive = false;
               if(this.host.musicOn) {
                  this.host.music.load("/game.mid");
                  this.host.music.play(true);
               }
               break;
            // 3 is the next section of the story.
            case 3:
               ++this.section;
               this.state = 1;
               this.resetDialog();
               this.loadStage(this.chapter, this.section);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 4 shows the chapter's CG. The dialogue is cleared but no script is loaded.
            case 4:
               this.state = 5;
               this.resetDialog();
               this.loadCg();
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 5 starts the next chapter at section 0, skipping the CG.
            case 5:
               ++this.chapter;
               this.section = 0;
               this.state = 1;
               this.resetDialog();
               this.loadStage(this.chapter, this.section);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 6 follows a map win and goes to the section 1 story.
            case 6:
               if(this.host.musicOn) {
                  this.host.music.stop();
               }

               this.section = 1;
               this.state = 1;
               this.freeMap();
               this.freeHud();
               this.resetDialog();
               this.loadStage(this.chapter, this.section);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               if(this.host.musicOn) {
                  this.host.music.load("/dialog.mid");
                  this.host.music.play(true);
               }
               break;
            // 7 plays the section 7 script after a lost stage. lost stays set, so handleTextKey
            // returns to the title at its end and saving stays off.
            case 7:
               if(this.host.musicOn) {
                  this.host.music.stop();
               }

               this.state = 1;
               this.freeMap();
               this.freeHud();
               this.resetDialog();
               this.loadStage(this.chapter, 7);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               if(this.host.musicOn) {
                  this.host.music.load("/dialog.mid");
                  this.host.music.play(true);
               }
               break;
            // 8 follows a strike-battle win and starts the PK. setupLevel runs with state 4, so
            // enemyHp comes from bossHpTable. The battle images and players are freed before the
            // PK ones load.
            case 8:
               this.state = 4;
               this.setupLevel(this.chapter);
               this.resetBattleState();
               this.freeBattle();
               this.freeAnims();
               this.loadBossAnims();
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 9 follows a PK win and goes to the section 2 story.
            case 9:
               this.section = 2;
               this.state = 1;
               this.freeHud();
               this.freeBossImages();
               this.resetDialog();
               this.loadStage(this.chapter, this.section);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 10 starts the next chapter after a CG.
            case 10:
               ++this.chapter;
               this.section = 0;
               this.state = 1;
               this.freeCg();
               this.resetDialog();
               this.loadStage(this.chapter, this.section);
               this.parseLine(DialogueScript.lines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 11 opens the side pick after the last CG.
            case 11:
               this.state = 6;
               this.freeCg();
               this.loadChoiceImages();
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 12 shows the ending text.
            case 12:
               this.state = 7;
               this.freeChoiceImages();
               this.resetDialog();
               this.loadDialogImages();
               // The ending lines come from DialogueScript.endingLines, filled by loadEnding;
               // DialogueScript.lines stays cleared.
               this.parseLine(DialogueScript.endingLines[this.lineIndex]);
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 13 and 14 only end the transition.
            case 13:
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            case 14:
               this.transitionStep = 0;
               this.transitionActive = false;
               break;
            // 20 goes back to the title: it frees everything and sets the host's state to 2.
            case 20:
               if(this.host.musicOn) {
                  this.host.music.stop();
               }

               this.freeAll();
               this.host.state = 2;
               this.host.enterState();
               this.transitionStep = 0;
               this.transitionActive = false;
               if(this.host.musicOn) {
                  this.host.music.load("/title.mid");
                  this.host.music.play(true);
               }
               break;
            default:
               break;
            }

            // Every scene switch is followed by the opening wipe.
            this.startWipe();
         }

      }
   }

   /**
    * Call this after setting battlePhase: the turn about to start has its gauge raised by a fifth
    * (SP for phase 1, bossGauge for phase 2; e.g. 300 gives +60), and a full gauge makes it an
    * 8-key turn. SP is emptied only by a successful 8-key player turn, and bossGauge only by an
    * 8-key enemy turn that was not dodged, so a full turn that fails stays full.
    */
   private void resetBattleRound() {
      this.specialDodged = false;
      this.fallStep = 0;
      this.hitTimer = 0;
      this.attacking = false;
      this.flashing = false;
      this.flashTimer = 0;
      this.timeLeft = 120;
      this.rollIndex = 0;
      this.beatTimer = 0;
      this.strikeIndex = 0;
      this.resultDelay = 0;
      this.sequenceFailed = false;
      this.sequenceDone = false;
      this.randomizeNumberKeys();
      if(this.battlePhase == 1) {
         this.spNow += this.spMax / 5;
         if(this.spNow >= this.spMax) {
            this.spNow = this.spMax;
         }

         if(this.spNow == this.spMax) {
            this.maxRound = 8;
         } else {
            this.maxRound = 4;
         }
      } else if(this.battlePhase == 2) {
         this.bossGauge += this.gaugeMaxTable[this.chapter - 1] / 5;
         if(this.bossGauge >= this.gaugeMaxTable[this.chapter - 1]) {
            this.bossGauge = this.gaugeMaxTable[this.chapter - 1];
         }

         if(this.bossGauge == this.gaugeMaxTable[this.chapter - 1]) {
            this.maxRound = 8;
         } else {
            this.maxRound = 4;
         }
      }

   }

   /**
    * Clears the per-stage fields for the map, battle and PK: result banner, menu, attempts,
    * cursor, spawns, shields, sword, and the aoyi and key-phase fields. It also sets showHint, so
    * each battle waits for a confirm before it starts.
    */
   private void resetBattleState() {
      this.resultDelay = 0;
      this.fallStep = 0;
      this.shakeTimer = 0;
      this.shakeX = 0;
      this.slideY = 0;
      this.shieldCount = 0;
      this.pendingEnd = false;
      this.aoyiPhase1 = false;
      this.aoyiPhase2 = false;
      this.aoyiPhase3 = false;
      this.flashTimer = 0;
      this.flashing = false;
      this.hitTimer = 0;
      this.attacking = false;
      this.keyPhase = false;
      this.rollIndex = 0;
      this.strikeIndex = 0;
      this.swordType = 0;
      this.spawnTimer = 0;
      this.nanrenCount = 0;
      this.unlockTimer = 0;
      this.bossUnlocked = false;
      this.bossCount = 0;
      this.showHint = true;
      this.mapCursor = 0;
      this.tickCount = 0;
      this.attempts = 0;
      this.won = false;
      this.lost = false;
      this.resultSlide = 0;
      this.resultTimer = 0;
      this.menuOpen = false;
   }
}
