package QControls;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * A vertical (x) cursor of a chart: the record number it marks and whether it is parked (not placed
 * on the data).
 */
public class XWidget {

	private final String name;
	private final LongProperty calculatedRecNumber = new SimpleLongProperty(0);
	private boolean parked = true;

	public XWidget(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ReadOnlyLongProperty getCalculatedRecNumberProperty() {
		return calculatedRecNumber;
	}

	public long getCalculatedRecNumber() {
		return calculatedRecNumber.get();
	}

	/** Places the cursor on a record (unparks it). */
	public void placeAt(long recordNumber) {
		parked = false;
		calculatedRecNumber.set(recordNumber);
	}

	public boolean isParked() {
		return parked;
	}

	public void park() {
		parked = true;
	}
}
