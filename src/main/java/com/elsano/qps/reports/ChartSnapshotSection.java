package com.elsano.qps.reports;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

/**
 * A picture of a chart (taken on the JavaFX thread), saved as PNG beside the report.
 */
abstract class ChartSnapshotSection extends ReportSection {

    private final File imageFile;
    private final Duration startTime;
    private final Duration endTime;

    ChartSnapshotSection(File imageFile, Duration startTime, Duration endTime) {
        this.imageFile = imageFile;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    protected abstract String title();

    protected abstract Node chart();

    private WritableImage snapshot() throws InterruptedException {
        if (Platform.isFxApplicationThread()) {
            return chart().snapshot(null, null);
        }
        AtomicReference<WritableImage> image = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                image.set(chart().snapshot(null, null));
            } finally {
                latch.countDown();
            }
        });
        latch.await(10, TimeUnit.SECONDS);
        return image.get();
    }

    @Override
    public String html(Consumer<String> errorConsumer) {
        String heading = "<h2>" + escape(title()) + "</h2><p>" + escape(ReportBuilder.formatDuration(startTime)) + " to "
                + escape(ReportBuilder.formatDuration(endTime)) + "</p>";
        try {
            WritableImage image = snapshot();
            if (image == null || chart() == null) {
                errorConsumer.accept("No image of the " + title().toLowerCase());
                return heading;
            }
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", imageFile);
            return heading + "<img src=\"" + escape(imageFile.getName()) + "\" alt=\"" + escape(title()) + "\"/>";
        } catch (Exception e) {
            errorConsumer.accept("Error saving the " + title().toLowerCase() + " image");
            return heading;
        }
    }
}
