package QChart;

import annotations.Annotation;

import QControls.XWidget;

import dataSource.SourceDetails;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * A time chart drawn on a canvas: one trace per channel (values at a fixed sample period from a
 * first record number), a time window (start and span, in nS) that decides what is shown, the two
 * x cursors and the annotations. The main chart and the timeline are both FXChart2d.
 */
public class FXChart2d extends Pane {

	/** The data view this chart reads from, null until a source is attached. */
	public StreamSourceView mainView;

	private final Canvas canvas = new Canvas();
	private final XYCursors xyCursors = new XYCursors();
	private SourceDetails[] sourceDetails = new SourceDetails[0];

	private final Map<String, Trace> traces = new LinkedHashMap<>();
	private final List<Annotation> annotations = new ArrayList<>();
	private final List<Runnable> windowListeners = new CopyOnWriteArrayList<>();

	private boolean showGrid = true;
	// Highlight on Hover: the trace nearest the pointer (within a few pixels) is drawn thicker
	private boolean hoverHighlight = false;
	private double mouseX = Double.NaN, mouseY = Double.NaN;
	private long samplePeriod_nS = 1;
	private long windowStart_nS = 0;
	private long windowDuration_nS = 1_000_000_000L;

	private static final double LEFT = 60, RIGHT = 10, TOP = 10, BOTTOM = 24;

	public FXChart2d() {
		getChildren().add(canvas);
		canvas.widthProperty().bind(widthProperty());
		canvas.heightProperty().bind(heightProperty());
		canvas.widthProperty().addListener(o -> draw());
		canvas.heightProperty().addListener(o -> draw());
		setMinSize(100, 60);
		setOnMouseMoved(e -> {
			mouseX = e.getX();
			mouseY = e.getY();
			if (hoverHighlight) draw();
		});
		setOnMouseExited(e -> {
			mouseX = mouseY = Double.NaN;
			if (hoverHighlight) draw();
		});
	}

	public XYCursors getXYCursors() {
		return xyCursors;
	}

	public SourceDetails[] getSourceDetails() {
		return sourceDetails;
	}

	public void setSourceDetails(SourceDetails[] sourceDetails) {
		this.sourceDetails = sourceDetails;
	}

	public void setSamplePeriod_nS(long samplePeriod_nS) {
		this.samplePeriod_nS = Math.max(1, samplePeriod_nS);
		draw();
	}

	public long getSamplePeriod_nS() {
		return samplePeriod_nS;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
		draw();
	}

	public void setHoverHighlight(boolean hoverHighlight) {
		this.hoverHighlight = hoverHighlight;
		draw();
	}

	public boolean isHoverHighlight() {
		return hoverHighlight;
	}

	// ---------------- traces

	public void setTrace(String key, Color colour, long firstTime_nS, long tracePeriod_nS, double[] values, int length) {
		traces.put(key, new Trace(colour, firstTime_nS, Math.max(1, tracePeriod_nS), values, Math.min(length, values.length)));
		draw();
	}

	public void clearTraces() {
		traces.clear();
		draw();
	}

	public List<String> getTraceKeys() {
		return new ArrayList<>(traces.keySet());
	}

	// ---------------- window

	/** Shows the span [start, start+duration) (nS); the duration is at least one sample period. */
	public void setWindow(long start_nS, long duration_nS) {
		windowStart_nS = Math.max(0, start_nS);
		windowDuration_nS = Math.max(samplePeriod_nS, duration_nS);
		windowListeners.forEach(Runnable::run);
		draw();
	}

	public long getWindowStart_nS() {
		return windowStart_nS;
	}

	public long getWindowDuration_nS() {
		return windowDuration_nS;
	}

	public void addWindowListener(Runnable listener) {
		windowListeners.add(listener);
	}

	/** The record number under an x position of the chart. */
	public long recordNumberAt(double x) {
		double plotWidth = Math.max(1, canvas.getWidth() - LEFT - RIGHT);
		double t = windowStart_nS + (x - LEFT) / plotWidth * windowDuration_nS;
		return Math.max(0, Math.round(t / samplePeriod_nS));
	}

	// ---------------- annotations

	public void setAnnotations(List<Annotation> list) {
		annotations.clear();
		annotations.addAll(list);
		draw();
	}

	/** The annotations that lie (at least partly) in the shown window. */
	public List<Annotation> shownAnnotations() {
		long firstRec = windowStart_nS / samplePeriod_nS;
		long lastRec = (windowStart_nS + windowDuration_nS) / samplePeriod_nS;
		List<Annotation> shown = new ArrayList<>();
		for (Annotation a : annotations) {
			if (a.getEndRecordNumber() >= firstRec && a.getStartRecordNumber() <= lastRec) shown.add(a);
		}
		return shown;
	}

	// ---------------- drawing

	public void draw() {
		double w = canvas.getWidth(), h = canvas.getHeight();
		if (w <= 0 || h <= 0) return;
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.setFill(Color.WHITE);
		gc.fillRect(0, 0, w, h);
		double left = LEFT, right = w - RIGHT, top = TOP, bottom = h - BOTTOM;
		if (right <= left || bottom <= top) return;

		// y range over the shown samples of every trace
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Trace t : traces.values()) {
			for (int i = 0; i < t.length; i++) {
				long time = t.firstTime_nS + i * t.period_nS;
				if (time < windowStart_nS || time > windowStart_nS + windowDuration_nS || !Double.isFinite(t.values[i])) continue;
				min = Math.min(min, t.values[i]);
				max = Math.max(max, t.values[i]);
			}
		}
		if (min > max) { min = 0; max = 1; }
		if (min == max) { min -= 0.5; max += 0.5; }

