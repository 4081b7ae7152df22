package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefDocGeneratorsTest {

    @TempDir
    Path dir;

    @Test
    void scriptCommandsGeneratorWritesTheSummary() throws Exception {
        File out = dir.resolve("commands.txt").toFile();
        ScriptCommandsGenerator.main(new String[]{out.getPath()});
        String text = Files.readString(out.toPath());
        assertTrue(text.startsWith("QPS Command Summary\n"), text);
        assertTrue(text.contains("$stream import ~ "), text);
        assertTrue(text.contains("Command: $report generate\n"), text);
        assertThrows(IllegalArgumentException.class, () -> ScriptCommandsGenerator.main(new String[0]));
        assertThrows(IllegalStateException.class,
                () -> ScriptCommandsGenerator.main(new String[]{dir.resolve("absent/commands.txt").toString()}));
    }

    @Test
    void htmlGeneratorWritesTheReference() throws Exception {
        File out = dir.resolve("ref.html").toFile();
        HTMLRefDocGenerator.main(new String[]{out.getPath()});
        String html = Files.readString(out.toPath());
        assertTrue(html.contains("<a name=\"streamimport\">$stream import</a>"), html);
        // the Help menu opens the reference at its start; descriptions go in as markup, so the file's reads whole
        assertTrue(html.contains("<h1 id=\"command-reference\">"), html);
        assertTrue(html.contains("<td>The CSV file. Its header is a time column named by a word and a time unit (Time mS), "
                + "then one column per channel named by channel, group and unit (temp user C)</td>"), html);
        // a See-also entry that names a command links to it
        assertTrue(html.contains("<a href=\"#streamcreatechannel\">$stream create channel</a>"), html);
        assertThrows(IllegalArgumentException.class, () -> HTMLRefDocGenerator.main(new String[]{"a", "b"}));
    }

    @Test
    void asciiDocGeneratorWritesTheReference() throws Exception {
        File out = dir.resolve("ref.adoc").toFile();
        AsciiDocRefDocGenerator.main(new String[]{out.getPath()});
        String adoc = Files.readString(out.toPath());
        assertTrue(adoc.contains("[[cmd-reportstatus]]\n=== $report status"), adoc);
        assertTrue(adoc.contains("_Acceptable Values:_ `elapsed`, `unix`"), adoc);
        assertThrows(IllegalArgumentException.class, () -> AsciiDocRefDocGenerator.main(new String[0]));
    }
}
