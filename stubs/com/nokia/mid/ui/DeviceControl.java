package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl. The vibra motor is a device, so both calls do
 * nothing; they do not throw, so the game takes the phone as one that can vibrate.
 */
public class DeviceControl
{
	/**
	 * Both arguments are ignored with no range check, unlike Nokia's, which throws
	 * IllegalArgumentException for an out-of-range frequency or duration.
	 */
	public static void startVibra(int frequency, long duration)
	{
	}

	public static void stopVibra()
	{
	}
}
