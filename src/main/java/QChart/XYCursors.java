package QChart;

import QControls.XWidget;

import java.util.List;

/**
 * The cursors of a chart; x cursor 0 is A, 1 is B.
 */
public class XYCursors {

	private final List<XWidget> xCursors = List.of(new XWidget("A"), new XWidget("B"));

	public List<XWidget> getXCursors() {
		return xCursors;
	}
}
