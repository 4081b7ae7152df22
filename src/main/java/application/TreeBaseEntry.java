package application;

/**
 * A source the program has open (a device or a recording): its chart window and the data the window
 * keeps between openings.
 */
public abstract class TreeBaseEntry {
	public ChartWindow win;
	public ChartWindowPersistentData chartWindowPersistentData;
}
