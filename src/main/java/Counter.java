/**
 * This is a single global counter with no logic of its own.
 */
public final class Counter
{
	//--------------------------------------------------------------------------
	//variables
	//--------------------------------------------------------------------------
	static int count;

}
