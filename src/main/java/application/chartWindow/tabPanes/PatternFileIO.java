/*
 * Loads and saves pattern files for the tab's pattern tables through one FileChooser limited to
 * "*.pat" files. Loading parses the whole file into a ParsedPatternFile with the UI-free parse
 * method first. Only after that succeeds does it clear the tables, fill each table whose channel
 * key exists and set the repeat controls, so a bad file leaves the current patterns untouched.
 * Saving writes a SETUP section, a REPEAT section taken from the controls and one section per
 * table. The chooser opens in a folder taken from the user configuration, then in the folder of
 * the last chosen file.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.controls.PatternTableControl;
import application.chartWindow.tabPanes.controls.PatternTimeFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser;

import properties.ConfigManager;
import properties.UserConfigManager;

public class PatternFileIO {
	
	protected PatternsTabPane patternsTabPane = null;
	/**
	 * Taken from the tab pane at construction and used to look up and fill the tables by channel
	 * key.
	 */
	protected PatternTables patternTables;
	/**
	 * Folder the chooser opens in, which may be null; updated to the parent of every file picked
	 * for load or save.
	 */
	private String patternFileDirectory;
	/**
	 * Stored without the dot, which is added both for the filter pattern and when a save name
	 * lacks the extension.
	 */
	private String patternExt = "pat";
	/**
	 * Shared by load and save, which each set the title and starting folder before showing it.
	 */
	private FileChooser fileChooser = new FileChooser();
	
	public PatternFileIO(PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
		this.patternTables = patternsTabPane.patternTables;

		// The previous user directory wins, and the configured file directory is only the fallback
		// when it is null.
		UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
		patternFileDirectory = userProperties.getPreviousUserDirectory();
		if(patternFileDirectory == null) {
			patternFileDirectory = userProperties.getFileDirectory();
		}
		applyInitialDirectory();
			
		// Clearing first leaves the pattern filter as the only choice in the dialog.
		fileChooser.getExtensionFilters().clear();
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pattern", "*." + patternExt));
	
	}

	private enum LoadState {SECTIONSTART, SETUP, REPEAT, PATTERN};
	
	/**
	 * Resolves a null folder again from the configuration, then hands the chooser the folder only
	 * if it is an existing directory, otherwise null so the chooser uses its default; called
	 * before each dialog.
	 */
	private void applyInitialDirectory() {
		if (patternFileDirectory == null) {
			UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
			patternFileDirectory = userProperties.getPreviousUserDirectory();
			if (patternFileDirectory == null) {
				patternFileDirectory = userProperties.getFileDirectory();
			}
		}
		File directory = patternFileDirectory == null ? null : new File(patternFileDirectory);
		fileChooser.setInitialDirectory(directory != null && directory.isDirectory() ? directory : null);
	}

	/*
	 * ---------------------------------------------------------------
	 * Parsed representation of a pattern file
	 * ---------------------------------------------------------------
	 */

	static class ParsedPatternFile {
		final Map<String, List<PatternEntry>> patterns = new HashMap<>();
		/**
		 * Stays null when no RepeatCount line is read, and loadFromFile then leaves the spinner as
		 * it is.
		 */
		Integer repeatCount;
		String repeatMode;
	}

	/**
	 * Carries the 1-based number of the failing line so the error message can point to it.
	 */
	static class PatternFileException extends RuntimeException {
		final int lineNumber;

		PatternFileException(int lineNumber, String message, Throwable cause) {
			super(message, cause);
			this.lineNumber = lineNumber;
		}
	}

	/*
	 * ---------------------------------------------------------------
	 * Parse a pattern file into a ParsedPatternFile structure, without
	 * touching any UI. Throws IOException on read problems and
	 * PatternFileException on malformed content.
	 * ---------------------------------------------------------------
	 */
	
	static ParsedPatternFile parse(Reader source) throws IOException {
		ParsedPatternFile result = new ParsedPatternFile();
		BufferedReader reader = new BufferedReader(source);

		LoadState loadState = LoadState.SECTIONSTART;
		String line;
		String[] strs;
		List<PatternEntry> channelEntries = null;

		// Counts every line read, comments included, so the reported number matches the line in
		// the file.
		int lineNumber = 0;
		while((line = reader.readLine()) != null) {
			lineNumber++;

			// Comment lines are skipped in any state, even when indented.
			if(line.trim().startsWith("#")) {
				continue;
			}

			// Checked without trimming, so only an "@end" at the very start of a line closes a
			// section, from any state.
			if(line.toLowerCase().startsWith("@end")) {
				loadState = LoadState.SECTIONSTART;
				continue;
			}

			// Any runtime failure on a line, such as a NumberFormatException from a bad count, is
			// rethrown with that line's number.
			try {
				switch (loadState) {
					case SECTIONSTART: {
						// Headers match case-insensitively after trimming; any other line outside
						// a section, blank ones included, is ignored.
						String section = line.trim().toLowerCase();
						if(section.startsWith("@setup")) {
							loadState = LoadState.SETUP;
						}
						else if(section.startsWith("@repeat")) {
							loadState = LoadState.REPEAT;
						}
						else if(section.startsWith("@12v")
								|| section.startsWith("@5v")
								|| section.startsWith("@3v3")) {
							loadState = LoadState.PATTERN;
							channelEntries = new ArrayList<PatternEntry>();
							result.patterns.put(section.substring(1), channelEntries);
						}
						break;
					}
					case SETUP:
						// ignore setup-level parameters
						break;
					case REPEAT: {
						// "RepeatCount=5" splits into two parts and sets 5; lines with no "=" or
						// more than one are ignored, and the key is compared untrimmed.
						strs = line.split("=");
						if(strs.length == 2) {
							if(strs[0].toLowerCase().equals("RepeatCount".toLowerCase())) {
								result.repeatCount = Integer.valueOf(strs[1].trim());
							}
							if(strs[0].toLowerCase().equals("RepeatMode".toLowerCase())) {
								// Uppercased so that "count" matches the combo item "COUNT".
								result.repeatMode = strs[1].trim().toUpperCase();
							}
						}
						break;
					}
					case PATTERN: {
						// Lines are stored on disk as three comma- or whitespace-separated items.
						// Rebuild them into the 4 element line description format
						// and drop it into a PatternEntry.
						strs = line.trim().split("[,\\s]+");
						// "10mS, 500, 1" splits into three items; a line with any other count,
						// including a blank line, is skipped without error.
						if(strs.length == 3) {
							// The first item is the entry's index within its channel, 0 for the
							// first entry, and "mv" is appended to the voltage, giving
							// "0,10mS,500mv,1".
							PatternEntry pe = new PatternEntry(channelEntries.size() + "," +
									strs[0].trim() + "," +
									strs[1].trim() + "mv" + "," +
									strs[2].trim());
							// The time is checked first so the message can name the bad text.
							if(!PatternTimeFormat.isValid(pe.getTime())) {
								throw new IllegalArgumentException(
										"'" + strs[0].trim() + "' is not a valid time (for example 10mS)");
							}
							pe.getTimeUS();     //  prove that it does not throw an exception
							pe.getVoltageInt(); //  prove that it does not throw an exception

							// Only entries that pass every check reach the list.
							channelEntries.add(pe);
						}
						break;
					}
				}
			}
			catch (RuntimeException e) {
				throw new PatternFileException(lineNumber, e.getMessage(), e);
			}
		}

		// End of input is accepted in any state, so a final section without "@end" still keeps its
		// entries.
		return result;
	}
	
	/**
	 * Returns true only when a file was chosen, parsed and applied; cancelling or any error
	 * returns false with the tables unchanged.
	 */
	public boolean loadFromFile() {
		fileChooser.setTitle("Load Pattern File");
		applyInitialDirectory();

		File selectedFile = fileChooser.showOpenDialog(patternsTabPane.patternEditorWindow.getDialogOwner());
		if(selectedFile == null) {
			return false;
		}
		// The folder is remembered even if the file later fails to parse.
		patternFileDirectory = selectedFile.getParent();

		ParsedPatternFile parsed;
		try(Reader reader = new FileReader(selectedFile)) {
			parsed = parse(reader);
		}
		catch (PatternFileException e) {
			patternsTabPane.showPatternError(
					"Unable to load the pattern file",
					selectedFile.getName() + ", line " + e.lineNumber + ":\n" + e.getMessage() +
					"\n\nThe current patterns have not been changed.");
			return false;
		}
		catch (IOException | RuntimeException e) {
			patternsTabPane.showPatternError(
					"Unable to load the pattern file",
					selectedFile.getName() + ":\n" + e.getMessage() +
					"\n\nThe current patterns have not been changed.");
	        return false;
		}

		// The file parsed cleanly - now update the existing Pattern Tables
		patternsTabPane.patternTables.clearTables();
		for(Map.Entry<String, List<PatternEntry>> entry : parsed.patterns.entrySet()) {
			// Sections for channels with no table are dropped.
			if(patternTables.isPatternTable(entry.getKey())) {
				patternTables.patternTable(entry.getKey()).getTable().getItems().addAll(entry.getValue());
			}
		}
		if(parsed.repeatCount != null) {
			patternsTabPane.getController().patternRepeatCountSpin.getValueFactory().setValue(parsed.repeatCount);
		}
		// The mode is applied only if it exactly matches a combo item; otherwise the current mode
		// stays.
		if(parsed.repeatMode != null && patternsTabPane.getController().patternRepeatModeCB.getItems().contains(parsed.repeatMode)) {
			patternsTabPane.getController().patternRepeatModeCB.setValue(parsed.repeatMode);
		}

		return true;
	}

	/**
	 * Returns true once every section has been written; cancelling or a write error returns false.
	 */
	public boolean saveToFile() {
		fileChooser.setTitle("Save Pattern");
		applyInitialDirectory();

		File selectedFile = fileChooser.showSaveDialog(patternsTabPane.patternEditorWindow.getDialogOwner());
		if(selectedFile == null) {
			return false;
		}
		patternFileDirectory = selectedFile.getParent();
		// "test" becomes "test.pat", while "Test.PAT" is kept as typed because the check ignores
		// case.
		if(!selectedFile.getName().toLowerCase().endsWith("." + patternExt)) {
			selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + patternExt);
		}

		// FileWriter replaces any existing file; lines end with CRLF.
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(selectedFile))) {
			// Starts with "#", so parse skips this header as a comment.
			bw.write("#!qps.PowerPattern.2\r\n");
			bw.write("\r\n");

			bw.write("@SETUP\r\n");
			// SETUP values are written as "?" and parse ignores every SETUP line.
			bw.write("12Vinit=?\r\n");
			bw.write("5Vinit=?\r\n");
			bw.write("3V3init=?\r\n");
			bw.write("@END\r\n");
			bw.write("\r\n");

			bw.write("@REPEAT\r\n");
			bw.write("RepeatCount=" + Integer.toString(patternsTabPane.getController().patternRepeatCountSpin.getValue()) + "\r\n");
			bw.write("RepeatMode=" + patternsTabPane.getController().patternRepeatModeCB.getValue() + "\r\n");
			bw.write("@END\r\n");
			bw.write("\r\n");

			// Tables are written in the map's channel order, and parse reads back only sections
			// whose key starts with 12v, 5v or 3v3.
			for (Map.Entry<String, PatternTableControl> entry : patternTables.getPatternTables().entrySet()) {
				bw.write("@" + entry.getKey() + "\r\n");
				for(PatternEntry pe : entry.getValue().getTable().getItems()) {
					// parse expects three comma- or whitespace-separated items here, so reading
					// the file back depends on that form.
					bw.write(pe.asFileString() + "\r\n");
				}
				bw.write("@END\r\n");
				bw.write("\r\n");
			}
		}
		catch (IOException | RuntimeException e) {
			patternsTabPane.showPatternError(
					"Unable to save the pattern file",
					selectedFile.getName() + ":\n" + e.getMessage());
			return false;
		}

		return true;
	}
}
