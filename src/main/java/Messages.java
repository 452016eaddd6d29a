/**
 * A line that MainCanvas.paint draws over every screen while it is set.
 */
public final class Messages
{
	public static String message = null;
}
