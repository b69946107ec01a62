/**
 * Runs one round of a vertical wall-jumping game as a single static state machine: enterState
 * prepares whichever GameCanvas state has just been set, update advances input, physics, spawning
 * and menus once per tick, and paint draws from the same shared fields. The player moves between
 * the walls at x 4096 and 28672 (8.8 fixed point, 16 and 112 pixels) while distance scrolls the
 * world upward. Coins, hazards, enemies and falling debris keep world y and reach the screen
 * through distance - y + 40960 >> 8. The player, boss, boss shots, puffs and trails keep screen
 * coordinates. Menus are switched only through requestMode, which update applies at the start of
 * its next call, and saveResults banks coins, records and achievements when a run ends.
 */
public final class Game
{
	/**
	 * Row index into palettes; it also picks the spawn-script rule and the scroll speed, and only
	 * world 0 counts stages, lives and banners.
	 */
	private static int world;
	/**
	 * Index into stageSizes, advanced by update when segmentProgress reaches the stage's size; it
	 * equals stageCount once the last stage is done.
	 */
	private static byte stageIndex;
	/**
	 * Number of 81920-unit segments in each stage; the nine entries give stageCount 9.
	 */
	private static byte[] stageSizes = { 18, 23, 26, 29, 32, 34, 36, 38, 40 };
	static final byte stageCount = (byte)stageSizes.length;
	/**
	 * One entry longer than stageSizes: entry s holds the number of segments before stage s, and
	 * entry 0 stays 0.
	 */
	private static short[] stageOffsets = new short[stageSizes.length + 1];

	static {
		// running totals of the segment counts, indexed by stage
		short total = 0;
		// Worked totals: 18, 41, 67, 96 and so on, so stageOffsets[2] is 41 and stage 2 starts at
		// segment 41.
		for (int stage = 1; stage < stageSizes.length + 1; stage++) {
			total += stageSizes[stage - 1];
			stageOffsets[stage] = total;
		}
	}

	/**
	 * 0 means no menu; 1 is the pause wheel, 2 the confirmation opened from its last row, 3 the
	 * list requested on entering state 35, 4 the stage offer. Any non-zero mode stops gameplay in
	 * update.
	 */
	static int menuMode;
	/**
	 * requestMode only records the wish; update applies it at the top of its next call, so the
	 * OptionWheel is rebuilt once and not in the middle of the handler that asked.
	 */
	private static int pendingMode;
	private static boolean modeChanged;
	static boolean transitioning;

	/**
	 * Rows handed with GameCanvas.menuStrings to OptionWheel.init for the pause wheel; row 1
	 * carries the volume selection and row 2 is included only when GameCanvas.vibrating.
	 */
	private static byte[][] pauseRows = { { 20 }, { 11, 12, 13, 14 }, { 15, 16 }, { 19 } };
	/**
	 * Same two rows as yesNoRows in the opposite order; the handlers treat cursor 0 as going back
	 * in mode 2 and as replaying or accepting in modes 3 and 4.
	 */
	private static byte[][] noYesRows = { { 8 }, { 7 } };
	private static byte[][] yesNoRows = { { 7 }, { 8 } };
	/**
	 * Rebuilt each time mode 1 opens, so its length follows GameCanvas.vibrating.
	 */
	private static byte[][] pauseMenu;

	/**
	 * Set on entering states 31 and 32; state 31 waits 3000 ms from it, and paint shows a message
	 * during the first 3000 ms.
	 */
	private static long lastTimeMs;
	/**
	 * Written by paint in state 31 and read by update there, so the move to state 32 waits until
	 * paint has counted the letter animation down to 0.
	 */
	private static int introTicks;
	/**
	 * Ticks for which update in states 32 to 34 does nothing after a hit, freezing the action
	 * briefly.
	 */
	private static int hitPause;
	/**
	 * World scroll in 8.8 fixed point, growing by scrollSpeed per tick while playerPhase is below
	 * 8; world y equal to distance is the bottom screen row and distance + 40960 the top row.
	 */
	private static int distance;
	/**
	 * 768 per tick normally, 1152 in world 2 and while phase 5 holds the player in the middle.
	 */
	private static int scrollSpeed;
	/**
	 * First sprite of each Profile.character; frameTable entries are offsets added to it.
	 */
	private static int[] spriteBase = { 26, 47, 68 };
	/**
	 * One row per playerPhase, with row 6 also used by phase 5 while dragStage is 0; frame index
	 * is phaseTicks >> 8, one step per tick, so repeated entries hold a sprite for several ticks.
	 */
	private static byte[][] frameTable = { { 3,3,3 }, { 10,10,10,11,11,11,12,12,12,11,11,11,13,13,13,13,13,13 }, { 0,0,0,0,1,1,1,1,2,2,2,2,1,1,1,1 }, { 4,4,4,5,5,5,6,6,6,7,7,7,8,8,8,9,9,9,6,6,6,7,7,7,8,8,8 }, { 10,10,10,11,11,11,12,12,12,11,11,11,13,13,13,13,13,13 }, { 18,18,18,19,19,19,20,20,20 }, { 4,4,4,13,13,13,14,14,14 }, { 15,15,15 }, { 16,16,16,16,16,16,16,16,16,16,16,16,17,17,17 }, { 10,10,10,11,11,11,12,12,12,11,11,11,13,13,13,13,13,13 } };
	/**
	 * The divisor (768 * 2) / 64 is 24, the ticks a hop starting at vertical speed -768 under
	 * gravity 64 needs to return to its height; 12288 / 24 gives 512, so the phase 1 arc covers
	 * the 12288 from the centre to the right wall in those 24 ticks.
	 */
	private static int baseSpeed = 12288 / ((Math.abs(-768) << 1) / 64);
	/**
	 * Works out to 12288 / 512 = 24, the same tick count.
	 */
	private static int accel = 12288 / baseSpeed;
	/**
	 * -1024 / 24 truncates to -42, a constant upward drift added to posY on every phase 1 tick.
	 */
	private static int brakeSpeed = -1024 / accel;
	/**
	 * 24576 / 24 = 1024, so a jump crosses the whole gap between the walls in the 24 ticks its
	 * vertical arc lasts.
	 */
	private static int boostSpeed = 24576 / ((Math.abs(-768) << 1) / 64);
	/**
	 * Either 0 or 2, passed as the flip argument of drawSprite, where bit 2 mirrors; on a wall 0
	 * means the right wall and 2 the left, and phase 3 moves right when it is 2.
	 */
	private static int facing = 0;
	/**
	 * Last sprite drawn in phases 3 and 5, copied into trail slots.
	 */
	private static int currentSprite;
	/**
	 * 0 waits, 1 is the launch arc, 2 clings to a wall, 3 jumps across, 4 arcs back to a wall, 5
	 * is the item-driven middle glide, 6 hops onto Rocket, 7 rides it, 8 is the bounce-out started
	 * by launchBounce, 9 the arc begun by boss state 7.
	 */
	static int playerPhase;
	/**
	 * Raised by 256 on each updatePlayer call, so phaseTicks >> 8 counts ticks spent in the
	 * current phase.
	 */
	private static int phaseTicks;
	/**
	 * Player velocity and position are in screen space, 8.8 fixed point; posY 34304 (134 pixels)
	 * is the height at which the player clings to a wall.
	 */
	private static int velX;
	private static int velY;

	/**
	 * Per-tick gravity for arcs in phases 4 to 6 and 9, computed when each arc starts.
	 */
	private static int accelY;
	private static int posX;
	private static int posY;
	/**
	 * Pointer-drag state for dragStage 1; dragStartX follows the player so each tick moves by the
	 * finger's change since the last one.
	 */
	private static boolean dragging;
	private static int dragStartX;
	private static int dragX;
	private static int dragDelta;

	/**
	 * Counts down 90 ticks after a hit or a phase exit; drawPlayer skips every other tick while it
	 * runs, and hazards and enemy contact on phases 2 and 4 are ignored.
	 */
	private static int recoilTimer;
	/**
	 * droneX and droneY are whole pixels, set from posX >> 8 and posY >> 8 when the drone is
	 * gained.
	 */
	private static boolean hasDrone;
	private static int droneX;
	private static int droneY;
	/**
	 * Pixel offset of the drone to the right of the player.
	 */
	private static int droneOffset = 4;
	private static int spawnOffset = 0;

	/**
	 * Used only in world 0: 99 with Profile.unlimitedLives, otherwise 3 plus the extra-life items
	 * held.
	 */
	private static int lives;
	/**
	 * Sub-stage of phase 8: 0 shakes in place, 1 flies to a wall, 2 falls away.
	 */
	private static int bounceStage;
	/**
	 * Added and negated each tick, so posX alternates 4 pixels either way and returns to where it
	 * started.
	 */
	private static int bounceDelta = 1024;
	/**
	 * Ticks spent in dragStage 1; past 450 the glide moves to dragStage 2.
	 */
	private static int phaseCounter;

	/**
	 * Sub-stage of phase 5: 0 moves to the middle, 1 is steered by the player, 2 leaves for a
	 * wall.
	 */
	private static int dragStage;
	/**
	 * Set to 450 ticks by the item or pickup; while above 0 the coin magnet uses the larger
	 * radius.
	 */
	private static int shieldTimer;
	/**
	 * comboTimer counts paints since the last combo hit in drawHud; the combo is dropped once it
	 * passes 240.
	 */
	private static int comboCount;
	private static int comboTimer;

	/**
	 * Pixel jitter of the combo number, refreshed during the first 15 paints after a hit.
	 */
	private static int comboShakeX;
	private static int comboShakeY;
	/**
	 * Set once the boss assets load in state 33; from then Rocket.update is skipped there and a
	 * volume change restarts music 2 instead of 1.
	 */
	private static boolean bossFight;
	/**
	 * State 39 reveal: introDone turns true once the last strip is fully drawn, after which
	 * endTicks counts updates for the text animation.
	 */
	private static boolean introDone;
	private static int endTicks;
	/**
	 * Read by saveResults to grant achievements 13 and 12.
	 */
	private static boolean bonusEarned;
	private static boolean ascentDone;

	/**
	 * Type 3 kills since the last jump began; the third sets bonusEarned.
	 */
	private static int jumpKills;
	/**
	 * 0 when state 36 found an affordable stage to offer, 1 otherwise.
	 */
	private static int noOffer;
	private static int offerStage;
	private static int offerPrice;
	/**
	 * Character reveal counter for the state 36 message, advanced by paint.
	 */
	private static int textTick;

	/**
	 * Half the wrapped message height, so the text is centred on row 80.
	 */
	private static int textOffsetY;
	/**
	 * Set when the offer is accepted; saveResults only raises Profile.unlockedStage when it is
	 * true.
	 */
	private static boolean offerAccepted;

	/**
	 * Set when quitting through mode 2 goes via the offer, so the offer ends the run at state 9
	 * rather than moving to 37.
	 */
	private static boolean pendingFinish;
	private static String[] messageLines;
	/**
	 * Parallax layers: each layer's top row is layerBaseY + (distance >> 8) / layerDivisors, so
	 * layer 0 moves at 1/256 of the scroll and layer 2 at full speed.
	 */
	private static short[] layerIds = { 27, 9, 26 };
	private static short[] layerBaseY = { 60, 100, 160 };
	private static short[] layerDivisors = { 256, 32, 1 };
	/**
	 * One row per world: entries 0 to 2 fill beneath the layers (-1 means no fill) and 0 and 1
	 * also tint images 27 and 9, 3 is the sky fill, 4 the ground, and 6 and 7 the ends of the sky
	 * gradient.
	 */
	static final int[][] palettes = { { -12004168, -10895208, -1, -9568273, -10034996, -5570561, -13382452, -6684673 }, { -12013360, -10905408, -1, -9642497, -10100789, -6684673, -16776961, -10027009 }, { -3100600, -4155303, -1, -8852, -3416219, -103, -65536, -154 } };
	/**
	 * Number of layers still drawn; drawBackground lowers it as the fastest layers scroll out of
	 * view.
	 */
	private static int activeLayers = layerIds.length;
	static boolean resumeAllowed;

	/**
	 * Each row lays out one segment; an entry is [type, x percent across the gap, y percent up the
	 * segment] and type 1 adds a second y percent for the hazard's top.
	 */
	private static final byte[][][] spawnScript = { { { 0, 90, 90 }, { 0, 90, 85 }, { 0, 90, 80 }, { 0, 70, 75 }, { 0, 50, 70 }, { 0, 30, 65 }, { 1, 100, 33, 66 }, { 0, 10, 60 }, { 0, 10, 55 }, { 0, 10, 50 }, { 0, 10, 45 }, { 0, 10, 40 }, { 0, 90, 15 }, { 1, 0, 10, 20 } }, { { 0, 90, 90 }, { 0, 90, 85 }, { 0, 90, 80 }, { 0, 90, 75 }, { 0, 90, 70 }, { 0, 90, 65 }, { 5, 50, 50 }, { 0, 10, 35 }, { 0, 10, 30 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 0, 10, 90 }, { 0, 10, 85 }, { 0, 10, 80 }, { 5, 50, 66 }, { 0, 90, 55 }, { 0, 90, 50 }, { 0, 90, 45 }, { 5, 50, 33 }, { 0, 10, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 0, 90, 90 }, { 0, 90, 85 }, { 0, 90, 80 }, { 0, 90, 75 }, { 0, 90, 70 }, { 0, 90, 65 }, { 0, 50, 55 }, { 0, 40, 50 }, { 0, 60, 50 }, { 0, 50, 45 }, { 0, 10, 35 }, { 0, 10, 30 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 0, 10, 85 }, { 0, 10, 80 }, { 0, 10, 75 }, { 0, 10, 70 }, { 0, 90, 60 }, { 0, 90, 55 }, { 0, 90, 50 }, { 0, 90, 45 }, { 0, 90, 40 }, { 0, 10, 30 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 } }, { { 4, 0, 80 }, { 0, 90, 60 }, { 0, 90, 55 }, { 0, 90, 50 }, { 0, 90, 45 }, { 4, 100, 35 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 } }, { { 4, 0, 80 }, { 5, 0, 50 }, { 4, 100, 35 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 } }, { { 0, 10, 80 }, { 0, 10, 75 }, { 0, 10, 70 }, { 0, 10, 65 }, { 0, 10, 60 }, { 4, 100, 50 }, { 0, 10, 40 }, { 0, 10, 35 }, { 0, 10, 30 }, { 0, 10, 25 }, { 0, 10, 20 } }, { { 0, 90, 80 }, { 0, 90, 75 }, { 0, 90, 70 }, { 0, 90, 65 }, { 0, 90, 60 }, { 4, 100, 50 }, { 0, 10, 40 }, { 0, 10, 35 }, { 0, 10, 30 }, { 0, 10, 25 }, { 0, 10, 20 } }, { { 0, 90, 90 }, { 0, 90, 85 }, { 4, 100, 75 }, { 0, 20, 70 }, { 0, 10, 65 }, { 0, 10, 60 }, { 4, 0, 50 }, { 0, 80, 45 }, { 0, 90, 40 }, { 0, 90, 35 }, { 4, 100, 25 }, { 0, 15, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 0, 90, 90 }, { 0, 90, 85 }, { 5, 100, 75 }, { 0, 10, 70 }, { 0, 10, 65 }, { 0, 10, 60 }, { 5, 0, 50 }, { 0, 90, 45 }, { 0, 90, 40 }, { 0, 90, 35 }, { 5, 100, 25 }, { 0, 10, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 1, 100, 10, 25 }, { 0, 90, 90 }, { 0, 90, 85 }, { 0, 90, 80 }, { 1, 0, 30, 70 }, { 0, 90, 70 }, { 0, 90, 65 }, { 0, 90, 60 }, { 0, 70, 55 }, { 0, 50, 50 }, { 0, 70, 45 }, { 0, 90, 40 }, { 0, 90, 35 }, { 0, 90, 30 }, { 1, 100, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 2, 10, 80 }, { 0, 30, 80 }, { 0, 50, 75 }, { 0, 70, 70 }, { 0, 90, 65 }, { 0, 90, 60 }, { 2, 90, 40 }, { 0, 70, 40 }, { 0, 50, 35 }, { 0, 30, 30 }, { 0, 10, 25 }, { 0, 10, 20 } }, { { 2, 90, 90 }, { 0, 70, 90 }, { 0, 50, 85 }, { 0, 30, 80 }, { 0, 10, 75 }, { 0, 10, 70 }, { 2, 10, 60 }, { 0, 30, 60 }, { 0, 50, 55 }, { 0, 70, 50 }, { 0, 90, 45 }, { 0, 90, 40 }, { 2, 90, 30 }, { 0, 70, 30 }, { 0, 50, 25 }, { 0, 30, 20 }, { 0, 10, 15 }, { 0, 10, 10 } }, { { 1, 100, 15, 85 }, { 0, 10, 85 }, { 0, 10, 80 }, { 0, 10, 75 }, { 1, 0, 40, 60 }, { 0, 40, 55 }, { 0, 50, 50 }, { 0, 40, 45 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 } }, { { 1, 100, 15, 85 }, { 1, 0, 70, 85 }, { 0, 40, 82 }, { 0, 50, 77 }, { 0, 40, 72 }, { 0, 10, 60 }, { 0, 10, 55 }, { 0, 10, 50 }, { 0, 10, 45 }, { 0, 10, 40 }, { 1, 0, 15, 30 }, { 0, 40, 27 }, { 0, 50, 22 }, { 0, 40, 17 } }, { { 1, 100, 65, 85 }, { 2, 10, 75 }, { 0, 40, 70 }, { 0, 60, 65 }, { 1, 0, 35, 65 }, { 2, 90, 50 }, { 0, 60, 45 }, { 0, 40, 40 }, { 1, 100, 15, 35 }, { 0, 10, 15 }, { 0, 10, 20 }, { 0, 10, 30 }, { 0, 10, 35 } }, { { 1, 0, 75, 85 }, { 0, 60, 75 }, { 0, 50, 70 }, { 0, 60, 65 }, { 1, 100, 65, 85 }, { 2, 10, 70 }, { 0, 40, 65 }, { 0, 60, 60 }, { 1, 0, 35, 65 }, { 2, 90, 50 }, { 0, 60, 45 }, { 0, 40, 40 }, { 1, 100, 15, 35 }, { 0, 10, 15 }, { 0, 10, 20 }, { 0, 10, 30 }, { 0, 10, 35 } }, { { 0, 10, 20 }, { 0, 30, 25 }, { 0, 50, 30 }, { 0, 70, 35 }, { 0, 90, 40 }, { 0, 90, 45 }, { 0, 90, 50 }, { 0, 90, 55 }, { 0, 90, 60 }, { 0, 70, 65 }, { 0, 50, 70 }, { 0, 30, 75 }, { 0, 10, 80 } }, { { 0, 10, 20 }, { 0, 10, 25 }, { 0, 10, 30 }, { 0, 90, 70 }, { 0, 90, 75 }, { 0, 90, 80 } }, { { 6, 20, 80 }, { 6, 40, 75 }, { 8, 10, 100 } }, { { 6, 20, 55 }, { 6, 40, 50 }, { 6, 60, 45 } }, { { 6, 0, 80 }, { 6, 20, 75 }, { 6, 40, 70 }, { 6, 60, 35 }, { 6, 80, 25 }, { 6, 100, 20 } }, { { 1, 100, 15, 35 }, { 1, 100, 35, 65 }, { 1, 100, 65, 85 }, { 6, 0, 80 }, { 6, 20, 75 }, { 6, 40, 70 }, { 6, 60, 35 }, { 6, 80, 25 }, { 6, 100, 20 } }, { { 6, 20, 70 }, { 0, 50, 55 }, { 0, 40, 50 }, { 0, 60, 50 }, { 0, 50, 45 }, { 6, 60, 30 } }, { { 1, 100, 15, 40 }, { 1, 0, 60, 85 }, { 6, 20, 70 }, { 0, 50, 55 }, { 0, 40, 50 }, { 0, 60, 50 }, { 0, 50, 45 }, { 6, 60, 30 } }, { { 0, 10, 85 }, { 0, 10, 80 }, { 0, 10, 75 }, { 0, 10, 70 }, { 8, 10, 65 }, { 0, 90, 35 }, { 0, 90, 30 }, { 0, 90, 25 }, { 0, 90, 20 }, { 8, 90, 15 } }, { { 1, 100, 60, 90 }, { 1, 0, 10, 40 }, { 0, 10, 90 }, { 0, 10, 85 }, { 0, 10, 80 }, { 0, 10, 75 }, { 0, 10, 70 }, { 8, 10, 60 }, { 0, 90, 40 }, { 0, 90, 35 }, { 0, 90, 30 }, { 0, 90, 25 }, { 0, 90, 20 }, { 8, 90, 10 } }, { { 1, 0, 75, 85 }, { 0, 60, 75 }, { 0, 50, 70 }, { 0, 60, 65 }, { 1, 100, 65, 85 }, { 4, 0, 70 }, { 0, 40, 65 }, { 0, 60, 60 }, { 1, 0, 35, 65 }, { 4, 100, 50 }, { 0, 60, 45 }, { 0, 40, 40 }, { 1, 100, 15, 35 }, { 0, 10, 15 }, { 0, 10, 20 }, { 0, 10, 30 }, { 0, 10, 35 } }, { { 6, 60, 80 }, { 1, 0, 75, 85 }, { 1, 100, 65, 85 }, { 4, 0, 70 }, { 0, 40, 65 }, { 0, 60, 60 }, { 1, 0, 35, 65 }, { 4, 100, 50 }, { 0, 60, 45 }, { 0, 40, 40 }, { 1, 100, 15, 35 }, { 0, 10, 15 }, { 0, 10, 20 }, { 0, 10, 30 }, { 0, 10, 35 }, { 6, 60, 25 } }, { { 1, 100, 5, 35 }, { 6, 60, 20 }, { 0, 10, 35 }, { 0, 10, 25 }, { 0, 10, 15 }, { 0, 10, 5 }, { 1, 0, 35, 65 }, { 6, 40, 50 }, { 0, 90, 60 }, { 0, 90, 50 }, { 0, 90, 40 }, { 1, 100, 65, 95 }, { 6, 60, 80 }, { 0, 10, 65 }, { 0, 10, 75 }, { 0, 10, 85 }, { 0, 10, 95 } }, { { 1, 0, 15, 40 }, { 1, 100, 60, 85 }, { 2, 10, 70 }, { 0, 50, 55 }, { 0, 40, 50 }, { 0, 60, 50 }, { 0, 50, 45 }, { 2, 90, 30 } }, { { 0, 90, 90 }, { 0, 90, 85 }, { 0, 90, 80 }, { 0, 90, 75 }, { 0, 90, 70 }, { 0, 90, 65 }, { 5, 50, 50 }, { 0, 10, 35 }, { 0, 10, 30 }, { 0, 10, 25 }, { 0, 10, 20 }, { 0, 10, 15 }, { 0, 10, 10 } } };
	/**
	 * Nine one-based script numbers per stage that world 0 picks from; update subtracts 1 to index
	 * spawnScript.
	 */
	private static final byte[][] stagePools = { { 1, 2, 5, 8, 9, 13, 19, 20, 22 }, { 1, 2, 4, 5, 8, 20, 22, 23, 27 }, { 1, 3, 4, 6, 9, 12, 13, 19, 27 }, { 3, 5, 6, 10, 12, 14, 15, 21, 25 }, { 3, 6, 7, 10, 11, 15, 24, 26, 27 }, { 7, 10, 11, 12, 14, 16, 23, 24, 27 }, { 10, 11, 12, 14, 16, 26, 28, 31, 32 }, { 10, 15, 16, 17, 23, 24, 28, 30, 32 }, { 15, 16, 17, 18, 24, 28, 29, 30, 31 } };

