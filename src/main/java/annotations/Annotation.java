package annotations;

/**
 * A marker placed on a recording between two record numbers (equal for a point), with its type
 * (ANNOTATION, COMMENT, or a type of its own such as a breaker event's), its text,
 * its vertical place in the chart (0 top .. 1 bottom) and an optional user marker type.
 */
public class Annotation {

	/** The type of an annotation added from the chart or timeline menus. */
	public static final String ANNOTATION = "Annotation";
	/** The type of a comment added from the chart or timeline menus. */
	public static final String COMMENT = "Comment";

	private final String type;
	private final long startRecordNumber;
	private final long endRecordNumber;
	private String text;
	private double yPosition = 0.1;
	private String userType;

	public Annotation(String type, long startRecordNumber, long endRecordNumber, String text) {
		this.type = type;
		this.startRecordNumber = Math.min(startRecordNumber, endRecordNumber);
		this.endRecordNumber = Math.max(startRecordNumber, endRecordNumber);
		this.text = text;
	}

	public String getType() { return type; }
	public long getStartRecordNumber() { return startRecordNumber; }
	public long getEndRecordNumber() { return endRecordNumber; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public double getyPosition() { return yPosition; }
	public void setyPosition(double yPosition) { this.yPosition = yPosition; }
	public String getUserType() { return userType; }
	public void setUserType(String userType) { this.userType = userType; }

	/** True when the record number lies in this annotation's range. */
	public boolean covers(long recordNumber) {
		return recordNumber >= startRecordNumber && recordNumber <= endRecordNumber;
	}

	@Override
	public String toString() {
		return type + "[" + startRecordNumber + ".." + endRecordNumber + "] " + text;
	}
}
