/**
 * The number of colours the display shows, read once at start.
 */
public final class Device
{
	//--------------------------------------------------------------------------
	//variables
	//--------------------------------------------------------------------------
	static int colorCount;

}