	/**
	 * Number of spawn scripts; worlds 1 and 2 draw from all of them.
	 */
	private static final int spawnTypeCountFinal = spawnScript.length;
	/**
	 * segmentProgress counts segments into the current stage; lastSegment is the last segment
	 * index whose spawn already ran.
	 */
	private static int segmentProgress;
	private static int lastSegment;
	/**
	 * Ticks left to show the new-stage banner, set to 90 when a stage begins.
	 */
	private static int bannerTimer;
	/**
	 * Slot fields: 0 x, 1 world y, 2 vx, 3 vy, 4 ay, 5 kind, 6 state (0 resting, 1 pulled, 2
	 * thrown), 7 animation counter.
	 */
	private static int[][] projectiles = new int[24][8];
	private static boolean[] projectileActive = new boolean[24];
	/**
	 * Indexed by radius: 0 is the collection box, 1 the usual magnet range, 2 the larger one; 6553
	 * >> 8 is about 25 pixels.
	 */
	private static int[] hitRadiusX = { 1092, 6553, 17522 };

	private static int[] hitRadiusY = { 1024, 6150, 16384 };
	/**
	 * Eight coin sprites each shown for 6 updates, so a resting coin's counter cycles through 48.
	 */
	private static short[] coinFrames = { 114, 113, 113, 112, 112, 113, 113, 114 };
	private static int coinFrameCount = coinFrames.length * 6;
	/**
	 * Puff slots in screen coordinates: 0 x, 1 y, 2 effectFrames row, 3 age in paints.
	 */
	private static int[][] puffs = new int[4][4];
	private static boolean[] puffActive = new boolean[4];
	private static short[][] effectFrames = { { 118, 119, 118 }, { 120, 121, 120 }, { 122, 123, 122 } };

	/**
	 * Slot fields: 0 x, 1 y, 2 vx, 3 vy, 4 ax, 5 ay, 6 sprite, 7 flip; debrisFalling selects world
	 * y instead of screen y.
	 */
	private static int[][] debris = new int[16][8];
	private static boolean[] debrisActive = new boolean[16];
	private static boolean[] debrisFalling = new boolean[16];
	/**
	 * Hazard slots: 0 x, 1 world y of the top, 2 length downward.
	 */
	private static int[][] hazards = new int[8][3];
	private static boolean[] hazardActive = new boolean[8];
	/**
	 * Enemy slots: 0 type, 1 x, 2 world y, 3 vx, 4 vy, 6 frame or count, 7 direction, also used as
	 * the sprite flip.
	 */
	private static int[][] enemies = new int[16][8];
	private static boolean[] enemyActive = new boolean[16];
	private static boolean[] enemyFlip = new boolean[16];
	/**
	 * Frame lists for enemy types 1, 3 and 2 in that order.
	 */
	private static short[] enemyFrames = { 131, 132, 133, 134, 134, 134 };
	private static short[] enemyFramesAlt = { 124, 125, 127, 126, 125, 124 };
	private static short[] enemyFramesAlt2 = { 128, 129, 130, 129 };

	/**
	 * 0 fly-by, 1 descent, 2 firing, 3 stunned, 4 sinking and open to contact, 5 rising back, 6
	 * leaving upward, 7 falling at the end.
	 */
	private static int bossState;
	private static int bossTimer;
	/**
	 * Counts updateBoss calls and drives both the beat and the bob through sineTable.
	 */
	private static int tick;
	/**
	 * Boss position in screen space, 8.8 fixed point.
	 */
	private static int bossX;
	private static int bossY;
	/**
	 * 2 while the fly-by moves left, 0 once it has turned to move right.
	 */
	private static int bossMode = 2;
	/**
	 * The boss shows its firing face (sprite 147) for 30 ticks after each shot.
	 */
	private static boolean bossShooting;
	private static int shootTimer;
	/**
	 * Shake of the boss sprite alone, separate from the screen shake.
	 */
	private static int shakeCount;
	private static int shakeX;
	private static int shakeY;
	private static int shakeDuration;
	private static int shakeAmplitude;
	/**
	 * Deflected shots absorbed in states 2 and 3 before the boss drops into state 4.
	 */
	private static int shotsLeft = 2;
	/**
	 * Contacts in state 4 needed before the boss leaves and state 34 begins.
	 */
	private static int hitsToBoss = 3;
	private static int patternIndex;
	/**
	 * Ticks each pattern runs before another is chosen at random.
	 */
	private static final short[] patternDurations = { 240, 240, 120, 120, 120 };
	/**
	 * Each step is [fire tick, shot kind, aim]; steps must stay in ascending tick order, since
	 * updateBoss stops scanning at the first step still in the future.
	 */
	private static final short[][][] patterns = { { { 90, 0, 0 }, { 135, 0, 0 }, { 180, 0, 0 }, { 225, 1, 0 } }, { { 90, 0, 0 }, { 135, 0, 0 }, { 180, 0, 0 }, { 225, 1, 0 } }, { { 60, 0, 1 } }, { { 60, 1, 3 }, { 60, 0, 4 } }, { { 60, 0, 2 }, { 60, 1, 3 } } };
	/**
	 * beatPattern values pick the boss part sprite 149 + value.
	 */
	private static int beatIndex;
	private static byte[] beatPattern = { 3, 4, 5, 5, 6, 7, 1, 0, 0, 1, 2 };
	private static int beatCount;
	/**
	 * The assignment also sets beatCount, 30 * 11 / 10 = 33, which the static block reads.
	 */
	private static short[] sineTable = new short[beatCount = 30 * beatPattern.length / 10];
	private static byte[] beatDurations = new byte[beatPattern.length];

	static {
		// step is 512 / 33 = 15, so the 33 samples walk 495 of the table's 512 entries; each is
		// scaled by 1536 and shifted down by 16.
		int step = 512 / beatCount;
		for (int index = 0; index < beatCount; index++) {
			sineTable[index] = (short)(1536 * Assets.sine[index * step % 512] >> 16);
		}
		for (int beat = 0; beat < beatPattern.length; beat++) {
			// (beat + 1) * 3 - beat * 3, so every duration is 3 and beatIndex is recomputed every
			// third tick.
			beatDurations[beat] = (byte)((beat + 1) * 30 / 10 - beat * 30 / 10);
		}
	}

	/**
	 * Shot slots in screen coordinates: 0 kind (0 and 1 from the boss, 2 deflected), 1 sprite, 2
	 * age, 3 x, 4 y, 5 vx, 6 vy.
	 */
	private static int[][] shots = new int[8][7];
	private static boolean[] shotActive = new boolean[16];
	/**
	 * Screen shake: paint adds shakeOffsetX and shakeOffsetY to world-drawn sprites while
	 * shakeAmount runs down.
	 */
	private static boolean shakeActive;
	static int shakeOffsetX;
	static int shakeOffsetY;
	private static int shakeAmount;
	/**
	 * Trail slots: 0 x, 1 y, 2 alpha, 3 vy, 4 alpha drop per update, 5 sprite, 6 flip.
	 */
	private static int[][] trails = new int[4][7];
	private static boolean[] trailActive = new boolean[4];
	/**
	 * distance / 160 * 320 >> 13; one segment of 81920 gives 512 * 320 >> 13 = 20.
	 */
	private static int heightMeters = 0;
	/**
	 * Coins of this run not yet banked; accepting an offer subtracts its price here.
	 */
	private static int runCoins = 0;
	/**
	 * Rocket pickups collected; the third calls Rocket.reset and starts over at 0.
	 */
	private static int rocketCount = 0;

	/**
	 * fontHeights[1] / 3 doubled, so a font height of 10 gives 6.
	 */
	private static final int lineHeight = TextRenderer.fontHeights[1] / 3 << 1;

	private static final int comboY = 20 + (lineHeight << 1);

	/**
	 * Centre plus half the width of "0 HIT", the x drawHud uses for " HIT"; the count is drawn
	 * that width further left.
	 */
	private static final int comboX = 64 + (TextRenderer.measureWidth(1, "0 HIT", -1) >> 1);

	private static final int comboLabelX = 64 + (TextRenderer.measureWidth(1, "COMBO", -1) >> 1);
	/**
	 * weaponTypes lists item indices above 0 with a count; weaponReady[i] is 0 when slot i can be
	 * used now.
	 */
	private static boolean hasWeapons;
	private static int weaponCount;
	private static int[] weaponReady;
	/**
	 * Slot corners, laid out by setupWeapons along the bottom edge.
	 */
	private static short[] slotX;
	private static short[] slotY;
	private static int selectedWeapon;
	private static int[] weaponTypes;
	/**
	 * Slot size computed from the item icons when setupWeapons loads.
	 */
	private static int slotWidth = 0;
	private static int slotHeight = 0;
	static boolean scoreSaved;
	/**
	 * Results of the last saveResults, public for other screens.
	 */
	public static int metersTraveled;
	public static int coinsCollected;
	public static int maxCombo;

	/**
	 * Pending mode takes effect at the start of the next update.
	 */
	static void requestMode(int mode)
	{
		pendingMode = mode;
		modeChanged = true;
	}

