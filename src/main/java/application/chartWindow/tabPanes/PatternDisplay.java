package application.chartWindow.tabPanes;

import IOCommand.DeviceResponseObject;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;

import guiUtility.QFontMetrics;
import guiUtility.ResizableCanvas;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.XMLDeviceDefinition;

/**
 * Pattern display - shows a waveform preview of the output patterns.
 */

public class PatternDisplay extends ResizableCanvas {
    private PatternsTabPane patternsTabPane;
    private Color backgroundColor = Color.BLACK;

    /**
     * Per-channel pattern plot data, keyed by channel name in any case ("5V" is found as "5v").
     */
    private Map<String, PatternDisplayData> patternDisplayData = new TreeMap<String, PatternDisplayData>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The maximum number of times we will repeat a pattern for display - used when the pattern is set to repeat
     * by CYCLE (repeat forever), and as the upper limit for a repeat COUNT
     */
    private static final int maxRepeats = 40;

    /**
     * The minimum voltage a pattern point is drawn at.
     */
    private static final long minVoltage = 0;

    private ChartWindowController chartWindowController;

    /**
     * Drawing margins/insets within the canvas, so the plot area sits inside
     * a colour key and the axis scales.
     */
    private static final double marginLeft = 60.0;      // room for the mV scale
    private static final double marginRight = 55.0;     // room for the time units name
    private static final double marginTop = 22.0;       // room for the mV units name
    private static final double marginBottom = 56.0;    // room for colour key + time scale

    /**
     * The smallest plot area dimensions at which anything is drawn.
     */
    private static final double minPlotSize = 50.0;

    /**
     * The fixed vertical scale maximum, in mV.
     */
    private static final double yMaxMV = 15000.0;

    /**
     * The horizontal scale used when there is no pattern time, in uS.
     */
    private static final double defaultTimeMaxUS = 1000.0;

    /**
     * The number of divisions used for the vertical (mV) scale.
     */
    private static final int numYDivisions = 10;

    /**
     * The number of divisions used for the horizontal (time) scale.
     */
    private static final int numXDivisions = 5;

    private static final Color gridColor = Color.gray(0.25);
    private static final Color axisColor = Color.gray(0.6);
    private static final Color scaleTextColor = Color.gray(0.8);


    /**
     * Construct a pattern display linked to these tab pane tables.  Configure plot data from those tables.
     * @param chartWindowController: the parent control
     * @param patternsTabPane: the owner and pattern tables
     */
    public PatternDisplay(ChartWindowController chartWindowController, PatternsTabPane patternsTabPane) {
        // The preview pane is taken from the editor window's controls, so the editor window must
        // already have loaded its layout.
        super(patternsTabPane.patternEditorWindow.getController().previewPane);
        this.chartWindowController = chartWindowController;
        this.patternsTabPane = patternsTabPane;

        backgroundColor = Color.BLACK;

        //loop through our pattern tables to populate our chart display data
        Map<String, PatternTableControl> patternTables = patternsTabPane.patternTables.getPatternTables();

        for(Iterator<Map.Entry<String,PatternTableControl>> it = patternTables .entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PatternTableControl> entry = it.next();
            String channel = entry.getKey();

            //get the pattern table and it's alt channel
            PatternTableControl patternTableControl = entry.getValue();
            String alternateChannel = patternTableControl.getAlternateChannel();
            //make a data object from this table
            PatternDisplayData pdDisplayData = patternDisplayDataFromChannel(channel);
            pdDisplayData.channelType = patternTableControl.getChannelType();
            patternDisplayData.put(channel, pdDisplayData);
            //if we have an alt channel, make a data object for that too
            if (alternateChannel != null && !alternateChannel.isEmpty()) {
                PatternDisplayData alternateChannelPatternDisplayData = patternDisplayDataFromChannel(alternateChannel);
                alternateChannelPatternDisplayData.channelType = "Alternate";
                //add it to the map, if we do not already have the channel
                PatternDisplayData pattDisplayData = patternDisplayData.get(alternateChannel);
                // Only an alternate channel with no entry yet is added, typed "Alternate". It then
                // takes the primary's dataPoints object, so both plot the same points. An existing
                // entry keeps its own data, and a later table with that name replaces the
                // alternate at the put above.
                if (pattDisplayData == null) {
                    patternDisplayData.put(alternateChannel, alternateChannelPatternDisplayData);
                    //ensure the data points are the same
                    alternateChannelPatternDisplayData.dataPoints = pdDisplayData.dataPoints;
                }
            }
        }

        //find out which output mode we're in
        String mode ="";

        // If the device is not responding or the query fails, mode stays empty and only the 12v
        // channel is flagged for drawing.
        if (chartWindowController.getVirtualDevice().isDeviceResponding()) {
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(chartWindowController.getVirtualDevice(), "config:output:mode?");
            if (devResObj.isSUCCESS) mode = devResObj.responseString;
        }

        //loop through the map and flag up the ones that we want to draw
        for(Iterator<Map.Entry<String,PatternDisplayData>> jt = patternDisplayData .entrySet().iterator(); jt.hasNext(); ) {
            Map.Entry<String, PatternDisplayData> entry = jt.next();
            String patternChannel = entry.getKey();
            PatternDisplayData pattDisplayData = entry.getValue();

            // 12v is always drawn. Any other channel is drawn only when its name matches the
            // output mode reply, ignoring case.
            if (patternChannel.equalsIgnoreCase("12v")) { pattDisplayData.toDraw = true; }
            else if(patternChannel.equalsIgnoreCase(mode)) { pattDisplayData.toDraw = true; }
        }

        //tag the canvas through its user data
        setUserData("PatternDisplay");
    }

