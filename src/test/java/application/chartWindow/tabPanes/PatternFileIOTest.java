package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A pattern edited in its table entries, written to a .pat file in the layout PatternFileIO.saveToFile
 * writes (header, SETUP, REPEAT, one section per channel of asFileString lines, CRLF) and read back
 * through PatternFileIO.parse, comes back the same.
 */
class PatternFileIOTest
{
    @Test
    void editedPatternSavedAndLoadedBackTheSame(@TempDir Path dir) throws Exception
    {
        PatternEntry first = new PatternEntry(0, "1mS", "mS", "0", false);
        PatternEntry second = new PatternEntry(first);
        second.setIndex(1);
        second.setTime("250uS");
        second.setTimeUnits("uS");
        second.setVoltage("-1200");
        second.setInterpolate(true);
        // a device dump line becomes an entry too
        PatternEntry third = new PatternEntry("2, 2S, 3300mV, 0");
        List<PatternEntry> table = List.of(first, second, third);

        Path file = dir.resolve("edited.pat");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file.toFile())))
        {
            bw.write("#!qps.PowerPattern.2\r\n\r\n@SETUP\r\n12Vinit=?\r\n@END\r\n\r\n");
            bw.write("@REPEAT\r\nRepeatCount=3\r\nRepeatMode=COUNT\r\n@END\r\n\r\n");
            bw.write("@5v\r\n");
            for (PatternEntry pe : table)
                bw.write(pe.asFileString() + "\r\n");
            bw.write("@END\r\n");
        }

        PatternFileIO.ParsedPatternFile parsed;
        try (Reader reader = new FileReader(file.toFile()))
        {
            parsed = PatternFileIO.parse(reader);
        }

        assertEquals(3, parsed.repeatCount);
        assertEquals("COUNT", parsed.repeatMode);
        List<PatternEntry> loaded = parsed.patterns.get("5v");
        assertEquals(table.size(), loaded.size());
        for (int i = 0; i < table.size(); i++)
        {
            assertEquals(i, loaded.get(i).getIndex());
            assertEquals(table.get(i).getTime(), loaded.get(i).getTime());
            assertEquals(table.get(i).getTimeUS(), loaded.get(i).getTimeUS());
            assertEquals(table.get(i).getVoltageInt(), loaded.get(i).getVoltageInt());
            assertEquals(table.get(i).isInterpolate(), loaded.get(i).isInterpolate());
            assertEquals(table.get(i).asCmdString(), loaded.get(i).asCmdString());
        }
    }

    @Test
    void badPointIsReportedWithItsLine()
    {
        String text = "@3v3\r\n1mS,0,0\r\n5parsecs,100,1\r\n@END\r\n";
        PatternFileIO.PatternFileException e = assertThrows(PatternFileIO.PatternFileException.class,
                () -> PatternFileIO.parse(new java.io.StringReader(text)));
        assertEquals(3, e.lineNumber);
    }

    @Test
    void previewDataEndsWithNull()
    {
        PatternDisplayData data = new PatternDisplayData(3300, 5000, javafx.scene.paint.Color.RED);
        data.add(new PatternDataPoint(new PatternEntry("1mS,100mv,0").getTimeUS(), 100, false));
        assertEquals(1000, data.getMaxTimeUS());
        assertNull(data.get(1));
    }
}
