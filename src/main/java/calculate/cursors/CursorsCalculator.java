package calculate.cursors;

import Channels.ChannelInfoRecord;

import QChart.FXChart2d;

import QControls.XWidget;

import application.ChartWindowController;
import application.Globals;
import application.userMessages.UserMessageDialog;

import calculate.CalculateDependentChannel;
import calculate.DataFilesReader;

import com.elsano.qc.channelFunctions.DependentChannel;
import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.channelFunctions.SynChExpression;
import com.elsano.qc.utils.TimeUnit;

import dataSource.SourceDetails;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.TimeUtils;
import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

/**
 * Calculates dependent channel values at the locations of the x axis cursors.  It displays
 * these results in the calculate at cursors dialog.  It uses the expression configured
 * in the expression editor and the selected channels in the channel selector and monitors
 * the positions of the cursors to get the locations to calculate the expression.
 */
public class CursorsCalculator implements ChannelSelectionChangeListener {
    private final static Logger LOGGER = LoggerFactory.getLogger(CursorsCalculator.class);

    private final CalculateAtCursorsDialog calculateAtCursorsDialog;
    private final ChannelSelector channelSelector;

    // channels that the user has selected for the expression
    private List<ChannelInfoRecord> channels;

    // dependent channels that are used in the expression
    private final List<CalculateDependentChannel> dependentChannels;

    // the parsed expression from the ExpressionEditor
    private SynChExpression synChExpression;

    // reads the required data vectors in the currently open data file
    protected DataFilesReader dataFilesReader;

    private XWidget aCursor;
    private XWidget bCursor;

    /**
     * -1 means the sample period is not yet known. cursorTime retries the lookup while it is still
     * -1 and returns an empty time until then.
     */
    private long samplePeriod_nS = -1;

    /**
     * Calculates the dependent channel values at the cursor locations and displays the
     * results in the calculate at cursors dialog.
     *
     * @param calculateAtCursorsDialog dialog to display results
     * @param channelSelector          selected channels to be used in the expression
     */
    public CursorsCalculator(CalculateAtCursorsDialog calculateAtCursorsDialog, ChannelSelector channelSelector) {
        this.calculateAtCursorsDialog = calculateAtCursorsDialog;
        this.channelSelector = channelSelector;
        // Replaced by updateExpressionAndSelectedChannels, which also rebuilds the data reader and
        // dependent channels from the same selection.
        this.channels = channelSelector.selectedChannelInfoRecords();

        // NB even if no channel has been selected
        dependentChannels = new ArrayList<>();

        // The cursors are read only if the main chart exists when this runs. The sample period is
        // read only if the timeline already has a main view.
        initialise();
    }

    // Initialise the cursor listeners
    private void initialise() {
        ChartWindowController chartWindowController = Globals.chartWindowClass;

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
        if (mainChart != null) {
            List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();
            // Index 0 is taken as cursor A and index 1 as cursor B, so the chart must provide at
            // least two x cursors.
            aCursor = xCursors.get(0);
            bCursor = xCursors.get(1);

            // for all cursor changes
            aCursor.getCalculatedRecNumberProperty().addListener((observable, oldValue, newValue) -> updateCursorValues());
            bCursor.getCalculatedRecNumberProperty().addListener((observable, oldValue, newValue) -> updateCursorValues());
        }

        FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();
        if (timeline2dCanvas != null && timeline2dCanvas.mainView != null) {
            SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
            // Only the first source's sample period is used for every cursor time.
            samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
        }
    }

    // Returns the channel value as a string to display to the configured precision, including the units.
    private String valueToDisplay(double value) {
        String valueToDisplay;
        if (Double.isFinite(value)) {
            int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
            // For example, a precision of 3 gives "%,.3f", which formats 1234.5 as "1,234.500"
            // with a grouping separator.
            String valuePrecisionFormatStr = "%,." + valuePrecision + "f";

            valueToDisplay = String.format(valuePrecisionFormatStr, value);

            // add the units onto the value
            String expChannelBaseUnits = calculateAtCursorsDialog.expressionChannelBaseUnits();
            if (!expChannelBaseUnits.isEmpty()) {
                valueToDisplay += " " + expChannelBaseUnits;
            }
        } else {
            // NaN and infinite results show as "---" with no units.
            valueToDisplay = "---";
        }
        return valueToDisplay;
    }