    /**
     * Work out the base voltage that a pattern channel starts from.  We assume the pattern runs
     * relative to the rail voltage at the time the pattern starts - so the base voltage is the
     * actual device voltage if it is reachable, or the cached value, or the nominal voltage
     * as a last resort.
     * @param channel: the pattern channel ("3v3", "5v" or "12v")
     * @param cached_mV: the previously set voltage (mV), or 0 if none
     * @param nominal_mV: the device nominal voltage (mV) for this channel
     */
    private long initialBaseVoltage(String channel, long cached_mV, long nominal_mV) {
        // The order is the live rail reading, then the cached setting, then the nominal. A cached
        // 0 counts as unset, so a rail last set to 0 mV falls back to the nominal when the device
        // does not answer.
        if (chartWindowController.getVirtualDevice().isDeviceResponding()) {
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(chartWindowController.getVirtualDevice(), "sig:" + channel + ":volt?");
            if (devResObj.isSUCCESS) return (long) devResObj.responseValueInt;
        }
        return (cached_mV != 0) ? cached_mV : nominal_mV;
    }

    /**
     * Generate relevant data for the pattern display for this channel.  Nominal and max voltages are taken from the
     * device definition where available, with defaults otherwise.
     * @param channel: the channel to create data for
     * @return: pattern data for this channel
     */
    private PatternDisplayData patternDisplayDataFromChannel(String channel) {
        //see if we can get the details for that channel
        Map<String, long[]> supplyChMinMax = new HashMap<String, long[]>();
        // The defaults are rebuilt on every call, so device overrides below apply to this call
        // only. Keys are lowercase, and the device channel name is lowercased to match; other
        // names are ignored.
        supplyChMinMax.put("3v3", new long[] {3300, 4000});
        supplyChMinMax.put("5v", new long[] {5000, 6000});
        supplyChMinMax.put("12v", new long[] {12000, 14000});

        XMLDeviceDefinition xmlDevDef = chartWindowController.getVirtualDevice().getXMLDeviceDefinition();
        if (xmlDevDef != null) {

            //loop through the supply channels
            for (Channel supplyChannel : xmlDevDef.supply.getSupplyChannels()) {
                String name = supplyChannel.getName();

                //check the parameters for nominal and max voltage
                String nominalVoltage = null;
                String maxVoltage = null;
                for (Param param : supplyChannel.getParam()) {
                    if (param.getName().equals("NominalVoltage")) nominalVoltage = param.getValue();
                    if (param.getName().equals("MaxVoltage")) maxVoltage = param.getValue();
                }

                //if we got a nominal and max then store those for this channel
                if (nominalVoltage != null && maxVoltage != null) {

                    //get the data that was configured above and overwrite it
                    long[] limits = supplyChMinMax.get(name.toLowerCase());
                    // Both values must be present to override. If the max fails to parse, the
                    // nominal has already been replaced; if the nominal fails, both defaults stay.
                    if (limits != null) {
                        try {
                            limits[0] = Long.parseLong(UnitConverter.removeUnitsAndToInteger(nominalVoltage));
                            limits[1] = Long.parseLong(UnitConverter.removeUnitsAndToInteger(maxVoltage));
                        } catch (NumberFormatException e) { }
                    }
                }
            }
        }

        //create some data to draw this channel with
        long baseVoltage = 0;               //default the base voltage to zero
        // A channel other than 3v3, 5v or 12v keeps these: a 0 mV base and max, and white.
        long maxVoltage = 0;                //and max voltage to zero
        Color drawColour = Color.WHITE;     //default colour

        //get settings and times from our pattern tabs settings where one is in place
        if (channel.equalsIgnoreCase("3v3")) {
            //nb we assume the pattern runs relative to the rail voltage when the pattern begins - so we need
            // to know the actual voltage of the rail right now
            baseVoltage = initialBaseVoltage("3v3", patternsTabPane.v3Output_mV, supplyChMinMax.get("3v3")[0]);
            maxVoltage = patternsTabPane.v3OutputLimit_mV;
            if (maxVoltage == 0) maxVoltage = supplyChMinMax.get("3v3")[1];     // no max set in pattern tab - use the xml or default max
            drawColour = railColour(channel);
        } else if (channel.equalsIgnoreCase("5v")) {
            baseVoltage = initialBaseVoltage("5v", patternsTabPane.v5Output_mV, supplyChMinMax.get("5v")[0]);
            maxVoltage = patternsTabPane.v5OutputLimit_mV;
            if (maxVoltage == 0) maxVoltage = supplyChMinMax.get("5v")[1];
            drawColour = railColour(channel);
        } else if (channel.equalsIgnoreCase("12v")) {
            baseVoltage = initialBaseVoltage("12v", patternsTabPane.v12Output_mV, supplyChMinMax.get("12v")[0]);
            maxVoltage = patternsTabPane.v12OutputLimit_mV;
            if (maxVoltage == 0) maxVoltage = supplyChMinMax.get("12v")[1];
            drawColour = railColour(channel);
        }

        //make data using this data
        PatternDisplayData pdDisplayData = new PatternDisplayData(baseVoltage, maxVoltage, drawColour);
        return pdDisplayData;
    }