		// grid and scales
		gc.setStroke(Color.gray(0.85));
		gc.setLineWidth(1);
		gc.setFill(Color.gray(0.3));
		gc.setTextBaseline(VPos.CENTER);
		for (int i = 0; i <= 10; i++) {
			double x = left + (right - left) * i / 10;
			if (showGrid || i == 0) gc.strokeLine(x, top, x, bottom);
			gc.setTextAlign(TextAlignment.CENTER);
			if (i % 2 == 0) gc.fillText(formatTime(windowStart_nS + windowDuration_nS * i / 10, windowDuration_nS / 5), x, bottom + 12);
		}
		for (int i = 0; i <= 4; i++) {
			double y = bottom - (bottom - top) * i / 4;
			if (showGrid || i == 0) gc.strokeLine(left, y, right, y);
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.fillText(String.format("%.3g", min + (max - min) * i / 4), left - 4, y);
		}

		// traces
		Trace hovered = hoverHighlight ? traceNear(mouseX, mouseY, min, max, left, right, top, bottom) : null;
		for (Trace t : traces.values()) {
			gc.setLineWidth(t == hovered ? 3 : 1.2);
			gc.setStroke(t.colour);
			boolean started = false;
			double px = 0, py = 0;
			for (int i = 0; i < t.length; i++) {
				long time = t.firstTime_nS + i * t.period_nS;
				if (time < windowStart_nS || time > windowStart_nS + windowDuration_nS || !Double.isFinite(t.values[i])) {
					started = false;
					continue;
				}
				double x = left + (time - windowStart_nS) / (double) windowDuration_nS * (right - left);
				double y = bottom - (t.values[i] - min) / (max - min) * (bottom - top);
				if (started) gc.strokeLine(px, py, x, y);
				px = x;
				py = y;
				started = true;
			}
		}

		// annotations: a dashed line (or band) with its text
		for (Annotation a : shownAnnotations()) {
			double x0 = xOfRecord(a.getStartRecordNumber(), left, right);
			double x1 = xOfRecord(a.getEndRecordNumber(), left, right);
			gc.setStroke(Annotation.COMMENT.equals(a.getType()) ? Color.DARKGREEN : Color.DARKORANGE);
			gc.setLineDashes(4, 3);
			gc.strokeLine(x0, top, x0, bottom);
			if (x1 != x0) gc.strokeLine(x1, top, x1, bottom);
			gc.setLineDashes();
			gc.setFill(gc.getStroke());
			gc.setTextAlign(TextAlignment.LEFT);
			gc.fillText(a.getText() == null ? "" : a.getText(), x0 + 3, top + (bottom - top) * a.getyPosition());
		}

		// cursors
		for (XWidget cursor : xyCursors.getXCursors()) {
			if (cursor.isParked()) continue;
			double x = xOfRecord(cursor.getCalculatedRecNumber(), left, right);
			if (x < left || x > right) continue;
			gc.setStroke(Color.BLUE);
			gc.strokeLine(x, top, x, bottom);
			gc.setFill(Color.BLUE);
			gc.setTextAlign(TextAlignment.CENTER);
			gc.fillText(cursor.getName(), x, top + 6);
		}
	}

	// the trace drawn within 5 pixels above or below (x, y), the nearest if several; null if none
	private Trace traceNear(double x, double y, double min, double max, double left, double right, double top, double bottom) {
		Trace nearest = null;
		double best = 5;
		for (Trace t : traces.values()) {
			for (int i = 1; i < t.length; i++) {
				double x0 = left + (t.firstTime_nS + (i - 1) * t.period_nS - windowStart_nS) / (double) windowDuration_nS * (right - left);
				if (x < x0 || x > x0 + t.period_nS / (double) windowDuration_nS * (right - left)) continue;
				double y0 = bottom - (t.values[i - 1] - min) / (max - min) * (bottom - top);
				double y1 = bottom - (t.values[i] - min) / (max - min) * (bottom - top);
				double d = Math.max(0, Math.max(Math.min(y0, y1) - y, y - Math.max(y0, y1)));
				if (d < best) {
					best = d;
					nearest = t;
				}
			}
		}
		return nearest;
	}

	private double xOfRecord(long recordNumber, double left, double right) {
		return left + (recordNumber * (double) samplePeriod_nS - windowStart_nS) / windowDuration_nS * (right - left);
	}

	/** A time label: three significant digits at least, and enough decimals that labels a step apart differ. */
	private static String formatTime(long t_nS, long step_nS) {
		double s = t_nS / 1e9;
		double scale = Math.abs(s) >= 1 || t_nS == 0 ? 1e9 : Math.abs(s) >= 1e-3 ? 1e6 : 1e3;
		String unit = scale == 1e9 ? "s" : scale == 1e6 ? "ms" : "us";
		double decimals = Math.max(Math.ceil(-Math.log10(Math.max(1, step_nS) / scale)), 2 - Math.floor(Math.log10(Math.max(1, Math.abs(t_nS / scale)))));
		return String.format("%." + (int) Math.max(0, decimals) + "f%s", t_nS / scale, unit);
	}

	private record Trace(Color colour, long firstTime_nS, long period_nS, double[] values, int length) {}
}
