import javax.microedition.lcdui.Graphics;

/**
 * One slot's occupant. Type 0 is an empty slot that draws and updates nothing. Types 1 and 2 are
 * characters driven by mode. Types 10 to 19 are timed pickups whose image is treasureImages[type -
 * 10].
 */
public final class Actor {
    public int mode;
    private int offsetX;
    private int offsetY;
    public GameScreen game;
    public int frame;
    public int type;
    private static final int TREASURE_ENEMY       = 0;
    private static final int TREASURE_NANREN      = 1;
    private static final int TREASURE_HERO        = 2;
    public static final int T_SHOW       = 10;
    public static final int T_HIDE       = 11;
    public static final int T_SHOW2      = 12;
    public static final int T_HIDE2      = 13;
    public static final int T_PLUS2      = 14;
    public static final int T_MINUS10D   = 15;
    public static final int T_MINUS15D   = 16;
    public static final int T_MINUS10    = 17;
    public static final int T_MINUS15    = 18;
    public static final int T_PLUS2D     = 19;
    public int frameLimit;
    public boolean active;
    public int index;
    public int posX;
    public int posY;

    public Actor(GameScreen game, int type, int mode, int posX, int posY, int offsetX, int offsetY, int index, int unused) {
        this.posX = 0;
        this.posY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.frame = 0;
        this.frameLimit = 50;
        this.active = true;
        this.index = 0;
        this.game = game;
        this.type = type;
        this.mode = mode;
        this.posX = posX;
        this.posY = posY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.index = index;
    }

