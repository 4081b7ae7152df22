/*
 * Maps each group number to its array of StreamFileSet objects, and every access is synchronized
 * on this instance so that threads can share it.
 */
package FileIO;

import java.util.HashMap;
import java.util.Map;

public class StreamFileSets
{
	private final Map<Integer, StreamFileSet[]> streamFileSets = new HashMap<Integer, StreamFileSet[]>();
	
	/**
	 * Returns null for a group that has no entry.
	 */
	public synchronized StreamFileSet[] get (int groupNumber)
	{
		return streamFileSets.get (groupNumber);
	}
	
	public synchronized boolean isFileSet (int groupNumber)
	{
		return streamFileSets.containsKey(groupNumber);
	}
	
	public synchronized int numberGroups()
	{
		return streamFileSets.size();
	}
	
	/**
	 * Replaces any array already stored for that group.
	 */
	public synchronized void addFileSet (int groupNumber, StreamFileSet[] streamFileSet)
	{
		streamFileSets.put (groupNumber, streamFileSet);
	}

	public synchronized StreamFileSet[] remove (int groupNumber)
	{
		return streamFileSets.remove(Integer.valueOf (groupNumber));
	}
}