    /**
     * Updates all of the cursor times and values in the calculate at cursors dialog.
     * <p>
     * Triggered by cursor changes
     */
    public void updateCursorValues() {
        // Nothing is computed while either cursor is parked or the dialog is in edit mode. The
        // previously shown values stay.
        if (aCursor.isParked() || bCursor.isParked()) {
            return;
        }
        if (calculateAtCursorsDialog.isEditMode()) {
            return;
        }

        long aCursorRecordNumber = aCursor.getCalculatedRecNumber();
        long bCursorRecordNumber = bCursor.getCalculatedRecNumber();
        String aCursorTime = cursorTime(aCursor);
        String bCursorTime = cursorTime(bCursor);
        // The sample period is still unknown, so no record numbers can be worked out yet.
        if (samplePeriod_nS == -1) {
            return;
        }

        // Every dependent channel must point at the same record before evaluate. Channels are set
        // to A, then evaluated, then set to B, so the two results cannot be swapped or
        // interleaved. A cursor's record is at the chart's sample period; each channel reads its
        // own group's record at that time.
        for (int i = 0; i < dependentChannels.size(); i++) {
            dependentChannels.get(i).setRecordNumber(aCursorRecordNumber * samplePeriod_nS / channels.get(i).getSampleTime_nS());
        }
        // synChExpression stays null until updateExpressionAndSelectedChannels has run at least
        // once.
        double aValue = (double) this.synChExpression.evaluate();

        for (int i = 0; i < dependentChannels.size(); i++) {
            dependentChannels.get(i).setRecordNumber(bCursorRecordNumber * samplePeriod_nS / channels.get(i).getSampleTime_nS());
        }
        double bValue = (double) this.synChExpression.evaluate();

        String aCursorValue = valueToDisplay(aValue);
        String bCursorValue = valueToDisplay(bValue);

        calculateAtCursorsDialog.updateCursorTimesValues(aCursorTime, aCursorValue, bCursorTime, bCursorValue);
    }

    /**
     * Creates a new synChExpression from the expression entered into the ExpressionEditor
     * and the channels selected in the selector; false, with the user told why, if it does not build
     */
    public boolean updateExpressionAndSelectedChannels() {
        // update our data readers should the selected channels have changed
        // or a different file opened etc
        this.dataFilesReader = new DataFilesReader(channelSelector.selectedChannelInfoRecords());

        // The channels are listed in selector order. replaceExpressionKeys numbers ch0, ch1, ...
        // by position in the selector's keys, so both follow the selector's ordering.
        this.channels = channelSelector.selectedChannelInfoRecords();

        // configure the dependent channels
        this.dependentChannels.clear();
        for (ChannelInfoRecord cir : this.channels) {
            String group = cir.getGroup();
            String channel = cir.getChannel();
            String units = cir.getUnits();

            CalculateDependentChannel cursorsDependentChannel
                    = new CalculateDependentChannel(group, channel, units, this.dataFilesReader);
            cursorsDependentChannel.setUseBufferedValues(false);

            dependentChannels.add(cursorsDependentChannel);
        }

        ExpEvaluatorType expEvaluatorType = ExpEvaluatorType.JANINO;

        // the expression entered by the user has channel names i.e. Fx ch74 ch9 etc
        String originalExpression = calculateAtCursorsDialog.expressionEditor.getExpression();

        // synChExpression needs an expression that uses ch0, ch1, ch2 etc so we need to substitute
        // the channel names i.e. Fx ch74 ch9 etc
        String expression = replaceExpressionKeys(originalExpression);

        // the dependent channel backing the expression includes the dependent.key
        // which is how we will reference the variable when evaluating the expression

        // configure the synChExpression with the channel data reader callback.
        DependentChannel[] dependentChannelsArray = this.dependentChannels.toArray(new DependentChannel[]{});
        this.synChExpression = new SynChExpression(expEvaluatorType, expression, dependentChannelsArray);

        // this ensures that the channel base units are applied to the current unit associated
        // with the scale of the channel (i.e uV in the case of an amplifier)
        this.synChExpression.setApplyUnitMultipliers(true);

        boolean buildOK = this.synChExpression.build();
        if (!buildOK) {
            LOGGER.error("Error building the expression: {}", this.synChExpression.getErrorMsg());
            UserMessageDialog.showError("Calculate at Cursors", this.synChExpression.getErrorMsg());
        }
        return buildOK;
    }