	/**
	 * Prepares whichever state GameCanvas.currentState now holds: 30 starts a run, 31 places the
	 * player for a stage, 32 clears every pool before play, 36 builds the offer message and 39
	 * loads the ending image.
	 */
	static void enterState() {
		transitioning = false;

		switch (GameCanvas.currentState) {
		// Full run start: loads images, resets run totals, then moves straight on to state 31.
		case 30:
			pendingMode = 0;
			menuMode = 0;
			stageIndex = Profile.startStage;
			world = Profile.startWorld;
			// Each extra-life item adds a life; one is spent in updatePlayer when a life is lost.
			lives = Profile.unlimitedLives ? 99 : 3 + Profile.itemCounts[0];
			Assets.reset();
			Assets.unloadImages();
			Assets.loadImage(26);
			Assets.loadImage(9);
			Assets.loadImage(27);
			Assets.loadImage(24);
			Assets.loadImage(31);
			Assets.loadImage(33);
			Assets.loadImage(34);
			Assets.loadImage(35);
			Assets.loadImage(38);
			Assets.loadImage(39);
			// One player image per character, at 28 plus Profile.character.
			Assets.loadImage(28 + Profile.character);
			Assets.loadImage(32);
			Assets.loadImage(37);
			Assets.loadImage(23);
			Assets.loadImage(36);
			Assets.loadImage(25);
			// Tinting must follow finishLoading, since it works on the loaded images 9 and 27.
			Assets.finishLoading(true);
			Assets.tintImage(9, palettes[world][1]);
			Assets.tintImage(27, palettes[world][0]);

			resumeAllowed = true;
			phaseTicks = 0;
			playerPhase = 0;
			posX = 16384; posY = 35328; velX = 0; velY = 0;
			hasDrone = false; recoilTimer = 0; shieldTimer = 0;
			runCoins = 0; rocketCount = 0; coinsCollected = 0;
			offerAccepted = false; pendingFinish = false;

			// true makes setupWeapons measure the icon slot size as well as list the weapons.
			setupWeapons(true);
			MusicPlayer.stop();
			MusicPlayer.play((byte)1, true, 0);
			GameCanvas.setState(31);
			return;
		// Stage start or restart after a lost life: clears combo and scroll state and places the
		// player.
		case 31:
			for (int trail = 0; trail < 4; trail++) trailActive[trail] = false;
			heightMeters = 0;
			segmentProgress = 0;
			comboCount = 0;
			maxCombo = 0;
			comboTimer = 0;
			// World 2 scrolls at 1152 per tick, others at 768.
			scrollSpeed = world == 2 ? 1152 : 768;
			bossFight = false;

			// Stage 0 starts from the waiting pose; later stages resume on the right wall one
			// segment before the stage boundary.
			if (stageIndex == 0) {
				playerPhase = 0; posX = 16384; posY = 35328;
				lastSegment = 0; distance = 0;
			} else {
				playerPhase = 2; posX = 28672; posY = 34304;
				facing = 0;
				// Worked case, stageIndex 2: lastSegment is 41 - 1 = 40 and distance 40 * 81920;
				// the next segment crossing gives segment 41, the first of stage 2.
				distance = (lastSegment = stageOffsets[stageIndex] - 1) * 5 << 14;
				stageIndex = (byte)(stageIndex - 1);
				// stageIndex steps back to 1 with segmentProgress at 22 of 23, so that crossing
				// fills segmentProgress to 23 and update advances to stage 2 with its banner.
				segmentProgress = stageSizes[stageIndex] - 1;
			}

			heightMeters = distance / 160 * 320 >> 13;
			activeLayers = layerIds.length;
			// Starts the 3000 ms wait of state 31.
			lastTimeMs = System.currentTimeMillis();
			return;
		// Play begins: menus closed, 30 fps, and every pool of hazards, coins, enemies, debris and
		// trails cleared.
		case 32:
			transitioning = true; modeChanged = false; pendingMode = 0; menuMode = 0;
			GameCanvas.setFps(30);
			GameCanvas.musicHold = true;
			// Only a fresh start launches the phase 1 arc from the centre; a resumed stage keeps
			// the wall pose from state 31.
			if (playerPhase == 0) {
				phaseTicks = 0; playerPhase = 1;
				posX = 16384; posY = 36864; velX = baseSpeed; velY = -768; facing = 0;
			}
			for (int hazard = 0; hazard < 8; hazard++) hazardActive[hazard] = false;
			for (int projectile = 0; projectile < 24; projectile++) projectileActive[projectile] = false;
			for (int enemy = 0; enemy < 16; enemy++) enemyActive[enemy] = false;
			for (int piece = 0; piece < 16; piece++) debrisActive[piece] = false;
			for (int trail = 0; trail < 4; trail++) trailActive[trail] = false;
			Rocket.active = false; shakeActive = false;
			lastTimeMs = System.currentTimeMillis();
			return;
		case 33:
			return;
		case 34:
			return;
		case 35:
			requestMode(3);
			return;
		// Offers the highest stage between Profile.unlockedStage and stageIndex whose price, 200 +
		// 50 per stage, the banked plus run coins strictly exceed.
		case 36:
		{
			noOffer = 1;
			offerStage = Profile.unlockedStage; offerPrice = 200 + stageIndex * 50;
			offerAccepted = false; textTick = 0;

			// Later levels overwrite earlier ones, so the last affordable one wins. Example:
			// unlockedStage 0, stageIndex 3, 320 coins: stage 1 costs 250, stage 2 costs 300,
			// stage 3 costs 350, so stage 2 is offered for 300, shown as 3.
			for (int level = Profile.unlockedStage; level < stageIndex; level++) {
				if (Profile.coinBank + runCoins > 200 + (level + 1) * 50) {
					offerPrice = 200 + (level + 1) * 50; noOffer = 0; offerStage = level + 1;
				}
			}
			if (noOffer == 0) {
				// Template 108 must hold an X, replaced by the stage number, and a Z, replaced by
				// the price; without them indexOf gives -1 and substring throws.
				int markIndex = GameCanvas.menuStrings[108].indexOf("X");
				String levelBefore = GameCanvas.menuStrings[108].substring(0, markIndex);
				String messageAfter = GameCanvas.menuStrings[108].substring(markIndex + 1, GameCanvas.menuStrings[108].length());
				String message = new StringBuffer().append(levelBefore).append(offerStage + 1).append(messageAfter).toString();
				markIndex = message.indexOf("Z");
				levelBefore = message.substring(0, markIndex);
				messageAfter = message.substring(markIndex + 1, message.length());
				message = new StringBuffer().append(levelBefore).append(offerPrice).append(messageAfter).toString();
				messageLines = new String[] { message };
				requestMode(4);
			} else {
				// No affordable stage: template 109 shows the price of the current stage, 200 +
				// stageIndex * 50, and no wheel is opened.
				int markIndex = GameCanvas.menuStrings[109].indexOf("X");
				String levelBefore = GameCanvas.menuStrings[109].substring(0, markIndex);
				String messageAfter = GameCanvas.menuStrings[109].substring(markIndex + 1, GameCanvas.menuStrings[109].length());
				String message = new StringBuffer().append(levelBefore).append(offerPrice).append(messageAfter).toString();
				messageLines = new String[] { message };
				requestMode(0);
			}
			// Wraps the message to 112 pixels; the row count centres it.
			byte rows = TextRenderer.wrapLines(messageLines, 112, 0, -1);
			textOffsetY = rows * TextRenderer.fontHeights[0] >> 1;
			break;
		}
		// Ending screen: only the ending image and a few shared images are loaded, and music
		// stops.
		case 39:
			Assets.unloadImages();
			Assets.loadImage(9); Assets.loadImage(38); Assets.loadImage(44); Assets.loadImage(23);
			Assets.finishLoading(false);
			MusicPlayer.stop(); introDone = false; endTicks = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Runs one tick: applies a pending menu, runs an open menu and returns, or advances the
	 * current state.
	 */
	static void update() {
		if (modeChanged) {
			modeChanged = false;
			// Mode 1 builds the pause wheel; modes 2 to 4 build two-row wheels, differing in row
			// order, title string and height.
			if ((menuMode = pendingMode) == 1) {
				pauseMenu = new byte[pauseRows.length][];
				int rows = 0;
				pauseMenu[rows++] = pauseRows[0];
				pauseMenu[rows++] = pauseRows[1];
				// The vibration row exists only on devices where GameCanvas.vibrating is set,
				// which shifts the last row's index.
				if (GameCanvas.vibrating) {
					pauseMenu[rows++] = pauseRows[2];
				}
				pauseMenu[rows++] = pauseRows[3];

				OptionWheel.init(GameCanvas.menuStrings, pauseMenu, (byte)-1, (short)64, (short)80, 0, rows, 3, 1, 0, 0, -1, 16);
				OptionWheel.wrap = true;

				// Row 1 starts at the current volume; the vibration row starts at 0 when vibration
				// is enabled.
				OptionWheel.selections[1] = (byte)MusicPlayer.volume;
				if (GameCanvas.vibrating) {
					OptionWheel.setSelection(2, GameCanvas.vibrationEnabled ? 0 : 1);
				}
			} else if (menuMode == 2) {
				OptionWheel.init(GameCanvas.menuStrings, noYesRows, (byte)21, (short)64, (short)80, 0, noYesRows.length, 3, 1, 0, 0, -1, 16);
				OptionWheel.wrap = false;
			} else if (menuMode == 3) {
				OptionWheel.init(GameCanvas.menuStrings, yesNoRows, (byte)39, (short)64, (short)80, 0, yesNoRows.length, 3, 1, 0, 0, -1, 16);
				OptionWheel.wrap = false;
			} else if (menuMode == 4) {
				OptionWheel.init(GameCanvas.menuStrings, yesNoRows, (byte)-1, (short)64, (short)100, 0, yesNoRows.length, 3, 1, 0, 0, -1, 16);
				OptionWheel.wrap = false;
			}
		}

		// While any menu is open gameplay does not advance; frameCount is stepped back once per
		// update.
		if (menuMode != 0) {
			GameCanvas.frameCount--;
			// Back key or soft key 1: closes the pause wheel and saves, or returns from the
			// confirmation to the pause wheel; other modes ignore it.
			if (GameCanvas.pollKey((byte)6, true) || GameCanvas.wasSoftKeyTapped(1)) {
				if (menuMode == 1) {
					requestMode(0);
					RecordStorage.saveData(1); return;
				}
				if (menuMode == 2) {
					requestMode(1);
					return;
				}
				return;
			}
			OptionWheel.updateState();
			if (OptionWheel.done) {
				switch (menuMode) {
				case 1:
					// Cursor 0 resumes; the last row opens the quit confirmation.
					if (OptionWheel.cursor == 0) { requestMode(0); RecordStorage.saveData(1); }
					if (OptionWheel.cursor == OptionWheel.itemCount - 1) { requestMode(2); RecordStorage.saveData(1); return; }
					break;
				case 2:
					if (OptionWheel.cursor == 0) { requestMode(1); }
					if (OptionWheel.cursor == 1) {
						// Quitting with a stage still locked goes through the offer first, with
						// pendingFinish set so the run then ends.
						if (Profile.unlockedStage < stageIndex) {
							pendingFinish = true; GameCanvas.setState(36);
							return;
						}
						saveResults(); GameCanvas.setState(9);
						return;
					}
					break;
				case 3:
					// Cursor 0 replays the stage through state 31; cursor 1 saves and ends via the
					// offer or state 37.
					if (OptionWheel.cursor == 0) { requestMode(0); GameCanvas.setState(31); return; }
					if (OptionWheel.cursor == 1) {
						RecordStorage.saveData(0);
						requestMode(0);
						if (Profile.unlockedStage < stageIndex) {
							GameCanvas.setState(36);
							return;
						}
						GameCanvas.setState(37);
						return;
					}
					break;
				case 4:
					// Cursor 0 accepts the offer.
					if (OptionWheel.cursor == 0) {
						// Accepting the offer spends the price out of this run's coins;
						// saveResults then unlocks the stage because offerAccepted is set.
						runCoins -= offerPrice;
						offerAccepted = true;
					}
					requestMode(0);
					GameCanvas.setState(37);
					// With pendingFinish set the run is banked and state 9 entered; otherwise the
					// run stays in state 37.
					if (pendingFinish) { saveResults(); GameCanvas.setState(9); }
					else { pendingFinish = false; GameCanvas.setState(37); }
					messageLines = null;
					break;
				default:
					break;
				}
				return;
			}
			// Row 1 is the volume: 0 switches music off, other values set the volume and restart
			// the track matching bossFight.
			if (OptionWheel.changed) {
				if (OptionWheel.cursor == 1) {
					MusicPlayer.enabled = OptionWheel.selections[OptionWheel.cursor] != 0;
					MusicPlayer.volume = OptionWheel.selections[OptionWheel.cursor];
					MusicPlayer.stop();
					if (MusicPlayer.enabled) {
						MusicPlayer.play((byte)(!bossFight ? 1 : 2), true, 0);
					}
				}

				// The vibration row is second from last; selection 0 means on, and a short
				// vibration confirms it.
				if ((GameCanvas.vibrating) && (OptionWheel.cursor == OptionWheel.itemCount - 2)) {
					GameCanvas.vibrationEnabled = OptionWheel.selections[(OptionWheel.itemCount - 2)] == 0;
					if (GameCanvas.vibrationEnabled) GameCanvas.vibrate(150);
				}
			}
			return;
		}
		switch (GameCanvas.currentState) {
		// Waits 3000 ms after entering the state and for paint to finish the letter animation,
		// then moves to play.
		case 31:
			activeLayers = layerIds.length;

			if (System.currentTimeMillis() - lastTimeMs > 3000L && introTicks == 0) {
				if (playerPhase == 0) {
					// A fresh start bursts 16 particles from the player's feet.
					for (int coin = 0; coin < 16; coin++) {
						int liveTime = 273 + GameCanvas.randomBelow(409);
						int spread = GameCanvas.randomBelow(OptionWheel.sparkSpread);
						int angle = 512 + (-90 + GameCanvas.randomBelow(180)) % 512;
						int offsetX = -spread * Assets.sine[angle % 512] >> 16;
						int offsetY = -spread * Assets.sine[(angle + 127) % 512] >> 16;
						Assets.spawnParticle(offsetX + 16384, posY, offsetX, offsetY, 0, 64, liveTime, liveTime, (byte)10, 16777164, (byte)0, false);
					}
				}
				GameCanvas.setState(32);
				int spreadY = 2;
				int spreadX = 4;
				int originY = 20480;
				int originX = 16384;
				// Eight angles 32 apart, each spawned in both directions, give 16 particles round
				// the point.
				for (int particle = 0; particle < 8; particle++) {
					int angle = (particle << 5) + (GameCanvas.randomRange(-16, 16) + 512) % 512;
					int speedX = -spreadX * Assets.sine[angle % 512] << 8 >> 16;
					int speedY = -spreadY * Assets.sine[(angle + 127) % 512] << 8 >> 16;
					Assets.spawnParticle(originX, originY, speedX, speedY, 0, 0, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
					Assets.spawnParticle(originX, originY, -speedX, -speedY, 0, 0, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
				}
				return;
			}
			break;
		case 32:
		{
			// Hit pause freezes this tick entirely, scroll included.
			if (hitPause > 0) { hitPause--; return; }
			if (playerPhase < 8) {
				heightMeters = (distance += scrollSpeed) / 160 * 320 >> 13;
			}
			if (bannerTimer > 0) bannerTimer--;
			// Segment index of the top screen row, rounded down; each new one triggers the spawn
			// for the segment just above view.
			int progress = (distance + 40960) / 81920;
			if (progress > lastSegment) {
				lastSegment = progress;
				segmentProgress++;
				// Every segment gets a script except the last segment of the last stage.
				if (stageIndex < stageCount - 1 || stageIndex == stageCount - 1 && segmentProgress < stageSizes[stageIndex] - 1) {
					int script = 0;
					if (world == 0) {
						script = stagePools[stageIndex][GameCanvas.randomBelow(stagePools[stageIndex].length)] - 1;
					} else if (world == 1 || world == 2) {
						script = GameCanvas.randomBelow(spawnTypeCountFinal);
					}
					// Mirrored when the player is on the right wall or moving right, so layouts
					// flip relative to the player.
					boolean mirrored = posX != 28672 && velX <= 0 ? false : true;
					for (int entry = 0; entry < spawnScript[script].length; entry++) {
						int spawnX;
						// Example x percent 90: unmirrored 4096 + 22118 = 26214 (102 pixels),
						// mirrored 4096 + 2457 = 6553 (25 pixels).
						if (mirrored) spawnX = 4096 + 24576 * (100 - spawnScript[script][entry][1]) / 100;
						else spawnX = 4096 + 24576 * spawnScript[script][entry][1] / 100;
						// y percent measured up from the top screen row, so everything lands in
						// the segment just out of view.
						int spawnY = distance + 40960 + 81920 * (spawnScript[script][entry][2]) / 100;
						if (spawnScript[script][entry][0] == 0) {
							spawnProjectile(0, 0, spawnX, spawnY, 0, 0, 0);
						}
						else if (spawnScript[script][entry][0] == 1) {
							// Entry {1, 100, 33, 66}: length 81920 * 33 / 100 = 27033 and x 28672,
							// exactly the right-wall position hazards must match.
							int length = 81920 * (spawnScript[script][entry][3] - spawnScript[script][entry][2]) / 100;
							int top = spawnY + length;
							// First free of the 8 hazard slots; when all are busy the hazard is
							// dropped.
							for (int hazard = 0; hazard < 8; hazard++) {
								if (!hazardActive[hazard]) {
									hazards[hazard][0] = spawnX;
									hazards[hazard][1] = top; hazards[hazard][2] = length; hazardActive[hazard] = true;
									break;
								}
							}
						} else if (spawnScript[script][entry][0] == 2) {
							spawnEnemy(0, spawnX, spawnY, 0);
						} else if (spawnScript[script][entry][0] == 4) {
							// Enemy direction points toward the centre: 0 from the left half, 2
							// from the right.
							spawnEnemy(1, spawnX, spawnY, spawnX < 16384 ? 0 : 2);
						} else if (spawnScript[script][entry][0] == 5) {
							// Type 5 entries also drop a falling debris piece at the centre line
							// at the same height.
							spawnDebris(163, 16384, spawnY, 0, 0, 0, 0, 0, true);
							spawnEnemy(2, spawnX, spawnY, GameCanvas.timeTicks % 2 == 0 ? 0 : 2);
						} else if (spawnScript[script][entry][0] == 6) {
							spawnEnemy(3, spawnX, spawnY, GameCanvas.timeTicks % 2 == 1 ? 0 : 2);
						} else if (spawnScript[script][entry][0] == 8) {
							spawnEnemy(6, spawnX, spawnY, spawnX < 16384 ? 0 : 2);
						} else if (spawnScript[script][entry][0] == 9) {
							spawnEnemy(8, spawnX, spawnY, spawnX < 16384 ? 0 : 2);
						}
					}
				}
				// World 0 stage end: next stage, banner and save; finishing the last stage moves
				// to state 33.
				if (world == 0 && segmentProgress == stageSizes[stageIndex]) {
					if (stageIndex < stageCount) {
						stageIndex = (byte)(stageIndex + 1);
						segmentProgress = 0; bannerTimer = 90;
						RecordStorage.saveData(0);
						if (stageIndex == stageCount) {
							GameCanvas.setState(33);
						}
					}
					// Frees images of layers already scrolled away, keeping image 9.
					for (int layer = 0; layer < layerIds.length; layer++) {
						if (layer < activeLayers || layerIds[layer] == 9) continue;
						Assets.images[layerIds[layer]] = null;
					}
				}
				// Random pickup per segment: one in four in worlds 0 and 1, one in two in world 2;
				// kind 0 rolls place nothing.
				if (stageIndex < stageCount && (GameCanvas.randomBelow(4) == 0 && world < 2 || GameCanvas.randomBelow(2) == 0 && world == 2)) {
					int kind = GameCanvas.randomBelow(5);
					// While phase 5 runs, a kind 3 roll becomes kind 1 or kind 0.
					if (playerPhase == 5 && kind == 3) kind = GameCanvas.randomBelow(2) == 0 ? 1 : 0;
					if (kind > 0 && !Rocket.active)
						spawnProjectile(kind, 0, 4096 + GameCanvas.randomBelow(24576), distance + 40960 + 81920 * (GameCanvas.randomBelow(100)) / 100, 0, 0, 0);
				}
			}
			// Trails, player, hazards, enemies and coins update in this order each tick, then
			// Rocket.
			updateTrails();
			updatePlayer();
			updateHazards(); updateEnemies();
			updateProjectiles();
			Rocket.update();
			// Back key or right soft key opens the pause wheel.
			if (!GameCanvas.pollKey((byte)6, true) && !GameCanvas.wasRightSoftKeyTapped(1)) {
				break;
			}
			requestMode(1);
			return;
		}
		case 33:
			// Same per-tick play as state 32 but without spawning; the boss starts once Rocket has
			// finished.
			if (hitPause > 0) { hitPause--; return; }
			if (playerPhase < 8) {
				heightMeters = (distance += scrollSpeed) / 160 * 320 >> 13;
			}
			if (bannerTimer > 0) bannerTimer--;
			updateTrails();
			updatePlayer();
			updateHazards(); updateEnemies();
			updateProjectiles();
			if (GameCanvas.pollKey((byte)6, true) || GameCanvas.wasRightSoftKeyTapped(1)) {
				requestMode(1);
			}
			if (!bossFight) {
				Rocket.update();
				// Reloads only the images the boss fight needs, then resets every boss field and
				// the shot pool.
				if (!Rocket.active) {
					Assets.unloadImages();
					Assets.reloading = true;
					for (int layer = 0; layer < activeLayers; layer++) Assets.loadImage(layerIds[layer]);
					Assets.loadImage(24);
					Assets.loadImage(33);
					Assets.loadImage(34);
					Assets.loadImage(28 + Profile.character);
					Assets.loadImage(31);
					Assets.loadImage(37);
					Assets.loadImage(23);
					Assets.loadImage(25);
					Assets.loadImage(40);
					Assets.loadImage(41);
					Assets.loadImage(42);
					Assets.finishLoading(true);
					MusicPlayer.stop();
					MusicPlayer.play((byte)2, true, 0);
					bossFight = true;
					bossState = 0; bossTimer = 0;
					tick = 0; beatIndex = 0;
					bossShooting = false; shootTimer = 0;
					patternIndex = 0;
					bossMode = 2;
					shakeCount = 0; shakeX = 0; shakeY = 0; shakeDuration = 0; shakeAmplitude = 0;
					shotsLeft = 2; hitsToBoss = 3;
					// The boss starts at x 192 pixels, right of the screen, for its fly-by.
					bossX = 49152; bossY = 25600;
					for (int shot = 0; shot < 8; shot++) shotActive[shot] = false;
					return;
				}
				break;
			}
			updateBoss();
			// Shots move in screen space; ages drive the animation of kind 0.
			for (int shot = 0; shot < 8; shot++) {
				if (shotActive[shot]) {
					shots[shot][2]++;
					shots[shot][3] += shots[shot][5];
					shots[shot][4] += shots[shot][6];
					// Boss shots hitting the player within 17 pixels across and 16 pixels up or
					// down.
					if ((shots[shot][0] == 1 || shots[shot][0] == 0) && shots[shot][3] - posX < 4369 && shots[shot][3] - posX > -4369 && shots[shot][4] - posY < 4096 && shots[shot][4] - posY > -4096) {
						shotActive[shot] = false;
						// Kind 0 shots always hit; kind 1 shots are knocked back while the player
						// is in phase 3 or 5.
						if (playerPhase != 3 && playerPhase != 5 || shots[shot][0] == 0) {
							if (playerPhase < 8) {
								// A drone absorbs the hit and is lost; without one, launchBounce
								// throws the player out.
								if (hasDrone) {
									hitPause = 3;
									int hitX = shots[shot][3] + posX >> 1;
									int hitY = shots[shot][4] + posY >> 1;
									GameCanvas.vibrate(50); startShake(4, true);
									spawnPuff(hitX, hitY);
									int side;
									if (posX < shots[shot][3]) {
										side = -GameCanvas.randomBelow(512);
									} else {
										side = GameCanvas.randomBelow(512);
									}
									spawnWhiteSparks(hitX, hitY, 5);
									spawnDebris(93, posX, posY, side, -768, 0, 128, 0, false);
									hasDrone = false;
									recoilTimer = 90;
									// Pushes an active combo straight into its blinking end phase.
									if (comboCount > 0 && comboTimer < 150) comboTimer = 150;
								} else {
									int hitX = shots[shot][3] + posX >> 1;
									int hitY = shots[shot][4] + posY >> 1;
									GameCanvas.vibrate(150); startShake(8, true);
									spawnSparks(hitX, hitY, 5);
									launchBounce();
								}
							}
						} else {
							// a dashing player knocks the shot back at the boss
							hitPause = 3;
							int hitX = shots[shot][3] + posX >> 1;
							int hitY = shots[shot][4] + posY >> 1;
							GameCanvas.vibrate(50); startShake(4, true);
							spawnPuff(hitX, hitY);
							spawnSparks(hitX, hitY, 5);
							// A knock-back counts as a combo hit, starting a new combo if the old
							// one had passed 150.
							if (comboTimer > 150) comboCount = 0;
							comboTimer = 0;
							if (++comboCount > maxCombo) maxCombo = comboCount;
							// The returned shot is kind 2 at twice the speed in the opposite
							// direction: (0, 376) becomes (0, -752).
							spawnShot(shots[shot][3], shots[shot][4], -shots[shot][5] << 1, -shots[shot][6] << 1, 2, shots[shot][1]);
						}
					}
					// Only states 2 and 3 take hits; shotsLeft goes 2, 1, 0, so the third hit
					// resets it to 2 and sends the boss to state 4.
					if (shots[shot][0] == 2 && shots[shot][3] - bossX < 4369 && shots[shot][3] - bossX > -4369 && shots[shot][4] - bossY < 4096 && shots[shot][4] - bossY > -4096 && (bossState == 2 || bossState == 3)) {
						bossTimer = 0;
						if (shotsLeft-- == 0) { shotsLeft = 2; bossState = 4; }
						else { bossState = 3; }
						shotActive[shot] = false;
						spawnSparks(shots[shot][3] + bossX >> 1, shots[shot][4] + bossY >> 1, 5);
						if (comboTimer > 150) comboCount = 0;
						shakeCount = 15; shakeDuration = 15; shakeAmplitude = 5;
						comboTimer = 0;
						if (++comboCount > maxCombo) maxCombo = comboCount;
					}
					// Shots leaving the 128 by 160 screen are freed.
					if (shots[shot][3] < 0 || shots[shot][3] > 32768 || shots[shot][4] < 0 || shots[shot][4] > 40960) {
						shotActive[shot] = false;
					}
				}
			}
			return;
		// After the boss leaves: scroll and the player continue while updateBoss runs the ending.
		case 34:
			if (hitPause > 0) { hitPause--; return; }
			if (playerPhase < 8) {
				heightMeters = (distance += scrollSpeed) / 160 * 320 >> 13;
			}
			updateTrails();
			updatePlayer();
			updateBoss();
			return;
		case 35:
			return;
		case 36:
			// Confirm keys or soft key 0 decline the offer while no wheel is open.
			if (menuMode == 0 && (GameCanvas.pollKey((byte)5, true) || GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.wasSoftKeyTapped(0))) {
				offerAccepted = false; messageLines = null;
				if (pendingFinish) {
					saveResults(); GameCanvas.setState(9);
					return;
				}
				pendingFinish = false; GameCanvas.setState(37);
				return;
			}
			break;
		case 37:
			if (GameCanvas.pollKey((byte)5, true) || GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.wasSoftKeyTapped(0)) {
				saveResults(); GameCanvas.setState(9); return;
			}
			break;
		case 39:
			// endTicks only counts once paint has finished the reveal.
			if (introDone) endTicks++;
			if (GameCanvas.pollKey((byte)5, true) || GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.wasSoftKeyTapped(0)) {
				// Marks the ending as seen before banking, so saveResults stores it.
				Profile.endingSeen = true;
				saveResults();
				GameCanvas.setState(9);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the current state, then any open menu except the offer, then particles; paint also
	 * advances debris, puffs, shake and the combo timer.
	 */
	static void paint(DrawUtil gfx)
	{
		switch (GameCanvas.currentState) {
		case 31:
		{
			drawBackground(gfx); drawHud(gfx); drawTrails(gfx); drawPlayer(gfx);
			// Letters are laid left to right from the x that centres the whole string.
			int letterStart = 64 - (TextRenderer.measureWidth(1, GameCanvas.menuStrings[37], -1) >> 1);
			// Offset size falls from 72 to 0 as frameCount rises, so the letters settle after 72
			// frames.
			introTicks = Math.max(0, 72 - GameCanvas.frameCount);

			for (int letter = 0; letter < GameCanvas.menuStrings[37].length(); letter++) {
				int letterX = 0; int letterY = 0;
				if (introTicks > 0) {
					// Each letter is 16 steps further round the table, so the letters swirl out of
					// phase.
					int angle = ((GameCanvas.frameCount << 3) + (letter << 4)) % 512;
					letterX = -introTicks * Assets.sine[angle % 512] >> 16;
					letterY = -introTicks * Assets.sine[(angle + 127) % 512] >> 16;
				}
				TextRenderer.drawText(gfx, 1, GameCanvas.menuStrings[37].substring(letter, letter + 1), letterStart + letterX, letterY + 80, -1, 6, -1);
				letterStart += TextRenderer.measureWidth(1, GameCanvas.menuStrings[37].substring(letter, letter + 1), -1);
			}
			break;
		}
		case 32:
		case 33:
			updateShake(); drawBackground(gfx); drawHud(gfx); Rocket.draw();
			drawHazards(gfx);

			for (int enemy = 0; enemy < 16; enemy++) {
				// Enemies are drawn from 20 pixels above the top row so they slide into view.
				if (enemyActive[enemy] && enemies[enemy][2] - 5120 < distance + 40960) {
					int drawX = (enemies[enemy][1] >> 8) + shakeOffsetX;
					int drawY = (distance - enemies[enemy][2] + 40960 >> 8) + shakeOffsetY;

					switch (enemies[enemy][0]) {
					case 0: drawSprite(115 + enemies[enemy][6], drawX, drawY, 0); break;
					case 1:
						drawSprite(enemyFrames[enemies[enemy][6]], drawX, drawY, enemies[enemy][7]);
						// Frame index 3 of type 1 adds an overlay sprite, the same frame that
						// spawns a type 5 enemy.
						if (enemies[enemy][6] == enemyFrames.length - 3) drawSprite(135, drawX, drawY, enemies[enemy][7]);
						break;
					case 2: drawSprite(enemyFramesAlt2[enemies[enemy][6]], drawX, drawY, enemies[enemy][7]); break;
					case 3: drawSprite(enemyFramesAlt[enemies[enemy][6]], drawX, drawY, enemies[enemy][7]); break;
					case 5: drawSprite(136, drawX, drawY, enemies[enemy][7]); break;
					case 6:
						drawSprite(137, drawX, drawY, enemies[enemy][7]);
						// Type 6 switches sprite once its count reaches 3, when it has spawned its
						// type 7.
						if (enemies[enemy][6] < 3) drawSprite(138, drawX, drawY, enemies[enemy][7]);
						else drawSprite(139, drawX, drawY, enemies[enemy][7]);
						break;
					case 7: if (enemies[enemy][2] < distance + 40960) drawSprite(140, drawX, drawY, enemies[enemy][7]); break;
					default: break;
					}
				}
			}
			drawProjectiles();
			if (bossFight && bossState != 0) {
				drawBoss(gfx);
				for (int shot = 0; shot < 8; shot++) {
					if (shotActive[shot]) {
						if (shots[shot][0] == 0)
							drawSprite(shots[shot][1] + (shots[shot][2] >> 1) % 3, shots[shot][3] >> 8, shots[shot][4] >> 8, 0);
						else if (shots[shot][0] == 1 || shots[shot][0] == 2)
							drawSprite(shots[shot][1], shots[shot][3] >> 8, shots[shot][4] >> 8, 0);
					}
				}
			}
			drawTrails(gfx); drawPlayer(gfx); drawPuffs();
			// One white frame on the first frame of play.
			if (GameCanvas.currentState == 32 && GameCanvas.frameCount == 1) {
				gfx.setColor(-1); DrawUtil.fillRect(0, 0, 128, 160);
			}
			if (bannerTimer > 0) {
				// fade stays -1 until bannerTimer drops below 4; at 1 it is -1 + 15 = 14.
				int fade = -1; if (bannerTimer < 4) fade += 5 * (4 - bannerTimer);
				TextRenderer.drawText(gfx, 1, GameCanvas.menuStrings[40], 64, 80 - TextRenderer.fontHeights[0], fade, 65, -1);
				// anchor alternates between 131 and 387 on odd and even ticks.
				int anchor = 131; if (GameCanvas.timeTicks % 2 == 0) anchor += 256;
				TextRenderer.drawText(gfx, 1, new StringBuffer().append(GameCanvas.menuStrings[41]).append(stageIndex + 1).toString(), 64, 80, fade, anchor, -1);
			} else if (System.currentTimeMillis() - lastTimeMs < 3000L) {
				int anchor = 131; if (GameCanvas.timeTicks % 2 == 0) anchor += 256;
				TextRenderer.drawText(gfx, 1, GameCanvas.menuStrings[38], 64, 80, -1, anchor, -1);
			}
			// Weapon slots and soft keys only while no menu covers the screen.
			if (menuMode == 0) {
				drawWeapons(gfx);
				GameCanvas.drawSoftKeys(-1, -1, 31);
			}
			break;
		case 34:
			updateShake(); drawBackground(gfx); drawHud(gfx); Rocket.draw();
			drawTrails(gfx); drawPlayer(gfx); drawPuffs();
			drawBoss(gfx);
			break;
		case 35:
			drawBackground(gfx); drawHazards(gfx);
			drawProjectiles();
			// World 0 shows the remaining lives.
			if (world == 0) {
				gfx.setColor(-2013265920); DrawUtil.fillRect(8, 7, 112, 26);
				gfx.setColor(-1); drawSprite(89, 42, 20, 0);
				TextRenderer.drawText(gfx, 1, new StringBuffer().append("X ").append(lives).toString(), 86, 20, -1, 3, -1);
			}
			break;
		case 36:
		{
			drawBackground(gfx); Rocket.draw(); drawHazards(gfx); drawProjectiles();
			gfx.setColor(-2013265920); DrawUtil.fillRect(8, 7, 112, 26); DrawUtil.fillRect(0, 40, 128, 80);
			gfx.setAlpha(255);
			// Centres the message, and moves it up 10 pixels when the offer wheel is shown.
			int textY = 80 - textOffsetY;
			if (noOffer == 0) { OptionWheel.paint(gfx); textY -= 10; }
			if (messageLines != null) {
				TextRenderer.drawLines(gfx, 0, messageLines, 64, textY, 112, -1, Profile.lineSpacing, 3, 0, textTick++ << 1, false);
			}
			gfx.setColor(-1); drawSprite(113, 42, 20, 0);
			// Shows banked plus run coins, the amount the offer was judged on.
			TextRenderer.drawText(gfx, 1, new StringBuffer().append("X ").append(runCoins + Profile.coinBank).toString(), 86, 20, -1, 3, -1);
			GameCanvas.drawSoftKeys(29, -1, -1);
			break;
		}
		case 37:
			drawBackground(gfx); Rocket.draw(); drawHazards(gfx); drawProjectiles();
			TextRenderer.drawText(gfx, 1, GameCanvas.menuStrings[35], 64, 80, -1, 3, GameCanvas.frameCount);
			if (menuMode == 0) {
				GameCanvas.drawSoftKeys(29, -1, -1);
			}
			break;
		case 39:
		{
			if (!introDone) {
				for (int strip = 0; strip < 8; strip++) {
					// Strip s grows as 21 * (frameCount - 2s) / 14, so it starts 2 frames after
					// the one above and is full 14 frames later; strip 7 is full at frame 28.
					int stripHeight = 21 * (GameCanvas.frameCount - (strip << 1)) / 14;
					DrawUtil.setClip(0, strip * 21, 128, stripHeight);
					gfx.drawImage(Assets.images[44], 0, 0, 0);
					if (strip == 7 && stripHeight >= 21) introDone = true;
				}
				GameCanvas.drawSoftKeys(29, -1, -1);
				break;
			}
			gfx.drawImage(Assets.images[44], 0, 0, 0);
			int anchor = 131; if (GameCanvas.timeTicks % 2 == 0) anchor += 256;
			TextRenderer.drawText(gfx, 1, GameCanvas.menuStrings[35], 64, 60, -1, anchor, endTicks << 1);
			// The extra line shows only until the ending has been seen once.
			if (!Profile.endingSeen) {
				TextRenderer.drawLines(gfx, 0, new String[] { GameCanvas.menuStrings[65] }, 64, 85, 96, 0, Profile.lineSpacing, 3, 0, endTicks << 1, true);
			}
			GameCanvas.drawSoftKeys(29, -1, -1);
			break;
		}
		default:
			break;
		}

		// Darkens the middle band and draws the wheel for modes 1 to 3; mode 4 is drawn inside
		// state 36.
		if (menuMode != 0 && menuMode != 4) {
			gfx.setColor(-2013265920); DrawUtil.fillRect(0, 40, 128, 80);
			gfx.setAlpha(255); OptionWheel.paint(gfx);
			GameCanvas.drawSoftKeys(29, -1, menuMode < 3 ? 18 : -1);
		}

		Assets.drawParticles(gfx, true);
		DrawUtil.setClip(0, 0, 128, 160);
	}

	/**
	 * Draws sky, ground, parallax layers, stage markers, the two wall columns and debris; it also
	 * moves debris and lowers activeLayers.
	 */
	private static void drawBackground(DrawUtil gfx)
	{
		// Whole-pixel scroll used by every layer.
		int scroll = distance >> 8;
		// Screens reporting 4096 colours get one flat sky colour; others get a 3-pixel banded
		// gradient from palette entry 6 to 7.
		if (Device.colorCount == 4096) {
			gfx.setColor(palettes[world][3]); DrawUtil.fillRect(0, 0, 128, Math.min(120, layerBaseY[0] + scroll / layerDivisors[0]));
		} else {
			int skyTop = Math.min(120, layerBaseY[0] + scroll / layerDivisors[0]) - 120;
			for (int band = 0; band < 120; band += 3) {
				gfx.setColor(DrawUtil.blendColor(palettes[world][6], palettes[world][7], (band << 8) / 120));
				DrawUtil.fillRect(0, skyTop + band, 128, 3);
			}
		}
		// Ground appears once layer 0 has slid below row 120.
		if (layerBaseY[0] + scroll / layerDivisors[0] > 120) {
			gfx.setColor(palettes[world][4]);
			DrawUtil.setClip(0, 114, 128, 13); DrawUtil.fillRoundRectMarked(0, 114, 128, 13); DrawUtil.setClip(0, 0, 128, 160);
			DrawUtil.fillRect(0, 120, 128, 40);
		}
		DrawUtil.setClip(0, 0, 128, 160);
		// Each layer fills below its image with its palette colour unless that is -1.
		for (int layer = 0; layer < activeLayers; layer++) {
			int layerY = layerBaseY[layer] + scroll / layerDivisors[layer];
			if (palettes[world][layer] != -1 && layerY < 160) { gfx.setColor(palettes[world][layer]); DrawUtil.fillRect(0, layerY, 128, 160 - layerY); }
			if (Assets.images[layerIds[layer]] != null) gfx.drawImage(Assets.images[layerIds[layer]], 64, layerY, 33);
			// Lowering the count drops the highest index, which has the smallest divisor and
			// scrolls fastest, once its image is fully below row 160.
			if (layerY - Assets.imageSizes[layerIds[layer]][1] > 160) activeLayers--;
		}
		// The fly-by is drawn behind the walls; later states are drawn by paint on top.
		if (bossFight && bossState == 0) {
			drawBoss(gfx);
		}
		int segment = -1;
		// World 0 draws image 36 at each stage's final segment index, from cumulative stage sizes
		// minus 1.
		if (world == 0) {
			for (int stage = 0; stage < stageSizes.length; stage++) {
				segment += stageSizes[stage];
				int markerY = distance - (segment * 5 << 14) >> 8;
				if (markerY > -Assets.imageSizes[36][1] && markerY < 160 && Assets.images[36] != null) gfx.drawImage(Assets.images[36], 64 + shakeOffsetX, markerY + shakeOffsetY, 1);
			}
		}
		short wallHeight = Assets.imageSizes[24][1];
		int wallInset = Assets.imageSizes[24][0] >> 2;
		// Wall tiles repeat every image height, offset by the scroll modulo that height.
		int wallScroll = scroll % wallHeight; int firstY = wallScroll + shakeOffsetY - wallHeight;
		for (int wallY = firstY == wallHeight ? 0 : -wallHeight; wallY < 160; wallY += wallHeight) {
			DrawUtil.setClip(0, wallY + wallScroll + shakeOffsetY, 128, wallHeight);
			gfx.drawImage(Assets.images[24], wallInset + 16 + shakeOffsetX, wallY + wallScroll + shakeOffsetY, 8);
			gfx.drawImage(Assets.images[25], 112 - wallInset + shakeOffsetX, wallY + wallScroll + shakeOffsetY, 0);
		}
		DrawUtil.setClip(0, 0, 128, 160);
		// Debris moves as it is drawn: position gains velocity and velocity gains acceleration
		// each paint.
		for (int piece = 0; piece < 16; piece++) {
			if (debrisActive[piece] && debris[piece][1] < distance + 40960) {
				int drawY = debris[piece][1] >> 8;
				// Falling pieces keep world y and sink off the bottom when below distance; others
				// use screen y and go once past row 160 plus their frame height.
				if (debrisFalling[piece]) drawY = distance - debris[piece][1] + 40960 >> 8;
				drawSprite(debris[piece][6], (debris[piece][0] >> 8) + shakeOffsetX, drawY + shakeOffsetY, debris[piece][7]);
				debris[piece][0] += debris[piece][2]; debris[piece][1] += debris[piece][3];
				debris[piece][2] += debris[piece][4]; debris[piece][3] += debris[piece][5];
				if (!debrisFalling[piece]) {
					if (debris[piece][1] >> 8 > 160 + Assets.frames[debris[piece][6]][4]) debrisActive[piece] = false;
				} else {
					if (debris[piece][1] < distance) debrisActive[piece] = false;
				}
			}
		}
	}

	/**
	 * Advances the player by phase, then recalculates weapon availability and handles weapon
	 * selection and use.
	 */
	private static void updatePlayer()
	{
		// frame is the tick count in the current phase.
		int frame = (phaseTicks += 256) >> 8;
		// Jump and weapon input is read only in states 32 and 33.
		int inPlay = GameCanvas.currentState != 32 && GameCanvas.currentState != 33 ? 0 : 1;
		switch (playerPhase) {
		case 1:
			// Holds the last frame once the row runs out.
			if (frame > frameTable[playerPhase].length - 1) phaseTicks = frameTable[playerPhase].length - 1 << 8;
			posX += velX; posY += velY + brakeSpeed; velY += 64;
			// Reaching the right wall ends the launch arc with the player clinging there.
			if (posX > 28672) { posX = 28672; posY = 34304; phaseTicks = 0; playerPhase = 2; }
			break;
		case 2:
			if (frame > frameTable[playerPhase].length - 1) phaseTicks = 0;
			// An approaching Rocket makes the player hop to it: the arc takes 24 ticks, aims at
			// the centre, and ends no higher than 80 pixels.
			if (Rocket.active && Rocket.state < 2 && Rocket.offsetY < 40960) {
				phaseTicks = 0; playerPhase = 6; velY = -1536;
				int steps = (Math.abs(-1536) << 1) / 128;
				int target = Math.max(Rocket.offsetY - (steps << 9), 20480);
				facing = 2 - facing;
				// Gravity is 128 plus the vertical gap spread over 24 ticks and divided by 16.
				accelY = 128 + ((target - posY) / steps >> 4);
				velX = (16384 - posX) / steps;
			}
			// Jump on confirm keys, a tap, or the direction key pointing away from the wall.
			if (inPlay != 0 && (GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.isPointerInRect(0, 0, 128, 154, true, false) || ((GameCanvas.pollKey((byte)2, true) || GameCanvas.pollKey((byte)14, true)) && facing == 0) || ((GameCanvas.pollKey((byte)3, true) || GameCanvas.pollKey((byte)16, true)) && facing == 2))) {
				// A new jump clears jumpKills, so the bonus needs three type 3 kills in one jump.
				jumpKills = 0; phaseTicks = 0; playerPhase = 3; velX = facing == 2 ? boostSpeed : -boostSpeed; velY = -768;
			}
			break;
		case 3:
			posX += velX; posY += velY; velY += 64;
			// Landing snaps to the opposite wall at cling height and flips facing.
			if (facing == 0 && posX < 4096) { posX = 4096; posY = 34304; facing = 2; phaseTicks = 0; playerPhase = 2; }
			else if (facing == 2 && posX > 28672) { posX = 28672; posY = 34304; facing = 0; phaseTicks = 0; playerPhase = 2; }
			else if (inPlay != 0 && (GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.isPointerInRect(0, 0, 128, 154, true, false) || ((GameCanvas.pollKey((byte)2, true) || GameCanvas.pollKey((byte)14, true)) && facing == 2) || ((GameCanvas.pollKey((byte)3, true) || GameCanvas.pollKey((byte)16, true)) && facing == 0))) {
				// A second press in mid-jump turns back to the starting wall.
				playerPhase = 4; phaseTicks = 0; velY = -1536;
				int steps = (Math.abs(-1536) << 1) / 128;
				// With gravity 128 alone, velY -1536 peaks after 12 ticks and is back at its start
				// height after 24; the extra term bends the arc toward cling height.
				accelY = 128 + ((34304 - posY) / steps >> 3);
				// velX covers the remaining gap to the target wall in those 24 ticks.
				if (facing == 2) velX = (4096 - posX) / steps;
				else velX = (28672 - posX) / steps;
			}
			break;
		case 4:
		case 9:
			if (frame > frameTable[playerPhase].length - 1) phaseTicks = frameTable[playerPhase].length - 1 << 8;
			posX += velX; posY += velY; velY += accelY;
			// Arcs end on reaching the wall the facing points away from.
			if (facing == 0 && posX > 28672) { posX = 28672; posY = 34304; phaseTicks = 0; playerPhase = 2; }
			if (facing == 2 && posX < 4096) { posX = 4096; posY = 34304; phaseTicks = 0; playerPhase = 2; }
			break;
		case 5:
			if (dragStage == 0) {
				if (frame > frameTable[playerPhase].length - 1) phaseTicks = frameTable[playerPhase].length - 1 << 8;
				posX += velX; posY += velY; velY += accelY;
				boolean reachedTarget = false;
				// Glide to the centre; hitting either the centre x or the floor height ends the
				// move and raises scrolling to 1152.
				if (velX < 0 && posX <= 16384 || velX > 0 && posX >= 16384) { posX = 16384; reachedTarget = true; }
				if (posY > 35328) { posY = 35328; reachedTarget = true; }
				if (reachedTarget) { scrollSpeed = 1152; dragStage++; phaseCounter = 0; }
				break;
			} else if (dragStage == 1) {
				if (frame > frameTable[playerPhase].length - 1) phaseTicks = 0;
				// A press starts the drag; while held, the player follows the finger by at most
				// 768 (3 pixels) per tick.
				if (!dragging) {
					if (GameCanvas.isPointerHeld(false, false) || GameCanvas.isPointerHeld(false, true)) {
						dragStartX = GameCanvas.pointerX << 8; dragging = true;
					}
				} else if (GameCanvas.isPointerHeld(false, true)) {
					// Example: finger 6 pixels right of dragStartX gives dragDelta min(768, 1536)
					// = 768.
					if ((dragX = GameCanvas.pointerX << 8) < dragStartX + 768) dragDelta = -Math.min(768, dragStartX - dragX);
					else if (dragX > dragStartX - 768) dragDelta = Math.min(768, dragX - dragStartX);
					posX += dragDelta; dragStartX += dragDelta;
				} else { dragging = false; }
				if (!dragging) {
					boolean moveLeft = false; boolean moveRight = false;
					// Without a drag, keys or a held pointer on either screen half move 3 pixels
					// per tick.
					if (GameCanvas.pollKey((byte)14, false) || GameCanvas.pollKey((byte)2, false)) moveLeft = true;
					else if (GameCanvas.pollKey((byte)16, false) || GameCanvas.pollKey((byte)3, false)) moveRight = true;
					if (GameCanvas.isPointerInRect(0, 0, 64, 147, false, true)) moveLeft = true;
					else if (GameCanvas.isPointerInRect(64, 0, 128, 147, false, true)) moveRight = true;
					if (moveLeft) posX -= 768;
					else if (moveRight) posX += 768;
				}
				// Keeps the player between 19 and 109 pixels, inside the walls.
				if (posX < 4864) posX = 4864;
				if (posX > 27904) posX = 27904;
				// Steering lasts 450 ticks.
				if (++phaseCounter > 450) dragStage++;
				break;
			} else if (dragStage == 2) {
				// Exit: normal scroll speed, a 24-tick arc to a wall and 90 ticks of recoil.
				scrollSpeed = world == 2 ? 1152 : 768;
				playerPhase = 4; phaseTicks = 0; velY = -1536;
				int steps = (Math.abs(-1536) << 1) / 128;
				accelY = 128 + ((34304 - posY) / steps >> 4);
				// Leaves towards the wall facing the nearest enemy's path; see nearestEnemySide.
				if (nearestEnemySide() == 1) facing = 2; else facing = 0;
				if (facing == 2) velX = (4096 - posX) / steps;
				else velX = (28672 - posX) / steps;
				recoilTimer = 90;
			}
			break;
		case 6:
			if (frame > frameTable[playerPhase].length - 1) phaseTicks = frameTable[playerPhase].length - 1 << 8;
			posX += velX; posY += velY;
			// Landing is checked only while falling, once below the rocket's offset.
			if ((velY += accelY) > 0 && posY > Rocket.offsetY) {
				posX = 16384; posY = Rocket.offsetY + Rocket.sway; facing = 0; phaseTicks = 0; playerPhase = 7;
			}
			break;
		case 7:
			// Riding keeps the player on the rocket's height plus its sway.
			phaseTicks = 0; posY = Rocket.offsetY + Rocket.sway;
			// When Rocket reaches state 2, the player jumps off toward a wall chosen by
			// nearestEnemySide.
			if (Rocket.state == 2) {
				facing = 2; playerPhase = 4; phaseTicks = 0; velY = -1536;
				int steps = (Math.abs(-1536) << 1) / 128;
				accelY = 128 + ((34304 - posY) / steps >> 4);
				if (nearestEnemySide() == 1) facing = 2; else facing = 0;
				if (facing == 2) velX = (4096 - posX) / steps;
				else velX = (28672 - posX) / steps;
				recoilTimer = 90;
			}
			break;
		case 8:
			// Ten ticks of shaking in place, then a flight at double boost speed toward the far
			// wall.
			if (bounceStage == 0) {
				posX += bounceDelta; bounceDelta = -bounceDelta;
				if (phaseTicks >> 8 >= 10) {
					bounceStage = 1; velX = (posX < 16384 ? boostSpeed : -boostSpeed) << 1; velY = -768;
				}
			} else if (bounceStage == 1) {
				posX += velX; posY += velY;
				// At the wall: bounce back at half boost speed, shake the screen and spray
				// particles off the wall.
				if (velX > 0 && posX > 28672 || velX < 0 && posX < 4096) {
					bounceStage = 2; phaseTicks = 0;
					velX = (posX < 16384 ? boostSpeed : -boostSpeed) >> 1; velY = -1536;
					startShake(4, true);
					// Particle x speeds point away from the wall: 768 to 1536 on the left half,
					// -1536 to -768 on the right.
					int burstMin = posX < 16384 ? 768 : -1536;
					int burstMax = posX < 16384 ? 1536 : -768;
					// Burst starts half the sprite's height above posY.
					int burstY = posY - (Assets.frames[frameTable[playerPhase][0]][4] >> 1 << 8);
					for (int particle = 0; particle < 6; particle++) {
						Assets.spawnParticle(posX, burstY, GameCanvas.randomRange(burstMin, burstMax), GameCanvas.randomRange(-OptionWheel.sparkRange, OptionWheel.sparkRange), 0, 0, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
					}
				}
			} else {
				if (frame > frameTable[playerPhase].length - 1) phaseTicks = frameTable[playerPhase].length - 1 << 8;
				// The final fall uses gravity 128 per tick.
				posX += velX; posY += velY; velY += 128;
				// Once 320 pixels down, the fall ends in state 35, 36 or 37; the state check stops
				// it firing again.
				if (GameCanvas.currentState < 35 && posY > 81920) {
					if (world == 0) {
						// World 0 with lives left restarts the stage, using an extra-life item
						// first if any.
						if (lives > 1) {
							GameCanvas.setState(35); lives--;
							if (Profile.itemCounts[0] > 0) { Profile.itemCounts[0]--; RecordStorage.saveData(2); }
						} else if (Profile.unlockedStage < stageIndex) {
							GameCanvas.setState(36);
						} else {
							GameCanvas.setState(37);
						}
					} else {
						GameCanvas.setState(35);
					}
				}
			}
			break;
		default:
			break;
		}

		if (recoilTimer > 0) recoilTimer--;

		// Every slot starts unusable; they open only in phases below 5, with no Rocket and no
		// boss.
		for (int weapon = 0; weapon < weaponCount; weapon++) {
			weaponReady[weapon] = 1;
			if (hasWeapons && playerPhase < 5 && !Rocket.active && !bossFight) {
				weaponReady[weapon] = 0;
				// Type 1 stays blocked while shieldTimer runs, type 3 while a drone is held, type
				// 4 while image 32 is not loaded.
				if (weaponTypes[weapon] == 1) { if (shieldTimer > 0) weaponReady[weapon] = 1; }
				else if (weaponTypes[weapon] == 3) { if (hasDrone) weaponReady[weapon] = 1; }
				else if (weaponTypes[weapon] == 4 && Assets.images[32] == null) weaponReady[weapon] = 1;
			}
		}
		if (inPlay != 0 && hasWeapons) {
			if (weaponTypes.length > 1) {
				if (GameCanvas.pollKey((byte)12, true) || GameCanvas.pollKey((byte)0, true)) {
					// Adding the length before the modulus keeps the index from going negative;
					// selection wraps both ways.
					selectedWeapon = (selectedWeapon + weaponTypes.length - 1) % weaponTypes.length;
				} else if (GameCanvas.pollKey((byte)18, true) || GameCanvas.pollKey((byte)1, true)) {
					selectedWeapon = (selectedWeapon + weaponTypes.length + 1) % weaponTypes.length;
				}
			}
			if (playerPhase < 5 && !Rocket.active) {
				boolean activate = false;
				if (GameCanvas.pointerEnabled) {
					// On pointer devices a tap in the bottom strip picks the slot under it and
					// uses it.
					if (GameCanvas.isPointerInRect(0, 147, (slotWidth + 1) * weaponCount, 160, true, false)) {
						selectedWeapon = GameCanvas.pointerX / (slotWidth + 1);
						activate = true;
					}
				} else if (GameCanvas.pollKey((byte)5, true) || GameCanvas.wasSoftKeyTapped(0)) {
					activate = true;
				}
				// Using a weapon needs a usable selected slot.
				if (activate && weaponReady[selectedWeapon] == 0) {
					if (weaponTypes[selectedWeapon] == 1) {
						if (shieldTimer == 0) shieldTimer = 450;
					} else if (weaponTypes[selectedWeapon] == 2) {
						// Type 2 starts phase 5 with a 24-tick arc toward the centre.
						playerPhase = 5; phaseTicks = 0; phaseCounter = 0; dragStage = 0; recoilTimer = 90;
						facing = posX < 16384 ? 0 : 2; velY = -1536;
						int spacing = (Math.abs(-1536) << 1) / 128;
						accelY = 128 + ((34304 - posY) / spacing >> 3);
						velX = (16384 - posX) / spacing;
					} else if (weaponTypes[selectedWeapon] == 3) {
						if (!hasDrone) { hasDrone = true; droneX = posX >> 8; droneY = posY >> 8; }
					} else if (weaponTypes[selectedWeapon] == 4) {
						Rocket.reset();
					}
					// Each use spends one item and saves; setupWeapons(false) then rebuilds the
					// slot list, which may shrink.
					Profile.itemCounts[weaponTypes[selectedWeapon]]--;
					RecordStorage.saveData(2);
					setupWeapons(false);
				}
			}
		}
		if (shieldTimer > 0) shieldTimer--;
	}

	/**
	 * Ends the combo and puts the player into phase 8; the drone is lost and particles burst
	 * toward the centre.
	 */
	private static void launchBounce()
	{
		comboCount = 0;
		playerPhase = 8; phaseTicks = 0;
		// Half boost speed toward the centre: +512 from the left half, -512 from the right.
		velX = (posX < 16384 ? boostSpeed : -boostSpeed) >> 1; velY = -768;
		facing = posX < 16384 ? 2 : 0;
		bounceStage = 0; bounceDelta = 1024;
		hasDrone = false;

		int burstMin = posX < 16384 ? 768 : -1536;
		int burstMax = posX < 16384 ? 1536 : -768;
		// Uses the height of phase 8's first frame, so playerPhase must already be 8.
		int burstY = posY - (Assets.frames[frameTable[playerPhase][0]][4] >> 1 << 8);
		for (int particle = 0; particle < 6; particle++) {
			Assets.spawnParticle(posX, burstY, GameCanvas.randomRange(burstMin, burstMax), GameCanvas.randomRange(-OptionWheel.sparkRange, OptionWheel.sparkRange), 0, 0, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
		}
	}

	/**
	 * Draws the player by phase, spawns trails and eases the drone toward its spot.
	 */
	private static void drawPlayer(DrawUtil gfx)
	{
		// During recoil the player is skipped on even ticks, making it blink.
		if (recoilTimer > 0 && GameCanvas.timeTicks % 2 == 0) return;
		int screenX = (posX >> 8) + shakeOffsetX;
		int screenY = (posY >> 8) + shakeOffsetY;
		int frame = phaseTicks >> 8;
		int base = spriteBase[Profile.character];

		DrawUtil.setClip(0, 0, 128, 160);
		switch (playerPhase) {
		case 0:
			drawSprite(base + frameTable[playerPhase][0], screenX, screenY + (GameCanvas.timeTicks % 8 < 4 ? 1 : 0), 0); break;
		case 1:
		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
			// If frame runs past the row, the sprite is skipped for this paint.
			try { drawSprite(base + frameTable[playerPhase][frame], screenX, screenY, facing); } catch (ArrayIndexOutOfBoundsException e) {}
			break;
		case 3:
		{
			int jumpFrame = 0;
			// Jump frame follows the position across the gap: with 27 frames at the centre, 26 *
			// 12288 / 24576 = 13.
			if (facing == 2) jumpFrame = (frameTable[playerPhase].length - 1) * (posX - 4096) / 24576;
			else if (facing == 0) jumpFrame = (frameTable[playerPhase].length - 1) * (24576 - (posX - 4096)) / 24576;
			drawSprite(currentSprite = base + frameTable[playerPhase][jumpFrame], screenX, screenY, facing);
			// A trail copy every third tick.
			if (GameCanvas.timeTicks % 3 == 0) spawnTrail(posX, posY, 255, 0, 32, currentSprite, facing);
			break;
		}
		case 5:
			if (dragStage == 0) drawSprite(currentSprite = base + frameTable[6][frame], screenX, screenY, 0);
			if (dragStage == 1) drawSprite(currentSprite = base + frameTable[playerPhase][frame], screenX, screenY, 0);
			// Phase 5 trails move down by scrollSpeed per update, keeping pace with the scrolling
			// world.
			if (GameCanvas.timeTicks % 3 == 0) spawnTrail(posX, posY, 255, scrollSpeed, 32, currentSprite, 0);
			break;
		case 8:
			if (bounceStage < 2) drawSprite(base + frameTable[playerPhase][0], screenX, screenY, facing);
			else drawSprite(base + frameTable[playerPhase][frame], screenX, screenY, facing);
			// phaseTicks is 256 only on the first tick after launchBounce and after the wall
			// bounce, so each gets one white frame.
			if (phaseTicks == 256) { gfx.setColor(-1); DrawUtil.fillRect(0, 0, 128, 160); }
			break;
		default:
			break;
		}
		if (hasDrone) {
			// Each axis moves a quarter of the gap plus 1: at 50 with target 60 it steps to 53.
			if (droneX < screenX + droneOffset - shakeOffsetX) droneX += (screenX + droneOffset - droneX >> 2) + 1;
			else if (droneX > screenX + droneOffset - shakeOffsetX) droneX += (screenX + droneOffset - droneX >> 2) - 1;
			if (droneY < screenY - shakeOffsetY) droneY += (screenY - droneY >> 2) + 1;
			else if (droneY > screenY - shakeOffsetY) droneY += (screenY - droneY >> 2) - 1;
			drawSprite(93, droneX + shakeOffsetX, droneY + shakeOffsetY, 0);
		}
	}

	/**
	 * Returns 0 or 1 for the half of the nearest enemy at least 80 pixels above the bottom row, or
	 * -1 when there is none.
	 */
	private static int nearestEnemySide()
	{
		int side = -1; int nearest = -1;
		for (int enemy = 0; enemy < 16; enemy++) {
			if (enemyActive[enemy] && enemies[enemy][2] - 20480 > distance) {
				if (nearest == -1) nearest = enemy;
				else if (enemies[nearest][2] > enemies[enemy][2]) nearest = enemy;
			}
		}
		if (nearest != -1) {
			// x after 30 ticks of the enemy's own velocity decides the half; the centre 16384
			// counts as the right half.
			if (enemies[nearest][1] + enemies[nearest][3] * 30 < 16384) side = 0;
			else side = 1;
		}
		return side;
	}

	/**
	 * Fills the first free of 24 slots; when all are busy the item is dropped.
	 */
	private static int spawnProjectile(int kind, int state, int x, int y, int vx, int vy, int ay)
	{
		for (int proj = 0; proj < 24; proj++) {
			if (projectileActive[proj]) continue;
			projectiles[proj][0] = x; projectiles[proj][1] = y;
			projectiles[proj][2] = vx; projectiles[proj][3] = vy;
			projectiles[proj][4] = ay; projectiles[proj][5] = kind; projectiles[proj][6] = state;
			projectiles[proj][7] = 0;
			projectileActive[proj] = true;
			break;
		}
		return -1;
	}

	/**
	 * Moves coins and pickups, pulls nearby ones toward the player and applies their effect on
	 * contact.
	 */
	private static void updateProjectiles()
	{
		// Converts the player's screen y to world y: posY 35328 at distance 0 gives 5632, 22
		// pixels above the bottom row.
		int playerY = 40960 - posY + distance;
		// Index 2 widens the magnet while shieldTimer runs or Rocket is active.
		int radius = shieldTimer <= 0 && !Rocket.active ? 1 : 2;

		for (int proj = 0; proj < 24; proj++) {
			if (projectileActive[proj]) {
				if (projectiles[proj][1] < distance + 40960) {
					projectiles[proj][7]++;
					// The counter wraps at 48, the full coin animation.
					if (projectiles[proj][7] == coinFrameCount) projectiles[proj][7] = 0;

					// Thrown coins rise under ay -109 until vy turns negative; vy 2880 takes 27
					// ticks.
					if (projectiles[proj][6] == 2) {
						projectiles[proj][0] += projectiles[proj][2]; projectiles[proj][1] += projectiles[proj][3];
						projectiles[proj][3] += projectiles[proj][4];
						if (playerPhase == 8) {
							// While the player is bounced out, thrown coins lose a sixteenth plus
							// 1 of their speed each tick.
							if (projectiles[proj][2] > 0) projectiles[proj][2] -= (projectiles[proj][2] >> 4) + 1;
							else if (projectiles[proj][2] < 0) projectiles[proj][2] -= (projectiles[proj][2] >> 4) - 1;
							if (projectiles[proj][3] > 0) projectiles[proj][3] -= (projectiles[proj][3] >> 4) + 1;
							else if (projectiles[proj][3] > 0) projectiles[proj][3] -= (projectiles[proj][3] >> 4) + 1;
						}
						if (projectiles[proj][3] < 0) { projectiles[proj][6] = 0; projectiles[proj][7] = 0; projectiles[proj][3] = 0; }
					} else if (projectiles[proj][6] == 0) {
						projectiles[proj][0] += projectiles[proj][2]; projectiles[proj][1] += projectiles[proj][3];
						// A resting item inside the magnet box switches to being pulled.
						if (playerPhase < 8 && projectiles[proj][0] - posX < hitRadiusX[radius] && projectiles[proj][0] - posX > -hitRadiusX[radius] && projectiles[proj][1] - playerY < hitRadiusY[radius] && projectiles[proj][1] - playerY > -hitRadiusY[radius]) {
							projectiles[proj][6] = 1; projectiles[proj][7] = 0;
						}
					} else if (projectiles[proj][6] == 1) {
						// pulled towards the player
						projectiles[proj][2] = posX - projectiles[proj][0] >> 6 - projectiles[proj][7];
						// Subtraction binds before the shift, so each axis moves by the gap >> (6
						// - counter); the counter is 1 on the first pulled tick, so the pull goes
						// 1/32, 1/16, 1/8 and so on of the gap.
						projectiles[proj][3] = playerY - projectiles[proj][1] >> 6 - projectiles[proj][7];
						projectiles[proj][0] += projectiles[proj][2]; projectiles[proj][1] += projectiles[proj][3];
						// Bouncing out drops pulled items back to resting.
						if (playerPhase == 8) {
							projectiles[proj][6] = 0; projectiles[proj][7] = 0; projectiles[proj][4] = 256;
						} else if (projectiles[proj][0] - posX < hitRadiusX[0] && projectiles[proj][0] - posX > -hitRadiusX[0] && projectiles[proj][1] - playerY < hitRadiusY[0] && projectiles[proj][1] - playerY > -hitRadiusY[0]) {
							// Kind 0 adds a coin, 1 counts toward a rocket, 2 starts shieldTimer,
							// 3 starts phase 5, 4 gives a drone.
							switch (projectiles[proj][5]) {
							case 0:
								runCoins++; coinsCollected++;
								for (int sparkle = 0; sparkle < 3; sparkle++) {
									int spread = Assets.frames[113][5] >> 1 << 8;
									Assets.spawnParticle(posX + GameCanvas.randomRange(-spread, spread), posY + GameCanvas.randomRange(-spread, spread), 0, GameCanvas.randomRange(0, 256), 0, 17, GameCanvas.randomRange(1536, 2560), GameCanvas.randomRange(1536, 2560), (byte)30, 16777215, (byte)2, true);
								}
								break;
							case 1: if (++rocketCount == 3) { Rocket.reset(); rocketCount = 0; } break;
							case 2:
								shieldTimer = 450; break;
							case 3:
								if (!Rocket.active && playerPhase != 5) {
									playerPhase = 5; phaseTicks = 0; phaseCounter = 0; dragStage = 0; recoilTimer = 90;
									facing = posX < 16384 ? 0 : 2; velY = -1536;
									int spacing = (Math.abs(-1536) << 1) / 128;
									accelY = 128 + ((34304 - posY) / spacing >> 3);
									velX = (16384 - posX) / spacing;
								} break;
							case 4:
								if (!hasDrone) { hasDrone = true; droneX = posX >> 8; droneY = posY >> 8; } break;
							default:
								break;
							}
							projectileActive[proj] = false;
						}
					}
					// Items below the bottom row are freed.
					if (projectiles[proj][1] < distance) projectileActive[proj] = false;
				}
				// Kind 1 items are removed during phase 5, and all but coins while Rocket is
				// active.
				if (projectiles[proj][5] == 1 && playerPhase == 5) projectileActive[proj] = false;
				if (Rocket.active && projectiles[proj][5] != 0) projectileActive[proj] = false;
			}
		}
	}

	private static void drawProjectiles()
	{
		int sprite = 0;
		for (int proj = 0; proj < 24; proj++) {
			if (projectileActive[proj] && projectiles[proj][1] < distance + 40960) {
				int drawX = (projectiles[proj][0] >> 8) + shakeOffsetX;
				int drawY = (distance - projectiles[proj][1] + 40960 >> 8) + shakeOffsetY;
				switch (projectiles[proj][5]) {
				case 0:
					if (projectiles[proj][6] == 0) {
						// Six updates per sprite over the 48-step cycle.
						sprite = coinFrames[projectiles[proj][7] / 6];
						// Maps the counter onto 32 wave steps: 24 gives 24 * 128 / 48 = 64,
						// shifted to 16.
						int wobbleIndex = (projectiles[proj][7] << 7) / coinFrameCount >> 2;
						drawX += TextRenderer.g_bWaveOffsets[wobbleIndex];
					} else sprite = 113; break;
				case 1: sprite = 90; break;
				case 2: sprite = 91; break;
				case 3: sprite = 92; break;
				case 4: sprite = 93; break;
				default: break;
				}
				drawSprite(sprite, drawX, drawY, 0);
			}
		}
	}

	/**
	 * Fills the first free of 4 puff slots with a random effectFrames row; when all are busy
	 * nothing is added.
	 */
	private static int spawnPuff(int x, int y)
	{
		for (int puff = 0; puff < 4; puff++) {
			if (puffActive[puff]) continue;
			puffs[puff][0] = x; puffs[puff][1] = y;
			puffs[puff][3] = 0; puffs[puff][2] = GameCanvas.randomBelow(3);
			puffActive[puff] = true;
			break;
		}
		return -1;
	}

	private static void drawPuffs()
	{
		for (int puff = 0; puff < 4; puff++) {
			if (puffActive[puff]) {
				puffs[puff][3]++;
				// Each frame shows for 4 paints, so a puff lasts 12 paints.
				if (puffs[puff][3] / 4 == effectFrames[0].length) {
					puffActive[puff] = false;
				} else {
					short sprite = effectFrames[puffs[puff][2]][puffs[puff][3] / 4];
					drawSprite(sprite, (puffs[puff][0] >> 8) + shakeOffsetX, (puffs[puff][1] >> 8) + shakeOffsetY, 0);
				}
			}
		}
	}

	/**
	 * Fills the first free of 16 debris slots; falling pieces are kept in world y, others in
	 * screen y.
	 */
	private static int spawnDebris(int kind, int x, int y, int vx, int vy, int ax, int ay, int size, boolean falling)
	{
		for (int piece = 0; piece < 16; piece++) {
			if (debrisActive[piece]) continue;
			debris[piece][0] = x; debris[piece][1] = y;
			debris[piece][2] = vx; debris[piece][3] = vy;
			debris[piece][4] = 0; debris[piece][5] = ay; debris[piece][6] = kind;
			debris[piece][7] = 0;
			debrisFalling[piece] = falling;
			debrisActive[piece] = true;
			break;
		}
		return -1;
	}

	/**
	 * Checks the player against hazards and frees those below the bottom row.
	 */
	private static void updateHazards()
	{
		int playerY = 40960 - posY + distance;
		for (int hazard = 0; hazard < 8; hazard++) {
			if (hazardActive[hazard] && hazards[hazard][1] - hazards[hazard][2] < distance + 40960) {

				// Hits only a player in phases below 5, at exactly the hazard's x, outside recoil,
				// and within the hazard's vertical span.
				if (playerPhase < 5 && hazards[hazard][0] == posX && recoilTimer == 0 && hazards[hazard][1] > playerY && hazards[hazard][1] - hazards[hazard][2] < playerY) {
					GameCanvas.vibrate(150);
					if (hasDrone) {
						int side = GameCanvas.randomBelow(512);
						// The lost drone flies away from the wall the hazard is on.
						if (hazards[hazard][0] > 16384) side = -side;
						spawnWhiteSparks(hazards[hazard][0], posY, 5);
						spawnDebris(93, posX, posY, side, -768, 0, 128, 0, false);
						hasDrone = false;
						recoilTimer = 90;
					} else launchBounce();
				}
				// Freed once its top is below the bottom row.
				if (hazards[hazard][1] < distance) hazardActive[hazard] = false;
			}
		}
	}

	private static void drawHazards(DrawUtil gfx)
	{
		// Tiles image 34 down the hazard's length, clipped so the last tile is cut to fit.
		int tileHeight = Assets.images[34].getHeight();
		for (int hazard = 0; hazard < 8; hazard++) {
			if (hazardActive[hazard] && hazards[hazard][1] - hazards[hazard][2] < distance + 40960) {
				int drawX = hazards[hazard][0] >> 8;
				int drawY = distance - hazards[hazard][1] + 40960 >> 8;
				int length = hazards[hazard][2] >> 8;

				DrawUtil.setClip(0, drawY, 128, length);
				for (int offset = 0; offset < length; offset += tileHeight)
					gfx.drawImage(Assets.images[34], drawX + shakeOffsetX, drawY + offset + shakeOffsetY, 17);
				DrawUtil.setClip(0, 0, 128, 160);
			}
		}
	}

	/**
	 * Fills the first free of 16 enemy slots; when all are busy the enemy is dropped.
	 */
	private static void spawnEnemy(int type, int x, int y, int direction)
	{
		for (int enemy = 0; enemy < 16; enemy++) {
			if (enemyActive[enemy]) continue;
			enemies[enemy][1] = x; enemies[enemy][2] = y; enemies[enemy][3] = 0; enemies[enemy][4] = 0;
			enemies[enemy][6] = 0; enemies[enemy][5] = 0; enemies[enemy][0] = type; enemies[enemy][7] = direction;
			enemyFlip[enemy] = true;
			enemyActive[enemy] = true;
			break;
		}
	}

	/**
	 * Animates and moves each enemy on or just above the screen, then resolves contact with the
	 * player or the Rocket.
	 */
	private static void updateEnemies()
	{
		int playerY = 40960 - posY + distance;
		for (int enemy = 0; enemy < 16; enemy++) {
			if (enemyActive[enemy] && enemies[enemy][2] < distance + 40960) {

				switch (enemies[enemy][0]) {
				case 0:
					// Animation steps run on every seventh tick.
					if (GameCanvas.timeTicks % 7 == 0) enemies[enemy][6] = (enemies[enemy][6] + 1) % 3;
					break;
				case 1:
					if (GameCanvas.timeTicks % 7 == 0) {
						enemies[enemy][6]++;
						// Frame 3 of type 1 spawns a type 5 enemy moving its way; frames then stop
						// at the last.
						if (enemies[enemy][6] == enemyFrames.length - 3)
							spawnEnemy(5, enemies[enemy][1], enemies[enemy][2], enemies[enemy][7]);
						if (enemies[enemy][6] > enemyFrames.length - 1) enemies[enemy][6] = enemyFrames.length - 1;
					}
					break;
				case 2:
				case 3:
					if (GameCanvas.timeTicks % 7 == 0) {
						// Type 3 cycles through the 6-frame table, type 2 through the 4-frame
						// table.
						if (enemies[enemy][0] == 3) { if (++enemies[enemy][6] > enemyFramesAlt.length - 1) enemies[enemy][6] = 0; }
						else { if (++enemies[enemy][6] > enemyFramesAlt2.length - 1) enemies[enemy][6] = 0; }
					}
					// Types 2 and 3 move 2 pixels per tick and turn at the walls.
					enemies[enemy][1] += enemies[enemy][7] == 0 ? 512 : -512;
					if (enemies[enemy][1] > 28672) enemies[enemy][7] = 2;
					if (enemies[enemy][1] < 4096) enemies[enemy][7] = 0;
					break;
				case 5:
					// Type 5 moves 4 pixels per tick and is freed off either screen edge.
					enemies[enemy][1] += enemies[enemy][7] == 0 ? 1024 : -1024;
					if (enemies[enemy][1] > 32768 || enemies[enemy][1] < 0) enemyActive[enemy] = false;
					break;
				case 6:
				{
					// 5376 / 768 = 7 ticks between counts normally, 5376 / 1152 = 4 at the faster
					// scroll.
					int interval = 5376 / scrollSpeed;
					if (GameCanvas.timeTicks % interval == 0) {
						// At count 3 a type 7 appears 16 pixels toward the centre and 18 pixels
						// higher.
						if (++enemies[enemy][6] == 3) spawnEnemy(7, enemies[enemy][1] + (enemies[enemy][1] < 16384 ? 4096 : -4096), enemies[enemy][2] + 4608, enemies[enemy][7]);
					}
					break;
				}
				case 7:
					// Type 7 first climbs at twice the scroll speed, then on its fourth frame
					// jumps to the opposite side and drops at -1536 per tick.
					if (enemies[enemy][4] == 0 && enemies[enemy][6] == 0) enemies[enemy][4] = scrollSpeed << 1;
					if (GameCanvas.timeTicks % 7 == 0 && ++enemies[enemy][6] == 4) {
						enemies[enemy][4] = -1536;
						if (enemies[enemy][1] < 16384) enemies[enemy][1] = 26624; else enemies[enemy][1] = 6144;
					}
					break;
				default:
					break;
				}

				// Velocity fields apply to every type after its own movement.
				enemies[enemy][1] += enemies[enemy][3];
				enemies[enemy][2] += enemies[enemy][4];

				// Freed 12 pixels below the bottom row.
				if (enemies[enemy][2] + 3072 < distance) enemyActive[enemy] = false;

				// Phases 6 and above are handled by the Rocket branch.
				if (playerPhase < 6) {
					if (enemies[enemy][1] - posX < 4369 && enemies[enemy][1] - posX > -4369 && enemies[enemy][2] - playerY < 4096 && enemies[enemy][2] - playerY > -4096) {
						// Phases 3 and 5 kill on contact; otherwise a drone kills when recoil is
						// over.
						if (playerPhase == 3 || playerPhase == 5 || hasDrone && recoilTimer == 0) {
							hitPause = 3;
							int hitX = enemies[enemy][1] + posX >> 1;
							int hitY = distance - enemies[enemy][2] + 40960 + posY >> 1;
							startShake(4, true); spawnPuff(hitX, hitY);
							enemyActive[enemy] = false; Profile.kills++;
							if (Profile.character == 1) Profile.killsAsCharacter1++;
							else if (Profile.character == 2) Profile.killsAsCharacter2++;

							// A drone-only kill costs the drone and starts recoil.
							if (playerPhase != 3 && playerPhase != 5 && hasDrone) {
								int side = posX < enemies[enemy][1] ? -GameCanvas.randomBelow(512) : GameCanvas.randomBelow(512);
								GameCanvas.vibrate(150); spawnWhiteSparks(hitX, hitY, 5);
								spawnDebris(93, posX, posY, side, -768, 0, 128, 0, false);
								hasDrone = false; recoilTimer = 90;
								if (comboCount > 0 && comboTimer < 150) comboTimer = 150;
							} else {
								GameCanvas.vibrate(50); spawnSparks(hitX, hitY, 5);
								// Coins rise with the combo: 2 plus combo / 8, at most 5; a combo
								// of 16 throws 4.
								int coins = 2 + Math.min(3, comboCount >> 3);
								for (int coin = 0; coin < coins; coin++) {
									int coinVelX;
									if (enemies[enemy][1] >> 8 < 42) coinVelX = GameCanvas.randomBelow(512);
									else if (enemies[enemy][1] >> 8 > 86) coinVelX = -GameCanvas.randomBelow(512);
									else coinVelX = -256 + GameCanvas.randomBelow(512);
									// Thrown upward; x speed points back onscreen near the walls
									// and is random either way in the middle.
									int coinVelY = 2880 + GameCanvas.randomBelow(96);
									spawnProjectile(0, 2, enemies[enemy][1], enemies[enemy][2], coinVelX, coinVelY, -109);
								}
								// A combo past its blinking point restarts at 1.
								if (comboTimer > 150) comboCount = 0;
								comboTimer = 0;
								if (++comboCount > maxCombo) maxCombo = comboCount;
								// The third kill of type 3 in one jump, counted by jumpKills,
								// earns the bonus.
								if (enemies[enemy][0] == 3 && ++jumpKills == 3) bonusEarned = true;
							}
						} else if (playerPhase == 2 || playerPhase == 4) {
							// Walls and return arcs bounce out on contact unless recoil is
							// running.
							if (recoilTimer == 0) {
								int hitX = enemies[enemy][1] + posX >> 1;
								int hitY = distance - enemies[enemy][2] + 40960 + posY >> 1;
								GameCanvas.vibrate(150); startShake(8, true);
								spawnSparks(hitX, hitY, 5); launchBounce();
							}
						}
					}
				} else if (Rocket.active && distance - enemies[enemy][2] + 40960 >> 8 > (Rocket.offsetY + Rocket.sway >> 8) - 40) {
					// While riding or hopping to the Rocket, an enemy is destroyed once its screen
					// row is below 40 pixels above the rocket, with the same coins and combo as a
					// kill.
					int hitX = enemies[enemy][1]; int hitY = distance - enemies[enemy][2] + 40960;
					GameCanvas.vibrate(150); startShake(4, true); spawnPuff(hitX, hitY); spawnSparks(hitX, hitY, 5);
					int coins = 2 + Math.min(3, comboCount >> 3);
					for (int coin = 0; coin < coins; coin++) {
						int coinVelX;
						if (enemies[enemy][1] >> 8 < 42) coinVelX = GameCanvas.randomBelow(512);
						else if (enemies[enemy][1] >> 8 > 86) coinVelX = -GameCanvas.randomBelow(512);
						else coinVelX = -256 + GameCanvas.randomBelow(512);
						int coinVelY = 2880 + GameCanvas.randomBelow(96);
						spawnProjectile(0, 2, enemies[enemy][1], enemies[enemy][2], coinVelX, coinVelY, -109);
					}
					if (comboTimer > 150) comboCount = 0;
					comboTimer = 0;
					if (++comboCount > maxCombo) maxCombo = comboCount;
					enemyActive[enemy] = false; Profile.kills++;
					if (Profile.character == 1) Profile.killsAsCharacter1++; else if (Profile.character == 2) Profile.killsAsCharacter2++;
				}
			}
		}
	}

	/**
	 * Runs the boss one tick: beat and timers, then the behaviour of bossState.
	 */
	private static void updateBoss()
	{
		bossTimer++;
		// Every 3 ticks the beat index is set from the position of tick in the 33-tick cycle: tick
		// 30 gives 30 * 11 / 33 = 10.
		if (++tick % beatDurations[beatIndex] == 0) beatIndex = tick % sineTable.length * beatPattern.length / sineTable.length;

		switch (bossState) {
		case 0:
			// Fly-by: left at 8 pixels per tick until past -128, then at height 40 rightward until
			// past 256.
			if (bossMode == 2) {
				if ((bossX -= 2048) < -32768) { bossMode = 0; bossY = 10240; return; }
				break;
			}
			// After the fly-by the boss reappears above the screen centre and descends.
			if ((bossX += 2048) > 65536) {
				bossX = 16384; bossY = -20480; bossState = 1; bossTimer = 0;
				return;
			}
			break;
		case 1:
			// Descends 5 pixels per tick to 40 pixels, then starts firing.
			if (bossY < 10240) { bossY += 1280; return; }
			bossState = 2; bossTimer = 0; bossY = 10240;
			return;
		case 2:
			// A new random pattern replaces the current one after its duration.
			if (bossTimer > patternDurations[patternIndex]) {
				bossTimer = 0;
				patternIndex = GameCanvas.randomBelow(patternDurations.length);
			}
			// Fires each step whose tick equals bossTimer; the ascending order lets the scan stop
			// early.
			for (int step = 0; step < patterns[patternIndex].length; step++) {
				if (bossTimer == patterns[patternIndex][step][0]) {
					bossShooting = true; shootTimer = 0;
					// Aim 2 goes down-left, 4 down-right, 3 straight down faster, 0 down toward
					// the player's half; other aims go straight down.
					int aimX = 0; int aimY = 376;
					if (patterns[patternIndex][step][2] == 2) aimX = -192;
					else if (patterns[patternIndex][step][2] == 4) aimX = 192;
					else if (patterns[patternIndex][step][2] == 3) aimY = 462;
					else if (patterns[patternIndex][step][2] == 0) {
						if (posX < 16384) aimX = -192; else aimX = 192;
					}
					int sprite = 164;
					// Kind 1 shots alternate between sprites 161 and 162 by tick.
					if (patterns[patternIndex][step][1] == 1) sprite = 161 + GameCanvas.timeTicks % 2;
					spawnShot(bossX, bossY, aimX, aimY, patterns[patternIndex][step][1], sprite);
				} else if (bossTimer < patterns[patternIndex][step][0]) break;
			}
			// The firing face ends 30 ticks after the last shot.
			if (bossShooting && shootTimer++ > 30) { bossShooting = false; shootTimer = 0; return; }
			break;
		case 3:
			// A stun lasts 60 ticks.
			if (bossTimer > 60) { bossTimer = 0; bossState = 2; return; }
			break;
		case 4:
			if (bossY < 25600) bossY += 80;
			else { bossState = 5; bossTimer = 4; bossY = 25600; }
			// Contact needs overlap across and the player no more than 32 pixels below the boss,
			// plus phase 3, phase 5 or a ready drone.
			if (bossX - posX < 4369 && bossX - posX > -4369 && posY - bossY < 8192 && (playerPhase == 3 || playerPhase == 5 || hasDrone && recoilTimer == 0)) {
				hitPause = 3;
				int hitX = bossX + posX >> 1; int hitY = bossY + posY >> 1;
				GameCanvas.vibrate(50); startShake(4, true); spawnPuff(hitX, hitY);

				if (playerPhase != 3 && playerPhase != 5 && hasDrone) {
					int side = posX < bossX ? -GameCanvas.randomBelow(512) : GameCanvas.randomBelow(512);
					spawnWhiteSparks(hitX, hitY, 5);
					spawnDebris(93, posX, posY, side, -768, 0, 128, 0, false);
					hasDrone = false; recoilTimer = 90;
					if (comboCount > 0 && comboTimer < 150) comboTimer = 150;
				} else {
					spawnSparks(hitX, hitY, 5);
					if (comboTimer > 150) comboCount = 0;
					comboTimer = 0;
					if (++comboCount > maxCombo) maxCombo = comboCount;
				}
				bossState = 5; bossTimer = 0; bossY = 25600;
				shakeCount = 30; shakeDuration = 30; shakeAmplitude = 8;
				// The boss pays 3 coins plus the combo, up to 6.
				int coins = 3 + Math.min(3, comboCount);
				for (int coin = 0; coin < coins; coin++) {
					int coinVelX = GameCanvas.randomRange(-256, 256);
					int coinVelY = 2880 + GameCanvas.randomBelow(96);
					// Converts the boss's screen y to world y, the space coins live in.
					int coinY = 40960 - bossY + distance;
					spawnProjectile(0, 2, bossX, coinY, coinVelX, coinVelY, -109);
				}
				// The third contact sends the boss away and moves the game to state 34.
				if (--hitsToBoss == 0) { bossState = 6; GameCanvas.setState(34); }
				return;
			}
			break;
		case 5:
			// Rises 80 per tick back to firing height.
			if (bossY > 10240) { bossY -= 80; return; }
			bossState = 2; bossTimer = 0; bossY = 10240;
			return;
		case 6:
			// Leaves upward 1 pixel per tick; past -40 pixels the ascent is recorded for its
			// achievement.
			if ((bossY -= 256) < -10240) { bossState = 7; ascentDone = true; return; }
			break;
		case 7:
			// Falls 5 pixels per tick; past 180 pixels the player starts the phase 9 arc toward
			// the centre.
			if ((bossY += 1280) > 46080 && playerPhase != 9) {
				playerPhase = 9; phaseTicks = 0; facing = posX < 16384 ? 0 : 2; velY = -1536;
				int steps = (Math.abs(-1536) << 1) / 128;
				accelY = 128 + ((34304 - posY) / steps >> 3);
				velX = (16384 - posX) / steps;
			}
			if (posY >> 8 > 160) velX = 0;
			// 640 pixels down the ending state 39 begins.
			if (posY >> 8 > 640) GameCanvas.setState(39);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the boss for its state: the fly-by image, the assembled body with bob and flashes, or
	 * the falling sprite.
	 */
	private static void drawBoss(DrawUtil gfx)
	{
		if (shakeCount > 0) {
			// Shake decays linearly: amplitude 8 with 15 of 30 counts left gives up to 4 pixels.
			int amount = shakeAmplitude * shakeCount / shakeDuration;
			shakeX = GameCanvas.randomRange(-amount, amount);
			shakeY = GameCanvas.randomRange(-amount, amount);
			shakeCount--;
		}

		if (bossState == 0) {
			// Moving left the fly-by image goes through drawRegion with transform 2, the value
			// drawSprite uses for mirroring.
			if (bossMode == 2) gfx.drawRegion(Assets.images[41], 0, 0, Assets.imageSizes[41][0], Assets.imageSizes[41][1], 2, bossX >> 8, bossY >> 8, 3);
			else gfx.drawImage(Assets.images[41], bossX >> 8, bossY >> 8, 3);
			return;
		}

		if (bossState == 1 || bossState == 2 || bossState == 3 || bossState == 4 || bossState == 5 || bossState == 6) {
			// Red full-screen flash on the first and third tick of a stun or rise after a hit.
			if ((bossState == 3 || bossState == 5) && (bossTimer == 0 || bossTimer == 2)) {
				gfx.setColor(-65536);
				DrawUtil.fillRect(0, 0, 128, 160);
			}
			if (bossState == 6 && (bossTimer == 0 || bossTimer == 2 || bossTimer == 4)) {
				gfx.setColor(-1);
				DrawUtil.fillRect(0, 0, 128, 160);
			}

			// Body bobs 1.5 times the head; the face trails by a quarter cycle (8 of 33 entries).
			int bob = -sineTable[tick % sineTable.length];
			int bodyBob = bob * 3 >> 1; int faceBob = -sineTable[(tick + (beatCount >> 2)) % sineTable.length] >> 1;
			int face = bossShooting ? 147 : 146;
			// The hurt face shows in states 3, 4 and 6, and in 5 while the shake lasts.
			if (bossState == 3 || bossState == 6 || bossState == 4 || bossState == 5 && shakeCount > 0) face = 148;

			int drawX = (bossX >> 8) + shakeX;
			int drawY = (bossY >> 8) + shakeY;

			drawSprite(Profile.character == 1 ? 158 : 157, drawX, drawY + (bodyBob >> 8), 0);
			drawSprite(145, drawX, drawY + (bob >> 8), 0);
			drawSprite(149 + beatPattern[beatIndex], drawX, drawY + (bob >> 8), 0);
			drawSprite(149 + beatPattern[beatIndex], drawX, drawY + (bob >> 8), 2);
			drawSprite(face, drawX, drawY + (faceBob >> 8), 0);
			return;
		}

		if (bossState == 7) {
			drawSprite(Profile.character == 1 ? 160 : 159, bossX >> 8, bossY >> 8, 0);
		}
	}

	/**
	 * Fills the first free of 8 shot slots; when all are busy the shot is dropped.
	 */
	private static void spawnShot(int x, int y, int vx, int vy, int kind, int sprite)
	{
		for (int shot = 0; shot < 8; shot++) {
			if (shotActive[shot]) continue;
			shots[shot][3] = x; shots[shot][4] = y;
			shots[shot][5] = vx; shots[shot][6] = vy;
			shots[shot][0] = kind; shots[shot][2] = 0; shots[shot][1] = sprite;
			shotActive[shot] = true;
			return;
		}
	}

	private static void startShake(int amount, boolean colored)
	{
		shakeActive = true;
		// Amount 4 gives 4 * 32768 / 240 = 546.
		shakeAmount = (amount << 8 << 7) / 240;
	}

	/**
	 * Each paint picks offsets within shakeAmount >> 8 pixels and lowers it by 256: 546 gives 2,
	 * then 1, then 0, then stops with offsets cleared.
	 */
	private static void updateShake()
	{
		if (shakeActive) {
			shakeOffsetX = GameCanvas.randomRange(-shakeAmount >> 8, shakeAmount >> 8);
			shakeOffsetY = GameCanvas.randomRange(-shakeAmount >> 8, shakeAmount >> 8);
			if ((shakeAmount -= 256) < 0) { shakeActive = false; shakeOffsetX = 0; shakeOffsetY = 0; }
		}
	}

	/**
	 * Eight angles 32 apart, each spawned in both directions, give 16 sparks round the point with
	 * random speeds 0 to 4.
	 */
	private static void spawnSparks(int x, int y, int size)
	{
		for (int spark = 0; spark < 8; spark++) {
			int speed = GameCanvas.randomBelow(5);
			int angle = (spark << 5) + (GameCanvas.randomRange(-16, 16) + 512) % 512;
			int speedX = -speed * Assets.sine[angle % 512] << 8 >> 16;
			int speedY = -speed * Assets.sine[(angle + 127) % 512] << 8 >> 16;
			Assets.spawnParticle(x, y, speedX, speedY, 0, 0, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
			Assets.spawnParticle(x, y, -speedX, -speedY, 0, 0, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
		}
	}

	/**
	 * Same spread as spawnSparks, with colour -1 and style 1.
	 */
	private static void spawnWhiteSparks(int x, int y, int size)
	{
		for (int spark = 0; spark < 8; spark++) {
			int speed = GameCanvas.randomBelow(5);
			int angle = (spark << 5) + (GameCanvas.randomRange(-16, 16) + 512) % 512;
			int speedX = -speed * Assets.sine[angle % 512] << 8 >> 16;
			int speedY = -speed * Assets.sine[(angle + 127) % 512] << 8 >> 16;
			Assets.spawnParticle(x, y, speedX, speedY, 0, 0, 1, 1, (byte)10, -1, (byte)1, false);
			Assets.spawnParticle(x, y, -speedX, -speedY, 0, 0, 1, 1, (byte)10, -1, (byte)1, false);
		}
	}

	/**
	 * Fills the first free of 4 slots at full alpha, fading 32 per update, so a trail lasts 8
	 * updates.
	 */
	private static void spawnTrail(int x, int y, int alpha, int vy, int decay, int sprite, int flip)
	{
		for (int trail = 0; trail < 4; trail++) {
			if (trailActive[trail]) continue;
			trails[trail][0] = x; trails[trail][1] = y;
			trails[trail][2] = 255; trails[trail][4] = 32; trails[trail][3] = vy;
			trails[trail][5] = sprite; trails[trail][6] = flip;
			trailActive[trail] = true;
			return;
		}
	}

	private static void updateTrails()
	{
		for (int trail = 0; trail < 4; trail++) {
			if (trailActive[trail]) {
				trails[trail][1] += trails[trail][3];
				trails[trail][2] -= trails[trail][4];
				if (trails[trail][2] <= 0) trailActive[trail] = false;
			}
		}
	}

	private static void drawTrails(DrawUtil gfx)
	{
		DrawUtil.setClip(0, 0, 128, 160);
		for (int trail = 0; trail < 4; trail++) {
			if (trailActive[trail]) {
				gfx.setAlpha(trails[trail][2]);
				drawSprite(trails[trail][5], (trails[trail][0] >> 8) + shakeOffsetX, (trails[trail][1] >> 8) + shakeOffsetY, trails[trail][6]);
			}
		}
		gfx.setAlpha(255);
	}

	/**
	 * Frame fields: 0 image, 1 and 2 source x and y, 3 and 4 size, 5 and 6 anchor offset.
	 */
	private static void drawSprite(int sprite, int x, int y, int flip)
	{
		short[] frame = Assets.frames[sprite];
		int left = x - frame[5]; int top = y - frame[6];

		// Unflipped and opaque frames are drawn by clipping the whole image to the frame.
		if ((flip & 0x2) == 0 && GameCanvas.graphics.getAlpha() >= 255) {
			DrawUtil.setClip(left, top, frame[3], frame[4]);
			GameCanvas.graphics.drawImage(Assets.images[frame[0]], left - frame[1], top - frame[2], 0);
			DrawUtil.setClip(0, 0, 128, 160);
			return;
		}
		// Mirroring moves the anchor to the other side: width 20 with anchor 5 starts at x - 15
		// instead of x - 5.
		if ((flip & 0x2) != 0) left = x - (frame[3] - frame[5]);
		GameCanvas.graphics.drawRegion(Assets.images[frame[0]], frame[1], frame[2], frame[3], frame[4], flip, left, top, 0);
	}

	/**
	 * Draws distance, coins and rocket count, and runs the combo timer and display.
	 */
	private static void drawHud(DrawUtil gfx)
	{
		int shownDistance = JumpBoy.convertFromMeters(heightMeters);
		gfx.setColor(-2001010688);
		DrawUtil.fillRoundRectMarked(40, 6, 48, 8);
		gfx.setColor(-1);

		if (JumpBoy.ms_zMeasureUnits.equals(JumpBoy.UNIT_MILES)) {
			// Miles are shown with two decimals: 1234 becomes 12.34.
			int hundredths = shownDistance % 10; int tenths = shownDistance % 100 / 10;
			TextRenderer.drawText(gfx, 0, new StringBuffer().append(shownDistance / 100).append(".").append(tenths).append(hundredths).toString(), 62, 10, 1, 10, -1);
		} else TextRenderer.drawText(gfx, 0, new StringBuffer().append("").append(shownDistance).toString(), 62, 10, 1, 10, -1);
		TextRenderer.drawText(gfx, 0, JumpBoy.ms_zMeasureUnits, 66, 10, 1, 6, -1);

		gfx.setColor(-2001010688);
		DrawUtil.fillRoundRectMarked(80, 20, 32, 8);
		gfx.setColor(-1);
		TextRenderer.drawText(gfx, 0, new StringBuffer().append("").append(runCoins).toString(), 88, 24, 1, 3, -1);
		drawSprite(113, 104, 24, 0);

		gfx.setColor(-2001010688);
		DrawUtil.fillRoundRectMarked(16, 20, 32, 8);
		gfx.setColor(-1);
		TextRenderer.drawText(gfx, 0, new StringBuffer().append("").append(rocketCount).append("/").append(3).toString(), 24, 24, 1, 3, -1);
		drawSprite(90, 40, 24, 0);
		gfx.setAlpha(255);

		gfx.setColor(-1);
		DrawUtil.drawMarker("x", -10, -10);

		// The combo timer runs each paint during play with no menu, or regardless once past 150;
		// past 240 the combo ends.
		if (comboCount > 0 && ((GameCanvas.currentState == 32 || GameCanvas.currentState == 33 || GameCanvas.currentState == 34) && menuMode == 0 || comboTimer > 150) && ++comboTimer > 240) {
			comboCount = 0; comboTimer = 0;
		}
		if (comboCount > 1) {
			if (comboTimer < 15) {
				// Jitter is 2 pixels during the first 8 paints after a hit and 1 during the next
				// 7.
				int jitter = 2 - 2 * comboTimer / 15;
				comboShakeX = GameCanvas.randomRange(-jitter, jitter);
				comboShakeY = GameCanvas.randomRange(-jitter, jitter);
			}
			// Past 150 the combo text blinks on alternate ticks until it ends.
			if (comboTimer < 150 || GameCanvas.timeTicks % 2 == 0) {
				TextRenderer.drawText(gfx, 1, "COMBO", comboLabelX, comboY, -1, 10, -1);
				TextRenderer.drawText(gfx, 1, " HIT", comboX, comboY - lineHeight, -1, 10, -1);
				TextRenderer.drawText(gfx, 1, String.valueOf(comboCount), comboX - TextRenderer.measureWidth(1, " HIT", -1) + comboShakeX, comboY - lineHeight + comboShakeY, -1, 266, -1);
			}
		}
	}

	/**
	 * Draws the weapon slots: one slot for the selection with key input, or every slot on pointer
	 * devices.
	 */
	private static void drawWeapons(DrawUtil gfx)
	{
		if (hasWeapons) {
			if (!GameCanvas.pointerEnabled) {
				gfx.setColor(weaponReady[selectedWeapon] == 0 ? -2001010688 : -2006555034);
				DrawUtil.fillRoundRectMarked(slotX[0], slotY[0], slotWidth, slotHeight);
				gfx.setColor(-16777216);
				int sprite = 90 + weaponTypes[selectedWeapon];
				short[] frame = Assets.frames[sprite];
				// Icon centred in the slot.
				int iconX = slotX[0] + (slotWidth - frame[3] >> 1);
				int iconY = slotY[0] + (slotHeight - frame[4] >> 1);

				DrawUtil.setClip(iconX, iconY, frame[3], frame[4]);
				GameCanvas.graphics.drawImage(Assets.images[frame[0]], iconX - frame[1], iconY - frame[2], 0);
				DrawUtil.setClip(0, 0, 128, 160);

				if (Profile.itemCounts[weaponTypes[selectedWeapon]] > 1)
					TextRenderer.drawText(gfx, 0, new StringBuffer().append("x").append(Profile.itemCounts[weaponTypes[selectedWeapon]]).toString(), iconX + frame[3], 159, 0, 64, -1);

				// With several weapon types, arrows above and below blink 15 ticks out of 30.
				if (weaponTypes.length > 1 && GameCanvas.timeTicks % 30 < 15 && playerPhase < 5) {
					int arrowX = slotX[0] + (slotWidth >> 1); int arrowY = slotY[0]; int arrowSize = slotWidth >> 3;
					gfx.setColor(-256);
					DrawUtil.fillTriangle(arrowX, arrowY - arrowSize, arrowX + arrowSize, arrowY, arrowX - arrowSize, arrowY);
					arrowY = arrowY + slotHeight;
					DrawUtil.fillTriangle(arrowX, arrowY + arrowSize, arrowX - arrowSize, arrowY, arrowX + arrowSize, arrowY);
				}
				return;
			}

			// Backgrounds, icons and counts are drawn in separate passes over the slots.
			for (int slot = 0; slot < weaponCount; slot++) {
				gfx.setColor(weaponReady[slot] == 0 ? -2001010688 : -2006555034);
				DrawUtil.fillRoundRectMarked(slotX[slot], slotY[slot], slotWidth, slotHeight);
				gfx.setColor(-16777216);
			}
			for (int slot = 0; slot < weaponCount; slot++) {
				int sprite = 90 + weaponTypes[slot];
				short[] frame = Assets.frames[sprite];
				int iconX = slotX[slot] + (slotWidth - frame[3] >> 1);
				int iconY = slotY[slot] + (slotHeight - frame[4] >> 1);

				DrawUtil.setClip(iconX, iconY, frame[3], frame[4]);
				GameCanvas.graphics.drawImage(Assets.images[frame[0]], iconX - frame[1], iconY - frame[2], 0);
				DrawUtil.setClip(0, 0, 128, 160);
			}
			for (int slot = 0; slot < weaponCount; slot++) {
				if (Profile.itemCounts[weaponTypes[slot]] > 1)
					TextRenderer.drawText(gfx, 0, new StringBuffer().append("x").append(Profile.itemCounts[weaponTypes[slot]]).toString(), slotX[slot] + slotWidth, slotY[slot] + slotHeight, 0, 72, -1);
			}
		}
	}

	/**
	 * Lists owned item types above 0 into weaponTypes and lays out their slots; load also measures
	 * the slot size.
	 */
	private static void setupWeapons(boolean load)
	{
		int owned = 0;
		for (int item = 1; item < Profile.itemCounts.length; item++) {
			if (Profile.itemCounts[item] > 0) owned++;
		}
		hasWeapons = false;
		weaponCount = owned;

		if (owned > 0) {
			int slot = 0; selectedWeapon = 0; hasWeapons = true;
			weaponTypes = new int[owned]; weaponReady = new int[owned];

			// Types are listed in item order, so slot i always shows icon 90 plus its type.
			for (int item = 1; item < Profile.itemCounts.length; item++) {
				if (Profile.itemCounts[item] > 0) { weaponTypes[slot] = item; slot++; }
			}
			if (load) {
				slotWidth = 0; slotHeight = 0;
				for (int sprite = 90; sprite < 95; sprite++) {
					if (sprite != 89) {
						if (Assets.frames[sprite][4] > slotHeight) slotHeight = Assets.frames[sprite][4];
						if (Assets.frames[sprite][3] > slotWidth) slotWidth = Assets.frames[sprite][3];
					}
				}
				// Keyboard slots are 1.5 times the widest icon; pointer slots are square at the
				// tallest icon's height.
				slotWidth = !GameCanvas.pointerEnabled ? slotWidth * 3 >> 1 : slotHeight;
			}
			slotX = new short[weaponCount]; slotY = new short[weaponCount];
			int nextX = 1;

			for (int index = 0; index < weaponCount; index++) {
				// Slots sit on the bottom edge, 1 pixel apart: width 18 gives x 1, 20, 39.
				slotY[index] = (short)(160 - slotHeight - 1);
				slotX[index] = (short)nextX;
				nextX += slotWidth + 1;
			}
			// Keyboard layout lifts its single slot 4 pixels, leaving room for the lower arrow.
			if (!GameCanvas.pointerEnabled) slotY[0] -= 4;
		}
	}

	/**
	 * Banks this run's coins, updates records and achievements, and saves. runCoins is cleared so
	 * coins cannot be banked twice.
	 */
	private static void saveResults()
	{
		scoreSaved = false;
		metersTraveled = JumpBoy.convertFromMeters(heightMeters);
		Profile.coinBank += runCoins;
		// Unlocks the offered stage only when the offer was accepted.
		if (Profile.unlockedStage < stageIndex && offerAccepted) Profile.unlockedStage = offerStage;

		if (Profile.bestDistance < metersTraveled) Profile.bestDistance = metersTraveled;
		if (Profile.bestCoins < coinsCollected) Profile.bestCoins = coinsCollected;
		if (Profile.bestCombo < maxCombo) Profile.bestCombo = maxCombo;
		Profile.totalDistance += metersTraveled; Profile.lifetimeCoins += coinsCollected; Profile.gamesPlayed++;

		// Each achievement is granted and announced once, when its flag is still 0.
		if (Profile.achievements[0] == 0 && Profile.lifetimeCoins >= Profile.coinGoals[0]) { Profile.achievements[0] = 1; Profile.announce(0, 0, 0, null); }
		if (Profile.achievements[1] == 0 && Profile.lifetimeCoins >= Profile.coinGoals[1]) { Profile.achievements[1] = 1; Profile.announce(0, 1, 0, null); }
		if (Profile.achievements[2] == 0 && Profile.lifetimeCoins >= Profile.coinGoals[2]) { Profile.achievements[2] = 1; Profile.announce(0, 2, 0, null); }
		if (Profile.achievements[3] == 0 && Profile.bestCombo >= Profile.comboGoals[0]) { Profile.achievements[3] = 1; Profile.announce(0, 3, 0, null); }
		if (Profile.achievements[4] == 0 && Profile.bestCombo >= Profile.comboGoals[1]) { Profile.achievements[4] = 1; Profile.announce(0, 4, 0, null); }
		if (Profile.achievements[5] == 0 && Profile.bestCombo >= Profile.comboGoals[2]) { Profile.achievements[5] = 1; Profile.announce(0, 5, 0, null); }
		if (Profile.achievements[6] == 0 && Profile.kills >= Profile.killGoals[0]) { Profile.achievements[6] = 1; Profile.announce(0, 6, 0, null); }
		if (Profile.achievements[7] == 0 && Profile.kills >= Profile.killGoals[1]) { Profile.achievements[7] = 1; Profile.announce(0, 7, 0, null); }
		if (Profile.achievements[8] == 0 && Profile.kills >= Profile.killGoals[2]) { Profile.achievements[8] = 1; Profile.announce(0, 8, 0, null); }
		if (Profile.achievements[9] == 0 && Profile.bestDistance >= JumpBoy.convertFromMeters(Profile.distanceGoals[0])) { Profile.achievements[9] = 1; Profile.announce(0, 9, 0, null); }
		if (Profile.achievements[10] == 0 && Profile.bestDistance >= JumpBoy.convertFromMeters(Profile.distanceGoals[1])) { Profile.achievements[10] = 1; Profile.announce(0, 10, 0, null); }
		if (Profile.achievements[11] == 0 && Profile.bestDistance >= JumpBoy.convertFromMeters(Profile.distanceGoals[2])) { Profile.achievements[11] = 1; Profile.announce(0, 11, 0, null); }
		// The secret unlocks after a best distance above 3000 converted units.
		if (!Profile.secretUnlocked && Profile.bestDistance > JumpBoy.convertFromMeters(3000)) { Profile.secretUnlocked = true; Profile.announce(2, 2, 0, null); }
		if (Profile.achievements[12] == 0 && ascentDone) { Profile.achievements[12] = 1; Profile.announce(2, 1, 0, null); Profile.announce(0, 12, 0, null); }
		if (Profile.achievements[13] == 0 && bonusEarned) { Profile.achievements[13] = 1; Profile.announce(0, 13, 0, null); }
		if (Profile.achievements[14] == 0 && Profile.killsAsCharacter1 >= 50) { Profile.achievements[14] = 1; Profile.announce(0, 14, 0, null); }
		if (Profile.achievements[15] == 0 && Profile.killsAsCharacter2 >= 50) { Profile.achievements[15] = 1; Profile.announce(0, 15, 0, null); }

		// Each table has 5 entries, best first.
		int[] ranks = new int[3]; byte tableSize = 5;
		int[][] previous = new int[3][tableSize];

		// Copies the tables first, since the shift below reads the old entries.
		for (int table = 0; table < 3; table++) {
			for (int entry = 0; entry < tableSize; entry++) previous[table][entry] = Profile.highScores[table][entry];
		}
		// Rank counts strictly greater entries, so a score ties in ahead of equal ones: {500, 400,
		// 300, 200, 100} with 300 ranks 2.
		for (int entry = 0; entry < tableSize; entry++) {
			if (Profile.highScores[0][entry] > metersTraveled) ranks[0]++;
			if (Profile.highScores[1][entry] > coinsCollected) ranks[1]++;
			if (Profile.highScores[2][entry] > maxCombo) ranks[2]++;
		}
		// Clears the new-record marks so only this run's are set.
		for (int entry = 0; entry < Profile.newRecord.length; entry++) Profile.newRecord[entry] = false;

		for (int table = 0; table < 3; table++) {
			if (ranks[table] < tableSize) {
				if (table == 0) {
					Profile.highScores[table][ranks[table]] = metersTraveled; Profile.newRecord[table] = true;
					Profile.recordRank[table] = (byte)ranks[table];
					Profile.announce(1, ranks[table] + 1, metersTraveled, JumpBoy.ms_zMeasureUnits);
				} else if (table == 1) {
					Profile.highScores[table][ranks[table]] = coinsCollected; Profile.newRecord[table] = true;
					Profile.recordRank[table] = (byte)ranks[table];
					Profile.announce(1, ranks[table] + 1, coinsCollected, "{");
				} else if (table == 2) {
					Profile.highScores[table][ranks[table]] = maxCombo; Profile.newRecord[table] = true;
					Profile.recordRank[table] = (byte)ranks[table];
					Profile.announce(1, ranks[table] + 1, maxCombo, GameCanvas.menuStrings[27]);
				}
				// Entries after the inserted score move down one; the last one drops off.
				for (int entry = ranks[table] + 1; entry < tableSize; entry++) Profile.highScores[table][entry] = previous[table][entry - 1];
			}
		}
		// Clears runCoins after banking, then saves both records.
		runCoins = 0; RecordStorage.saveData(0); RecordStorage.saveData(2);
	}
}
