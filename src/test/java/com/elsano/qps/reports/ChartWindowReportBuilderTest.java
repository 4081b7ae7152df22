package com.elsano.qps.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.loadedSettings;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.openRecording;
import static testsupport.FxTestSupport.recordingFromCsv;
import static testsupport.FxTestSupport.startFx;

import application.ChartWindow;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import dataSource.DataStorage;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A report of the open recording: a PDF whose first page holds the chart and the statistics. */
class ChartWindowReportBuilderTest {

    @BeforeAll
    static void setUp() {
        loadedSettings();
        startFx();
        DataStorage.getInstance().getDataFormatVersion().initialise();
    }

    @Test
    void reportPdfHoldsTheChartAndTheStats(@TempDir Path dir) throws Exception {
        File recDir = recordingFromCsv(dir, "Time mS,vout power V\n0,1\n1,2\n2,3\n3,4\n4,5\n");
        ChartWindow window = openRecording(recDir.getPath());
        try {
            File reportDir = dir.resolve("report").toFile();
            List<String> errors = new ArrayList<>();
            boolean ok = new ChartWindowReportBuilder(reportDir, false, "bench run").build(errors::add, status -> { });
            assertTrue(ok, errors.toString());
            assertTrue(new File(reportDir, "chart.png").length() > 0);

            PdfReader reader = new PdfReader(new File(reportDir, ReportBuilder.REPORT_FILE_NAME).getPath());
            String firstPage = new PdfTextExtractor(reader).getTextFromPage(1);
            reader.close();
            assertTrue(firstPage.contains("bench run"), firstPage);
            assertTrue(firstPage.contains("Trace Statistics"), firstPage);
            assertTrue(firstPage.contains("vout"), firstPage);
            // mean of 1..5
            assertTrue(firstPage.contains("3.000"), firstPage);
            assertTrue(firstPage.contains("Chart"), firstPage);

            // the same through the automation interface: started, then its status tells when it is done
            File remoteDir = dir.resolve("remote").toFile();
            QPSCommandHandler handler = new QPSCommandHandler(null);
            assertEquals(List.of("OK", ">"), handler.handleCommand("$report generate \"" + remoteDir.getPath() + "\""));
            String status = handler.handleCommand("$report status").getFirst();
            for (int i = 0; i < 200 && status.contains("\"done\":false"); i++) {
                Thread.sleep(50);
                status = handler.handleCommand("$report status").getFirst();
            }
            assertTrue(status.contains("\"done\":true") && status.contains("\"success\":true"), status);
            assertTrue(new File(remoteDir, ReportBuilder.REPORT_FILE_NAME).length() > 0);
        } finally {
            onFx(window::shutdown);
        }
    }
}