    public final void draw(Graphics graphics) {
        if (!this.active) {
            return;
        }
        switch (this.type) {
            case TREASURE_ENEMY:
                return;
            case TREASURE_NANREN: {
                // Modes are 0 smoke before appearing, 1 idle, 3 attacking and 2 smoke while
                // leaving. Both smoke modes draw smokeAnims at the same index.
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
            case TREASURE_HERO: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].draw(graphics, this.posX - this.offsetX, this.posY - this.offsetY);
                        return;
                    }
                    case 1:
                    case 3: {
                        this.game.heroAnim.draw(graphics, this.posX - this.offsetX, this.posY + 10 - this.offsetY);
                        // The bar and digits are placed from posX - 20 and posY - 40 and ignore
                        // the offsets used for the animation.
                        graphics.drawImage(this.game.swordImages[3], this.posX - 20, this.posY - 40, 0);
                        // The bar has up to 38 one-pixel segments, scaled by enemyHp over this
                        // chapter's hp3Table entry, where chapter is 1-based. For example, enemyHp
                        // 50 against 100 draws 19 segments.
                        for (int v1 = 0; v1 < 38 * this.game.enemyHp / this.game.hp3Table[this.game.chapter - 1]; ++v1) {
                            graphics.drawImage(this.game.swordImages[4], this.posX + 1 + 1 * v1 - 20, this.posY + 12 - 40, 0);
                        }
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
            // A pickup lasts 81 updates (see update) and blinks from frame 50 on. Only frames
            // whose remainder mod 4 is 0 or 1 are drawn, so it shows two of every four.
            case T_SHOW:
            case T_HIDE:
            case T_SHOW2:
            case T_HIDE2:
            case T_PLUS2:
            case T_MINUS10D:
            case T_MINUS15D:
            case T_MINUS10:
            case T_MINUS15:
            case T_PLUS2D: {
                // blink after 50 frames
                if (this.frame >= 50 && this.frame % 4 != 0 && this.frame % 4 != 1) {
                    return;
                }
                graphics.drawImage(this.game.treasureImages[this.type - 10], this.posX, this.posY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
    }


    public final void update() {
        switch (this.type) {
            case TREASURE_NANREN: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].update();
                        // The actor advances only once the smoke reaches the last frame of its
                        // current action. Until then the break leaves mode unchanged.
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        this.mode = 1;
                        this.game.nanrenAnims[this.index].playing = true;
                        this.game.nanrenAnims[this.index].setAction(1, 0);
                        return;
                    }
                    case 1: {
                        this.game.nanrenAnims[this.index].update();
                        ++this.frame;
                        // frame counts idle updates. After frameLimit + 1 of them (51 by default),
                        // the attack starts and frame restarts at 0.
                        if (this.frame <= this.frameLimit) break;
                        this.frame = 0;
                        this.mode = 3;
                        this.game.nanrenAnims[this.index].playing = true;
                        this.game.nanrenAnims[this.index].setAction(0, 0);
                        return;
                    }
                    case 2: {
                        this.game.smokeAnims[this.index].update();
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        int nextRan;
                        // 50 and up empties the slot. Below 50, each pickup gets a band of 7, 5 or
                        // 3 values: 7 for MINUS15D, MINUS15, SHOW and HIDE2, 5 for HIDE and PLUS2,
                        // and 3 for MINUS10, PLUS2D, SHOW2 and MINUS10D. The thresholds must stay
                        // ascending because the first match returns.
                        System.out.println("ran==" + (nextRan = this.game.randomInt(100)));
                        if (nextRan >= 50) {
                            this.type = TREASURE_ENEMY;
                            this.mode = 0;
                            return;
                        }
                        if (nextRan < 7) {
                            // The pickup takes this actor's place in targets at the same index, at
                            // the slot's x,y pair from spawnPositions[2 * index] and [2 * index +
                            // 1]. Returning at once means this actor, no longer in targets, is not
                            // changed further.
                            this.game.targets[this.index] = new Actor(this.game, T_MINUS15D, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 10) {
                            this.game.targets[this.index] = new Actor(this.game, T_MINUS10, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 17) {
                            this.game.targets[this.index] = new Actor(this.game, T_MINUS15, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 20) {
                            this.game.targets[this.index] = new Actor(this.game, T_PLUS2D, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 27) {
                            this.game.targets[this.index] = new Actor(this.game, T_SHOW, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 32) {
                            this.game.targets[this.index] = new Actor(this.game, T_HIDE, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 35) {
                            this.game.targets[this.index] = new Actor(this.game, T_SHOW2, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 42) {
                            this.game.targets[this.index] = new Actor(this.game, T_HIDE2, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 47) {
                            this.game.targets[this.index] = new Actor(this.game, T_PLUS2, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        if (nextRan < 50) {
                            this.game.targets[this.index] = new Actor(this.game, T_MINUS10D, 0, this.game.spawnPositions[this.index * 2], this.game.spawnPositions[this.index * 2 + 1], 0, 0, this.index, 0);
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.game.nanrenAnims[this.index].update();
                        // Damage lands once per attack, on the last frame of the animation, and
                        // then the actor goes back to idle.
                        if (this.game.nanrenAnims[this.index].frameIndex != this.game.nanrenAnims[this.index].data.frames[this.game.nanrenAnims[this.index].action].length - 1) break;
                        // A positive healState absorbs the hit and is used up by one instead of hp
                        // being lost.
                        if (this.game.healState > 0) {
                            this.game.healState--;
                        } else {
                            // A nanren hit costs a fixed 20, and hpNow is floored at 0.
                            this.game.hpNow -= 20;
                            if (this.game.hpNow <= 0) {
                                this.game.hpNow = 0;
                            }
                        }
                        // Resetting flashTimer to 0 starts the flash over even if one is already
                        // running.
                        this.game.flashing = true;
                        this.game.flashTimer = 0;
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
            case TREASURE_HERO: {
                switch (this.mode) {
                    case 0: {
                        this.game.smokeAnims[this.index].update();
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        this.mode = 1;
                        this.game.heroAnim.playing = true;
                        this.game.heroAnim.setAction(0, 0);
                        return;
                    }
                    case 1: {
                        this.game.heroAnim.update();
                        ++this.frame;
                        if (this.frame <= this.frameLimit) break;
                        this.frame = 0;
                        this.mode = 3;
                        this.game.heroAnim.playing = true;
                        this.game.heroAnim.setAction(1, 0);
                        return;
                    }
                    case 2: {
                        this.game.smokeAnims[this.index].update();
                        if (this.game.smokeAnims[this.index].frameIndex != this.game.smokeAnims[this.index].data.frames[this.game.smokeAnims[this.index].action].length - 1) break;
                        // A hero leaving through smoke only empties the slot. There is no pickup
                        // roll, unlike the nanren case.
                        this.type = TREASURE_ENEMY;
                        this.mode = 0;
                        break;
                    }
                    case 3: {
                        this.game.heroAnim.update();
                        if (this.game.heroAnim.frameIndex != this.game.heroAnim.data.frames[this.game.heroAnim.action].length - 1) break;
                        if (this.game.healState > 0) {
                            this.game.healState--;
                        } else {
                            // The hero's hit cost comes from attackCostA, indexed by the 1-based
                            // chapter.
                            this.game.hpNow -= this.game.attackCostA[this.game.chapter - 1];
                        }
                        this.game.flashing = true;
                        this.game.flashTimer = 0;
                        this.mode = 1;
                        this.game.heroAnim.playing = true;
                        this.game.heroAnim.setAction(0, 0);
                        return;
                    }
                }
                return;
            }
            case T_SHOW:
            case T_HIDE:
            case T_SHOW2:
            case T_HIDE2:
            case T_PLUS2:
            case T_MINUS10D:
            case T_MINUS15D:
            case T_MINUS10:
            case T_MINUS15:
            case T_PLUS2D: {
                ++this.frame;
                // The pickup ends once frame passes 80, so after 81 updates the slot becomes
                // empty.
                if (this.frame <= 80) break;
                this.frame = 0;
                this.type = TREASURE_ENEMY;
                this.mode = 0;
                break;
            }
        }
    }
}
