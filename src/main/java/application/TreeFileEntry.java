package application;

/**
 * An open recording; alias is the recording folder.
 */
public class TreeFileEntry extends TreeBaseEntry {
	public final String alias;

	public TreeFileEntry(String alias) {
		this.alias = alias;
	}
}