    // The expression editor keeps the actual channel names in the expression i.e. Fz ch4 ch2 etc.
    // The synChExpression requires an expression and channels in this form ch0 ch1 ch2.
    // So we need to replace the channel names in the expression with ch0 ch1 ch 2 etc.
    // List<String> userKeys = ["Fz", "ch4", "ch2"];
    // List<String> synChExpKeys = ["ch0", "ch1", "ch2"];
    private String replaceExpressionKeys(String expression) {
        // we will modify this in 2 steps so we create a copy
        String remappedExp = expression;

        List<String> userKeys = channelSelector.selectedKeys();
        int numberKeys = userKeys.size();

        // build the synChExpKeys which make sense for a synChExpression i.e. ch0 ch1 ch2 etc
        List<String> synChExpKeys = new ArrayList<>();
        // With no selected keys, no ch names are built and the expression is returned unchanged.
        for (int i = 0; i < numberKeys; i++) {
            synChExpKeys.add("ch" + i);
        }

        // remap the keys in the expression to what a synChExpression expects i.e.
        // expression = "Fx ch74 ch9" => "ch0 ch1 ch2"
        // All keys are replaced in a single pass, so a substituted name is never rewritten again.
        // Longer keys are tried first, so a key that is part of a longer key does not match inside it.
        if (numberKeys == 0) {
            return remappedExp;
        }
        String keysLongestFirst = userKeys.stream().sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|"));
        return Pattern.compile(keysLongestFirst).matcher(remappedExp)
                .replaceAll(match -> Matcher.quoteReplacement(synChExpKeys.get(userKeys.indexOf(match.group()))));
    }

    private String cursorTime(XWidget cursor) {
        // This is a lazy retry for a timeline that had no main view when the calculator was
        // created.
        if (samplePeriod_nS == -1) {
            ChartWindowController chartWindowController = Globals.chartWindowClass;

            FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();
            if (timeline2dCanvas != null && timeline2dCanvas.mainView != null) {
                SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
                samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
            }
        }
        if (samplePeriod_nS == -1) {
            return "";
        }

        NumberFormat numberFormat = DecimalFormat.getNumberInstance();
        int precision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);

        String timeUnitsStr;
        if (ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSS()) {
            timeUnitsStr = "hms";
        } else {
            TimeUnit.TimeUnits timeUnits = ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits();
            timeUnitsStr = timeUnits.getUnit();
        }

        long cursorRecordNumber = cursor.getCalculatedRecNumber();
        // Cursor position in nanoseconds. For example, record 1500 at a 20000 nS period gives
        // 30,000,000 nS, which is 30 mS.
        long cursorRecNo_nS = cursorRecordNumber * samplePeriod_nS;

        // 60 × 10^9 nS is one minute.
        final long minuteNanos = 60L * 1000L * 1000L * 1000L;

        String cursorTime;
        // With hh:mm:ss selected, positions under one minute are shown in mS instead. For example,
        // the 30 mS above displays as mS, not hms.
        if (
            // if 'hms' user has selected time format units of hh:mm:ss
            timeUnitsStr.equals("hms") &&
                    // and the cursor is less than 1 minute so we don't want units of hh:mm:ss
                    cursorRecNo_nS < minuteNanos) {
            // we force the timeUnitsStr to mS
            String timeUnitsStrSub = "mS";

            cursorTime = TimeUtils.recNoToTime(cursorRecordNumber, samplePeriod_nS, timeUnitsStrSub, numberFormat);
            cursorTime += " mS";
        } else {
            cursorTime = TimeUtils.recNoToTime(cursorRecordNumber, samplePeriod_nS, timeUnitsStr, numberFormat);
            cursorTime += " " + timeUnitsStr;
        }

        return cursorTime;
    }

    /**
     * Selection changes do nothing here. They take effect only when
     * updateExpressionAndSelectedChannels is called.
     */
    @Override
    public void notifyChanged() {
        // not used
    }
}
