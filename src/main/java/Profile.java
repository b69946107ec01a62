import java.util.Vector;

/**
 * The player's progress: items, the coin bank, records, achievements and their goals, and the
 * choices of the new-game screen. announce queues the messages that the results screen shows.
 */
public final class Profile
{
	/**
	 * Nonzero means earned; the indexes match labelStrings.
	 */
	static byte[] achievements = new byte[16];
	/**
	 * 0 lives, 1 shield, 2 dash, 3 drone, 4 rocket.
	 */
	static byte[] itemCounts = new byte[5];
	static int character;
	/**
	 * Five best of each: distance, coins, combo.
	 */
	static int[][] highScores = new int[3][5];
	static int unlockedStage;
	static int bestDistance;
	static int bestCoins;
	static int bestCombo;
	static int totalDistance;
	static int lifetimeCoins;
	static int gamesPlayed;
	static int kills;
	static int killsAsCharacter1;
	static int killsAsCharacter2;
	/**
	 * Set per table with the rank in recordRank; the results screen places the name and clears the
	 * flag.
	 */
	static boolean[] newRecord = new boolean[3];
	static byte[] recordRank = new byte[3];
	/**
	 * Three levels per goal. The records screen lists coins, combo, kills and then distance as
	 * achievements 0 to 11, with distance in meters.
	 */
	static int[] coinGoals = { 100, 500, 2000 };
	static int[] comboGoals = { 10, 25, 50 };
	static int[] killGoals = { 25, 100, 500 };
	static int[] distanceGoals = { 500, 1500, 3000 };
	static int coinBank;
	/**
	 * The line spacing of the message texts.
	 */
	static int lineSpacing = 10;
	static boolean secretUnlocked;
	static boolean endingSeen;
	static boolean unlimitedLives;
	static int startWorld;
	static byte startStage;
	/**
	 * The texts queued by announce, oldest first.
	 */
	static Vector messages = new Vector();

	/**
	 * Queues a message: kind 0 the achievement of that index, kind 1 a new record of that rank
	 * with its value and unit, kind 2 the world of that index unlocked.
	 */
	static void announce(int kind, int index, int value, String unit)
	{
		String[] menu = GameCanvas.menuStrings;
		StringBuffer text = new StringBuffer();
		if (kind == 0)
		{
			text.append(menu[110]).append(' ').append(GameCanvas.labelStrings[index]);
		}
		else if (kind == 1)
		{
			text.append(menu[111]).append(" #").append(index).append(": ").append(value).append(' ').append(unit);
		}
		else
		{
			// World index 1 is named by menu[26] and any other index by menu[28].
			text.append(menu[112]).append(' ').append(menu[index == 1 ? 26 : 28]);
		}

		messages.addElement(text.toString());
	}
}
