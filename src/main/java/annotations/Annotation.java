package annotations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A marker placed on a recording between two record numbers (equal for a point), with its type
 * (ANNOTATION, COMMENT, or a type of its own such as a breaker event's), its text,
 * its vertical place in the chart (0 top .. 1 bottom) and an optional user marker type. A
 * recording's annotations are kept in its folder's triggers.txt.
 */
public class Annotation {

	/** The type of an annotation added from the chart or timeline menus. */
	public static final String ANNOTATION = "Annotation";
	/** The type of a comment added from the chart or timeline menus. */
	public static final String COMMENT = "Comment";
	/** The file of a recording folder that keeps its annotations. */
	public static final String FILE_NAME = "triggers.txt";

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

	/** Reads the annotations kept in a recording folder's triggers.txt, one a line (none without the file). */
	public static List<Annotation> read(File recDir) {
		List<Annotation> annotations = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(recDir, FILE_NAME).toPath())) {
				String[] f = line.split("\t", 6);
				Annotation annotation = new Annotation(f[0], Long.parseLong(f[1]), Long.parseLong(f[2]), f[5]);
				annotation.setyPosition(Double.parseDouble(f[3]));
				annotation.setUserType(f[4].isEmpty() ? null : f[4]);
				annotations.add(annotation);
			}
		} catch (IOException | RuntimeException e) {
			// no file, or a line of another form: the annotations read before it
		}
		return annotations;
	}

	/** Writes the annotations to the recording folder's triggers.txt: type, start, end, y position, user type, text. */
	public static void write(File recDir, List<Annotation> annotations) throws IOException {
		List<String> lines = new ArrayList<>();
		for (Annotation a : annotations) {
			lines.add(String.join("\t", a.type, Long.toString(a.startRecordNumber), Long.toString(a.endRecordNumber),
					Double.toString(a.yPosition), a.userType == null ? "" : a.userType, a.text));
		}
		Files.write(new File(recDir, FILE_NAME).toPath(), lines);
	}

	@Override
	public String toString() {
		return type + "[" + startRecordNumber + ".." + endRecordNumber + "] " + text;
	}
}