    /**
     * The trace colour for a rail: blue for 12v, red for 3v3 and 5v.
     * @param channel: the channel ("3v3", "5v" or "12v")
     * @return: the colour to draw that rail in
     */
    public static Color railColour(String channel) {
        // Any name other than 12v, in any case, gets red.
        return channel.equalsIgnoreCase("12v") ? Color.DODGERBLUE : Color.RED;
    }

    /**
     * Retrieve the plot data for one channel.
     * @param channel: the channel (eg "3v3", "5v" or "12v")
     * @return: the plot data, or null if the channel is unknown
     */
    public PatternDisplayData getPatternDisplayData(String channel) {
        return patternDisplayData.get(channel);
    }

    @Override
    public void draw() {
        GraphicsContext gc = getGraphicsContext2D();

        //clear and recolour the canvas, resetting any alpha we were set to
        gc.setGlobalAlpha(1.0);
        gc.clearRect(0, 0, getWidth(), getHeight());
        draw(gc);

    }

    /**
     * Draw the display to the canvas - grid and scales, every enabled channel's
     * pattern and the key.  The usable area is inset by drawing margins, and the
     * plot area is clipped to that region so no trace can be drawn over the margins.
     * @param gc: the graphics context to draw into
     */
    private void draw(GraphicsContext gc) {
        double w = getWidth();
        double h = getHeight();
        gc.setGlobalAlpha(1.0);

        //fill the background
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, w, h);

