/*
 * Drives one slot of the game's targets: an enemy (a nanren or the boss) or a timed pickup,
 * painted by draw and advanced by update once per tick. An enemy walks a mode cycle: mode 0 plays
 * smoke-in, mode 1 idles for frameLimit ticks, and mode 3 plays an attack that costs a shield or
 * hp when it ends before returning to mode 1. Mode 2 plays smoke-out, after which a nanren may
 * leave a random pickup in the same slot and a boss leaves it empty. Pickups count frames, blink
 * near the end and then expire into the empty type. All animations and images are borrowed from
 * the shared GameScreen and picked by index.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Phase of an enemy: 0 smoke-in, 1 idle, 2 smoke-out, 3 attacking. Pickups are created with 0
     * and keep it.
     */
    public int mode;
    /**
     * Subtracted from posX and posY when drawing enemy and smoke animations. Pickups ignore these
     * offsets and draw centered on posX, posY.
     */
    private int offsetX;
    private int offsetY;
    public GameScreen game;
    /**
     * Tick counter with two uses. For an enemy it counts idle time in mode 1 and is reset to 0
     * when the attack starts. For a pickup it is the age that drives blinking and expiry.
     */
    public int frame;
    /**
     * Holds 0 for empty, 1 for nanren, 2 for boss, or one of the T_ pickup codes 10 to 19. Update
     * rewrites it to 0 when an enemy leaves or a pickup expires, after which both draw and update
     * do nothing.
     */
    public int type;
    private static final int TYPE_EMPTY      = 0;
    private static final int TYPE_NANREN     = 1;
    private static final int TYPE_BOSS       = 2;
    public static final int T_HP_THIRD      = 10;
    public static final int T_HP_TWO_THIRDS = 11;
    public static final int T_HP_FULL       = 12;
    public static final int T_SP_THIRD      = 13;
    public static final int T_SP_TWO_THIRDS = 14;
    public static final int T_SP_FULL       = 15;
    public static final int T_SHIELD1       = 16;
    public static final int T_SHIELD2       = 17;
    public static final int T_SWORD1        = 18;
    public static final int T_SWORD2        = 19;
    /**
     * Idle ticks an enemy waits in mode 1 before attacking. The attack starts once frame exceeds
     * this value, so 50 gives 51 idle updates.
     */
    public int frameLimit;
    /**
     * Checked only by draw; update still advances an inactive actor.
     */
    public boolean active;
    /**
     * Slot number that selects this actor's entries in smokeAnims, nanrenAnims and targets, and
     * its x, y pair at spawnPositions[index * 2] and [index * 2 + 1].
     */
    public int index;
    public int posX;
    public int posY;

    /**
     * Stores the placement and starts with frame 0, frameLimit 50 and active set. The final
     * argument is not stored.
     */
    public Actor(GameScreen game, int type, int mode, int posX, int posY, int offsetX, int offsetY, int index, int unused) {
        this.frameLimit = 50;
        this.active = true;
        this.game = game;
        this.type = type;
        this.mode = mode;
        this.posX = posX;
        this.posY = posY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.index = index;
    }

    /**
     * Paints smoke while an enemy enters or leaves, the enemy animation while it idles or attacks,
     * and the pickup image for pickup types. Inactive and empty actors paint nothing.
     */
    public final void draw(Graphics graphics) {
        if (!this.active) {
            return;
        }
        switch (this.type) {
            case TYPE_EMPTY:
                return;
            case TYPE_NANREN: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].draw(graphics, this.posX - this.offsetX, this.posY - this.offsetY);
                        return;
                    }
                    case 1:
                    case 3: {
                        this.game.nanrenAnims[this.index].draw(graphics, this.posX - this.offsetX, this.posY - this.offsetY);
                        return;
                    }
                    case 2: {
                        this.game.smokeAnims[this.index].draw(graphics, this.posX - this.offsetX, this.posY - this.offsetY);
                        return;
                    }
                    default:
                        return;
                }
            }
            case TYPE_BOSS: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].draw(graphics, this.posX - this.offsetX, this.posY - this.offsetY);
                        return;
                    }
                    case 1:
                    case 3: {
                        // The boss sprite sits 10 pixels lower than its offsets alone would place
                        // it. The health panel is anchored at posX - 20, posY - 40 and ignores the
                        // offsets.
                        this.game.bossAnim.draw(graphics, this.posX - this.offsetX, this.posY + 10 - this.offsetY);
                        graphics.drawImage(this.game.swordImages[3], this.posX - 20, this.posY - 40, 0);
                        // The bar has up to 38 one-pixel segments, scaled by enemyHp over this
                        // chapter's battleHpTable entry, where chapter is 1-based. For example,
                        // enemyHp 50 against 100 draws 19 segments.
                        for (int i = 0; i < 38 * this.game.enemyHp / this.game.battleHpTable[this.game.chapter - 1]; ++i) {
                            // Each segment is one copy of swordImages[4], stepped one pixel right
                            // from posX - 19, on the row 12 pixels below the panel top.
                            graphics.drawImage(this.game.swordImages[4], this.posX + 1 + i - 20, this.posY + 12 - 40, 0);
                        }
                        // The current enemyHp is written as digits starting 15 pixels into the
                        // panel, at posX - 5, using the digit count from countDigits.
                        GameScreen.drawDigits(graphics, this.game.numberImages[0], this.game.enemyHp, this.posX + 15 - 20, this.posY - 40, GameScreen.countDigits(this.game.enemyHp));
                        return;
                    }
                    case 2: {
                        this.game.smokeAnims[this.index].draw(graphics, this.posX - this.offsetX, this.posY - this.offsetY);
                        return;
                    }
                    default:
                        return;
                }
            }
            case T_HP_THIRD:
            case T_HP_TWO_THIRDS:
            case T_HP_FULL:
            case T_SP_THIRD:
            case T_SP_TWO_THIRDS:
            case T_SP_FULL:
            case T_SHIELD1:
            case T_SHIELD2:
            case T_SWORD1:
            case T_SWORD2: {
                // blink after 50 frames
                if (this.frame >= 50 && this.frame % 4 != 0 && this.frame % 4 != 1) {
                    return;
                }
                // Pickup codes 10 to 19 map onto treasureImages entries 0 to 9, so that array's
                // order must match the T_ constants.
                graphics.drawImage(this.game.treasureImages[this.type - 10], this.posX, this.posY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
    }


    /**
     * Each animation phase ends when the animation's frameIndex reaches the last frame of its
     * current action. The phase change then restarts the next animation at frame 0 with playing
     * set. Pickups only age here.
     */
    public final void update() {
        switch (this.type) {
            case TYPE_NANREN: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].update();
                        // Stays in mode 0 until the smoke reaches its final frame; for a 6-frame
                        // action that is frameIndex 5.
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        this.mode = 1;
                        this.game.nanrenAnims[this.index].playing = true;
                        // Nanren action 1 is the idle loop; action 0, set when mode 3 begins, is
                        // the attack.
                        this.game.nanrenAnims[this.index].setAction(1, 0);
                        return;
                    }
                    case 1: {
                        this.game.nanrenAnims[this.index].update();
                        ++this.frame;
                        if (this.frame <= this.frameLimit) break;
                        // Resetting frame here lets the next idle phase count from 0 again after
                        // the attack.
                        this.frame = 0;
                        this.mode = 3;
                        this.game.nanrenAnims[this.index].playing = true;
                        this.game.nanrenAnims[this.index].setAction(0, 0);
                        return;
                    }
                    case 2: {
                        this.game.smokeAnims[this.index].update();
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        // 50 and up empties the slot. Below 50, each pickup gets a band of 7, 5 or
                        // 3 values: 7 for SHIELD1, SWORD1, HP_THIRD and SP_THIRD, 5 for
                        // HP_TWO_THIRDS and SP_TWO_THIRDS, and 3 for SHIELD2, SWORD2, HP_FULL and
                        // SP_FULL. The thresholds must stay ascending because the first match
                        // returns.
                        int nextRan = this.game.randomInt(100);
                        System.out.println("ran==" + nextRan);
                        if (nextRan >= 50) {
                            this.type = TYPE_EMPTY;
                            this.mode = 0;
                            return;
                        }
                        // For example, a roll of 8 fails nextRan < 7 and matches nextRan < 10,
                        // giving SHIELD2.
                        if (nextRan < 7) {
                            // The new pickup replaces this actor in targets and sits at this
                            // slot's spawn point with zero offsets. It starts at frame 0, so its
                            // blink and expiry clock begins fresh.
                            this.game.targets[this.index] = new Actor(this.game, T_SHIELD1, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 10) {
                            this.game.targets[this.index] = new Actor(this.game, T_SHIELD2, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 17) {
                            this.game.targets[this.index] = new Actor(this.game, T_SWORD1, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 20) {
                            this.game.targets[this.index] = new Actor(this.game, T_SWORD2, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 27) {
                            this.game.targets[this.index] = new Actor(this.game, T_HP_THIRD, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 32) {
                            this.game.targets[this.index] = new Actor(this.game, T_HP_TWO_THIRDS, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 35) {
                            this.game.targets[this.index] = new Actor(this.game, T_HP_FULL, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 42) {
                            this.game.targets[this.index] = new Actor(this.game, T_SP_THIRD, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 47) {
                            this.game.targets[this.index] = new Actor(this.game, T_SP_TWO_THIRDS, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 50) {
                            this.game.targets[this.index] = new Actor(this.game, T_SP_FULL, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.game.nanrenAnims[this.index].update();
                        // Damage lands only when the attack animation reaches its last frame,
                        // after which mode leaves 3, so one attack costs one hit.
                        if (this.game.nanrenAnims[this.index].frameIndex != this.game.nanrenAnims[this.index].data.frames[this.game.nanrenAnims[this.index].action].length - 1) break;
                        // A positive shieldCount absorbs the hit and is used up by one instead of hp
                        // being lost.
                        if (this.game.shieldCount > 0) {
                            this.game.shieldCount--;
                        } else {
                            // Without a shield, each nanren hit costs 20 hp, floored at 0. For
                            // example, 30 hp drops to 10 and 15 drops to 0.
                            this.game.hpNow -= 20;
                            if (this.game.hpNow <= 0) {
                                this.game.hpNow = 0;
                            }
                        }
                        // Flags the hit for GameScreen by setting flashing and putting flashTimer
                        // back at 0.
                        this.game.flashing = true;
                        this.game.flashTimer = 0;
                        // Returns to idle with frame already 0 from the attack start, so the next
                        // attack again waits frameLimit ticks.
                        this.mode = 1;
                        this.game.nanrenAnims[this.index].playing = true;
                        this.game.nanrenAnims[this.index].setAction(1, 0);
                        return;
                    }
                    default:
                        return;
                }
                return;
            }
            case TYPE_BOSS: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].update();
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        this.mode = 1;
                        this.game.bossAnim.playing = true;
                        // The shared bossAnim uses the reverse of nanren's action numbering:
                        // action 0 idles and action 1 attacks.
                        this.game.bossAnim.setAction(0, 0);
                        return;
                    }
                    case 1: {
                        this.game.bossAnim.update();
                        ++this.frame;
                        if (this.frame <= this.frameLimit) break;
                        this.frame = 0;
                        this.mode = 3;
                        this.game.bossAnim.playing = true;
                        this.game.bossAnim.setAction(1, 0);
                        return;
                    }
                    case 2: {
                        this.game.smokeAnims[this.index].update();
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        // A boss leaving through smoke only empties the slot. There is no pickup
                        // roll, unlike the nanren case.
                        this.type = TYPE_EMPTY;
                        this.mode = 0;
                        break;
                    }
                    case 3: {
                        this.game.bossAnim.update();
                        if (this.game.bossAnim.frameIndex != this.game.bossAnim.data.frames[this.game.bossAnim.action].length - 1) break;
                        // Same shield rule as the nanren hit: one shield point absorbs the whole
                        // hit.
                        if (this.game.shieldCount > 0) {
                            this.game.shieldCount--;
                        } else {
                            // The boss's hit cost comes from hitCostSmall, indexed by the 1-based
                            // chapter.
                            this.game.hpNow -= this.game.hitCostSmall[this.game.chapter - 1];
                        }
                        this.game.flashing = true;
                        this.game.flashTimer = 0;
                        this.mode = 1;
                        this.game.bossAnim.playing = true;
                        this.game.bossAnim.setAction(0, 0);
                        return;
                    }
                }
                return;
            }
            case T_HP_THIRD:
            case T_HP_TWO_THIRDS:
            case T_HP_FULL:
            case T_SP_THIRD:
            case T_SP_TWO_THIRDS:
            case T_SP_FULL:
            case T_SHIELD1:
            case T_SHIELD2:
            case T_SWORD1:
            case T_SWORD2: {
                // A pickup lives for 81 updates. It expires on the tick where frame passes 80,
                // then turns empty with frame reset to 0.
                ++this.frame;
                if (this.frame <= 80) break;
                this.frame = 0;
                this.type = TYPE_EMPTY;
                this.mode = 0;
                break;
            }
        }
    }
}