        //work out the usable plot area, inside the margins
        double plotLeft = marginLeft;
        double plotTop = marginTop;
        double plotRight = w - marginRight;
        double plotBottom = h - marginBottom;
        // Nothing but the background is drawn unless the canvas is at least 165 px wide and 128 px
        // tall, which is the margins plus minPlotSize.
        if ((plotRight - plotLeft) < minPlotSize || (plotBottom - plotTop) < minPlotSize) return;

        //work out the number of times to repeat the pattern in the picture
        int repeatCount = 1;
        // Repeats only show with the option ticked. A COUNT is held to 1..40, CYCLE draws 40
        // passes, and any other mode draws one.
        if (patternsTabPane.patternEditorWindow.getController().showRepeatsCB.isSelected()) {
            String repeatMode = patternsTabPane.controller.patternRepeatModeCB.getValue();
            Integer repeats = patternsTabPane.controller.patternRepeatCountSpin.getValue();
            //work out the number of times the pattern should be displayed
            if ("COUNT".equals(repeatMode) && repeats != null) repeatCount = Integer.max(1, Integer.min(repeats, maxRepeats));
            else if ("CYCLE".equals(repeatMode)) repeatCount = maxRepeats;
        }

        //work out the overall pattern time (uS) across all channels, so that we can set the time scale to suit
        long patternMaxUS = 0;
        // The longest channel sets the time scale for all, including channels not drawn, so every
        // trace shares one axis.
        for (PatternDisplayData data : patternDisplayData.values()) patternMaxUS = Math.max(patternMaxUS, data.getMaxTimeUS());
        double totalUS = (double) patternMaxUS * repeatCount;
        // niceTimeMaxUS can return exactly the total, and then one more division is added so the
        // pattern does not end on the right edge. For 1000 uS, divisions of 200 give 1000, which
        // becomes 1200.
        double xMaxUS = niceTimeMaxUS(totalUS);

        //if the pattern would reach the right of the scale, add another division to the axis top, to give us enough space
        if (totalUS > 0 && xMaxUS <= totalUS) xMaxUS += xMaxUS / numXDivisions;

        //draw the grid and scales to match so the plots are scaled correctly
        drawGridAndScales(gc, plotLeft, plotTop, plotRight, plotBottom, xMaxUS);

        //clip the drawing to the plot area so no plot shape can be drawn over the margins
        gc.save();
        // The save just before this pairs with the restore below, which lifts the clip so the key
        // can draw in the bottom margin.
        gc.beginPath();
        gc.rect(plotLeft, plotTop, plotRight - plotLeft, plotBottom - plotTop);
        gc.clip();

        //now draw every enabled channel's pattern data
        for(Map.Entry<String, PatternDisplayData> entry : patternDisplayData.entrySet()) {
            PatternDisplayData data = entry.getValue();
            if (data.toDraw) {
                //reset the working voltage to the channel's base voltage before drawing
                data.workingVoltage = data.baseVoltage;
                // The working voltage is reset on every draw, since drawPattern leaves the end of
                // each pass in it.
                drawPattern(gc, data, repeatCount, xMaxUS, plotLeft, plotTop, plotRight, plotBottom);
            }
        }

        //remove the clip before drawing the key
        gc.restore();
        // The key sits 14 px above the canvas bottom, inside the 56 px bottom margin below the
        // time scale.
        drawKey(gc, plotLeft, h - 14);
    }

    /**
     * Draw a single channel's pattern data as a line trace, with the pattern
     * voltages relative to the channel base voltage.  If the pattern repeats,
     * the whole sequence is drawn (repeatCount-1) more times.
     * @param gc: graphics context
     * @param pdd: pattern data for this channel
     * @param repeatCount: number of times sequence is repeated in the image display;
     * @param xMaxUS: the maximum time in the (overall) picture - used to scale x axis.
     * @param plotLeft, plotTop, plotRight, plotBottom: the plot area rect in the canvas
     */
    private void drawPattern(GraphicsContext gc, PatternDisplayData pdd, int repeatCount, double xMaxUS, double plotLeft, double plotTop, double plotRight, double plotBottom) {
        // xMaxUS is always positive, because niceTimeMaxUS returns a default when there is no
        // time. The vertical scale is fixed at 0 to 15000 mV, so anything higher lands above
        // plotTop and is clipped.
        double xFactor = (plotRight - plotLeft) / xMaxUS;
        double yFactor = (plotBottom - plotTop) / yMaxMV;

        //the pattern voltages are relative to the channel base voltage
        long baseVoltage = pdd.baseVoltage;

        gc.setStroke(pdd.drawColor);
        gc.setLineWidth(1.5);       //just slightly heavier than the background grid

        //run through all the data points to draw a line pattern (for up to repeatCount passes)
        if (pdd.size() >= 1 ) {
            PatternDataPoint pdp;
            double prevX, x;
            double prevY, y;

            int pddIdx = 0;
            double offsetUS = 0;
            long voltage;

            //start at the plot left with the base voltage as our Y position
            prevX = plotLeft;
            // The trace starts at time zero at the base voltage, so the first point is reached
            // from the base level.
            prevY = plotBottom - (baseVoltage * yFactor);

            //work out the first point
            pdp = pdd.get(pddIdx++);
            double timeUS = offsetUS + pdp.uSTime;
            //clamp the voltage to the channel's allowed range
            voltage = Utilities.clamp(baseVoltage + pdp.mVolts, minVoltage, pdd.maxVoltage);
            x = plotLeft + (timeUS * xFactor);      //NB time axis is linear
            y = plotBottom - (voltage * yFactor);

            //loop through until we've drawn all the pattern
            while (pdp != null) {
                // A point at zero or negative time draws nothing; it only becomes the start of the
                // next segment.
                if (pdp.uSTime > 0) {
                    //if this is an interpolate (ramp) then draw a direct line from start position to end position
                    if (pdp.interpolate) {

                        //draw the line from previous point and amount specified by the dwell.
                        gc.strokeLine(prevX, prevY, x, y);

                    } else {
                        //draw the line to the next point along the x axis, then up again
                        gc.strokeLine(prevX, prevY, x, prevY);

                        //draw the vertical
                        gc.strokeLine(x, prevY, x, y);
                    }
                }

                //find the next point
                pdp = pdd.get(pddIdx++);

                //if we've reached the end and we should repeat then step back to the start of the pattern,
                // offset in time by the end of the last pass
                if (pdp == null && --repeatCount > 0) {
                    // repeatCount is a local copy, so counting it down leaves the caller's value
                    // alone. The pattern is drawn repeatCount times in all.
                    pddIdx = 0;
                    // Each pass starts at the time of the previous pass's last point. With a last
                    // point at 300 uS and three repeats, the passes start at 0, 300 and 600 uS.
                    offsetUS = timeUS;
                    // workingVoltage records the clamped voltage of the last point of each
                    // finished pass; nothing here reads it back.
                    pdp = pdd.get(pddIdx++);

                    //record the voltage at the end position of the pattern
                    pdd.workingVoltage = voltage;
                }

                // pdp is null only after the final pass, leaving x and y at the last point for the
                // run-out line to the right edge.
                if (pdp != null) {
                    //store where we were last, so that we can easily draw the next bit, and keep track of our time
                    prevX = x;
                    prevY = y;

                    timeUS = offsetUS + pdp.uSTime;
                    voltage = Utilities.clamp(baseVoltage + pdp.mVolts, minVoltage, pdd.maxVoltage);
                    x = plotLeft + (timeUS * xFactor);    //time is linear
                    y = plotBottom - (voltage * yFactor);
                }
            }

            //see if we did not reach the right hand side - if so draw across to it
            if (x < plotRight) gc.strokeLine(x, y, plotRight, y);

        } else {
            //no user configured pattern - draw the base voltage
            double y = plotBottom - (baseVoltage * yFactor);
            // With no points, the channel shows its base voltage across the whole plot.
            gc.strokeLine(plotLeft, y, plotRight, y);
        }

        // Put the line width back to the grid's 1 for later drawing.
        gc.setLineWidth(1);
    }

    /**
     * Draw the colour key at the point coordinates, given in gc units.
     * @param gc: graphics context
     * @param x, y: left position and vertical centre in gc units
     */
    private void drawKey(GraphicsContext gc, double x, double y) {
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setTextBaseline(VPos.CENTER);

        // Entries run left to right in string order of channel name, so 12v comes before 3v3 and
        // 5v. Only drawn channels appear, with no wrapping at the canvas edge.
        double swatchLength = 24;
        double gap = 6;
        double spacing = 24;

        //run through the data again (in alphabetical order)
        for (Map.Entry<String, PatternDisplayData> entry :  new TreeMap<>(patternDisplayData).entrySet()) {
            PatternDisplayData data = entry.getValue();
            if (data.toDraw) {
                String name = entry.getKey().toUpperCase();

                gc.setStroke(data.drawColor);
                gc.setLineWidth(2);
                //draw the colour sample
                gc.strokeLine(x, y, x + swatchLength, y);

                //draw the text beside it
                gc.setLineWidth(1);
                gc.setFill(scaleTextColor);
                gc.fillText(name, x + swatchLength + gap, y);

                //move across to the next position for new samples
                x += swatchLength + gap + QFontMetrics.computeStringWidth(gc.getFont(), name) + spacing;
            }
        }
    }

    /**
     * Draw the grid, axis outline and scale values for the plot area.
     * @param gc: graphics context
     * @param plotLeft, plotTop, plotRight, plotBottom: the plot area rect in the canvas
     * @param xMaxUS: the maximum time (uS) shown on the horizontal axis
     */
    private void drawGridAndScales(GraphicsContext gc, double plotLeft, double plotTop, double plotRight, double plotBottom, double xMaxUS) {
        double plotW = plotRight - plotLeft;
        double plotH = plotBottom - plotTop;
        double tickLength = 5;

        //work out the units to use for the horizontal (time) axis, based on the time scale in use
        String timeUnit;
        double timeUnitUS;
        // The time unit follows the scale maximum. At 1200 uS the scale shows in mS, with ticks 0,
        // 0.24, 0.48, 0.72, 0.96 and 1.2.
        if (xMaxUS >= 1e6) {
            timeUnit = "S";
            timeUnitUS = 1e6;
        } else if (xMaxUS >= 1e3) {
            timeUnit = "mS";
            timeUnitUS = 1e3;
        } else {
            timeUnit = "uS";
            timeUnitUS = 1;
        }

        gc.setLineWidth(1);

        //the grid - aligned to the pixel centre for crisp single lines
        gc.setStroke(gridColor);
        // Only the inner lines are drawn here, since the outline below draws the edges. Rounding
        // plus 0.5 puts each 1 px line on a pixel centre.
        for (int i = 1; i < numYDivisions; i++) {
            double y = Math.round(plotBottom - (plotH * i / (double) numYDivisions)) + 0.5;
            gc.strokeLine(plotLeft, y, plotRight, y);
        }
        for (int i = 1; i < numXDivisions; i++) {
            double x = Math.round(plotLeft + (plotW * i / (double) numXDivisions)) + 0.5;
            gc.strokeLine(x, plotTop, x, plotBottom);
        }

        //the axis outline, then the vertical ticks and their values
        gc.setStroke(axisColor);
        gc.strokeRect(plotLeft + 0.5, plotTop + 0.5, plotW, plotH);

        gc.setFill(scaleTextColor);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);
        for (int i = 0; i <= numYDivisions; i++) {
            double y = plotBottom - (plotH * i / (double) numYDivisions);
            gc.setStroke(axisColor);
            gc.strokeLine(plotLeft - tickLength, y, plotLeft, y);
            // The vertical labels run from 0 to 15000 in steps of 1500 mV, whatever the channels'
            // ranges.
            gc.fillText(String.valueOf((long) (yMaxMV * i / (double) numYDivisions)), plotLeft - tickLength - 3, y);
        }

        //the voltage units name, on the left axis
        gc.fillText("mV", plotLeft - tickLength - 3, plotTop / 2.0);

        //the horizontal (time) ticks and their values, beneath the axis
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);
        for (int i = 0; i <= numXDivisions; i++) {
            double x = plotLeft + (plotW * i / (double) numXDivisions);
            gc.setStroke(axisColor);
            gc.strokeLine(x, plotBottom, x, plotBottom + tickLength);
            double timeInUnits = xMaxUS * i / (double) numXDivisions / timeUnitUS;
            gc.fillText(formatTime(timeInUnits), x, plotBottom + tickLength + 3);
        }

        //the time units name, beyond the right of the axis
        gc.setTextAlign(TextAlignment.LEFT);
        // Placed inside the 55 px right margin.
        gc.fillText(timeUnit, plotRight + 24, plotBottom + tickLength + 3);
    }

    /**
     * Format a time value for the axis scale - whole values are shown as whole
     * numbers, fractions to up to three decimal places.
     * @param value: the time, in the current time units
     * @return: the formatted value
     */
    static String formatTime(double value) {
        // Locale.ROOT keeps '.' as the separator that the patterns strip against. For example,
        // 0.24 gives "0.24", and 0.0004 rounds to "0.000" and ends as "0".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Work out a neat time scale maximum for the plot data, in uS - each division
     * is the next 1, 2 or 5 (times a power of ten) up from the wanted division,
     * so that the axis divisions are round numbers.
     * @param maxUS: the overall pattern time, in uS
     * @return: the time scale maximum, in uS
     */
    static double niceTimeMaxUS(double maxUS) {
        // No pattern time gives the 1000 uS default, which also keeps drawPattern's scale factor
        // from dividing by zero.
        if (maxUS <= 0) return defaultTimeMaxUS;

        // Example: 1700 uS wants 340 uS divisions; the power is 100, and the fraction 3.4 rounds
        // up to 5, so the scale is 500 x 5 = 2500 uS. The result is at least maxUS.
        double division = maxUS / (double) numXDivisions;               //wanted duration of each division (uS)
        double exponent = Math.floor(Math.log10(division));             //power of ten below the wanted division
        double fraction = division / Math.pow(10, exponent);            //fractional multiple of that power (1..10)
        double niceFraction;
        if (fraction <= 1) niceFraction = 1;
        else if (fraction <= 2) niceFraction = 2;
        else if (fraction <= 5) niceFraction = 5;
        else niceFraction = 10;

        return niceFraction * Math.pow(10, exponent) * numXDivisions;
    }

    /**
     * Update the display to reflect the new display data and re-draw it
     */
    public void updateDisplay() {
        //make sure we always draw on the fx thread
        if (!Platform.isFxApplicationThread()) {
            // Calls from other threads are re-queued onto the FX thread, since the canvas and
            // table items are used below.
            Platform.runLater(() -> updateDisplay());
            return;
        }

        //run through our list of pattern channels. For each one, clear our existing data and add the datapoints from the list again.
        for(Iterator<Map.Entry<String, PatternDisplayData>> it = patternDisplayData.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PatternDisplayData> entry = it.next();
            PatternDisplayData data = entry.getValue();
            // Every channel is emptied first, so a channel whose table has no rows ends with no
            // points and draws its base voltage.
            data.clear();
        }

        //sort through all the patterns to create our datapoints
        for (Iterator<Map.Entry<String,PatternTableControl>> jt = patternsTabPane.patternTables.patternTables.entrySet().iterator(); jt.hasNext(); ) {
            Map.Entry<String, PatternTableControl> entry = jt.next();
            String channel = entry.getKey();
            PatternTableControl patternTable = entry.getValue();

            //loop through this pattern table's entries
            for (PatternEntry pe : patternTable.getTable().getItems()) {
                //get the pattern data for this channel
                PatternDisplayData channelData = patternDisplayData.get(channel);
                //we have not set up a display for these channels, due to them not existing, just ignore
                if (channelData ==null) continue;

                // A row whose values fail to parse is left out, and the other rows still plot.
                try {
                    channelData.add(new PatternDataPoint(pe.getTimeUS(), pe.getVoltageInt(), pe.isInterpolate()));
                } catch (NumberFormatException e) { }
            }
        }

        draw();
    }
}
