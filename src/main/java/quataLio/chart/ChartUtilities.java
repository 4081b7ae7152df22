/*
 * Static helpers for the chart UI: fitting PNG icons and tooltips onto buttons, saving a snapshot
 * image to a file, measuring text, choosing series colours, building letter keys and converting
 * JavaFX colours to AWT colours. They keep no shared state, and each call works only from its
 * arguments.
 */
package quataLio.chart;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class ChartUtilities {
    /**
     * Fixes preferred and maximum size at 15 pixels and scales the icon into that box, keeping its
     * aspect ratio. The icon is loaded as a resource relative to DataSetControl, and a missing
     * resource throws NullPointerException.
     */
    public static void assignButtonImageTooltip(Button button, String iconPNG, String tooltipText) {
        int buttonWH = 15;
        button.setPrefWidth(buttonWH);
        button.setPrefHeight(buttonWH);
        button.setMaxWidth(buttonWH);
        button.setMaxHeight(buttonWH);
        Image showButtonImage = new Image(Objects.requireNonNull(DataSetControl.class.getResourceAsStream(iconPNG)));
        ImageView showButtonImageView = new ImageView(showButtonImage);
        showButtonImageView.setPreserveRatio(true);
        showButtonImageView.setFitHeight(buttonWH);
        showButtonImageView.setFitWidth(buttonWH);

        button.setGraphic(showButtonImageView);
        button.setTooltip(new Tooltip(tooltipText));
    }

    /**
     * Same as the Button version, but also sets the toggle's selection. This fires any selection
     * listener already attached.
     */
    public static void assignButtonImageTooltip(ToggleButton button, String iconPNG, String tooltipText, boolean isSelected) {
        int buttonWH = 15;
        button.setPrefWidth(buttonWH);
        button.setPrefHeight(buttonWH);
        button.setMaxWidth(buttonWH);
        button.setMaxHeight(buttonWH);
        Image showButtonImage = new Image(Objects.requireNonNull(DataSetControl.class.getResourceAsStream(iconPNG)));
        ImageView showButtonImageView = new ImageView(showButtonImage);
        showButtonImageView.setPreserveRatio(true);
        showButtonImageView.setFitHeight(buttonWH);
        showButtonImageView.setFitWidth(buttonWH);

        button.setGraphic(showButtonImageView);
        button.setTooltip(new Tooltip(tooltipText));
        button.setSelected(isSelected);
    }

    /**
     * Chooses a target file, makes its extension match the format, then writes the image. Returns
     * false only on IOException; it returns true when the dialog is cancelled and nothing is
     * written.
     */
    public static boolean writeSnapshotImage(Stage stage, WritableImage image, String fullArchivePath, boolean userFileName, String imageFormatStr) {
        // A millisecond time stamp keeps generated default names distinct between snapshots.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());

        // A null or empty path falls back to the working directory.
        if (fullArchivePath == null || fullArchivePath.isEmpty())
            fullArchivePath = System.getProperty("user.dir");

        File selectedFile = null;

        if (userFileName) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Snapshot as...");
            fileChooser.setInitialDirectory(new File(fullArchivePath));
            String initialFileName = "chartSnapShot" + timeStamp + "." + imageFormatStr;
            fileChooser.setInitialFileName(initialFileName);

            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Image Files", "*." + imageFormatStr.toLowerCase());
            fileChooser.getExtensionFilters().add(extFilter);

            selectedFile = fileChooser.showSaveDialog(stage);
        } else {
            // Without the dialog, a path for which Utilities.extension reports an extension is
            // used as the file itself. Any other path is treated as a directory and given a
            // time-stamped name.
            Optional<String> ext = Utilities.extension(fullArchivePath);

            if (ext.isPresent()) {
                selectedFile = new File(fullArchivePath);
            } else {
                selectedFile = new File(fullArchivePath + File.separator + "chartSnapShot" + timeStamp + "." + imageFormatStr);
            }
        }

        if (selectedFile != null) {
            // Names ending in .jpg or .png are kept. Otherwise an existing extension is replaced
            // and a missing one is added; for format "png", "chart.bmp" and "chart" both become
            // "chart.png".
            if (!selectedFile.getName().endsWith(".jpg") && !selectedFile.getName().endsWith(".png")) {
                Optional<String> ext = Utilities.extension(selectedFile.getName());

                if (ext.isPresent()) {
                    String fileNameOnly = Utilities.filenameNoExtension(selectedFile.getName());
                    selectedFile = new File(selectedFile.getParent(), fileNameOnly + "." + imageFormatStr.toLowerCase());
                } else if (!selectedFile.getName().endsWith("." + imageFormatStr.toLowerCase())) {
                    selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + imageFormatStr.toLowerCase());
                }
            }

            try {
                if (imageFormatStr.equalsIgnoreCase("png"))
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, selectedFile);
                else {
                    // Formats other than PNG get the pixels redrawn into a TYPE_INT_RGB image, so
                    // the file is written without an alpha channel.
                    BufferedImage imageRGB = new BufferedImage((int) image.getWidth(), (int) image.getHeight(), BufferedImage.TYPE_INT_RGB);

                    Graphics2D graphics = imageRGB.createGraphics();

                    graphics.drawImage(SwingFXUtils.fromFXImage(image, null), 0, 0, null);

                    ImageIO.write(imageRGB, imageFormatStr, selectedFile);
                }
            } catch (IOException exception) {
                return false;
            }
        }

        return true;
    }

    /**
     * Measures by giving a detached Text node the font and string, then reading its layout-bounds
     * width in pixels.
     */
    public static double computeStringWidth(Font font, String str) {
        Text text = new Text();
        text.setFont(font);
        text.setText(str);

        return text.getLayoutBounds().getWidth();
    }

    /**
     * Same approach as computeStringWidth, returning the layout-bounds height for that font and
     * string.
     */
    public static double computeStringHeight(Font font, String str) {
        Text text = new Text();
        text.setFont(font);
        text.setText(str);

        return text.getLayoutBounds().getHeight();
    }

    /**
     * Indices 0, 1 and 2 give red, green and blue. Any other index, negative ones included, is
     * handed to JavaFXUtilities.randomColour().
     */
    public static Color colourLookup(int index) {
        Color colour;

        if (index == 0)
            colour = Color.RED;
        else if (index == 1)
            colour = Color.GREEN;
        else if (index == 2)
            colour = Color.BLUE;
        else
            colour = JavaFXUtilities.randomColour();

        return colour;
    }

    /**
     * Maps 0 to 25 onto "A" to "Z". For larger values it subtracts 26 until the code is back in
     * range and appends the number of subtractions: 26 gives "A1", 27 gives "B1" and 52 gives
     * "A2".
     */
    public static String expressionKey(int value) {
        int ascii = 'A' + value;

        if (ascii >= 'A' && ascii <= 'Z') {
            char ch = (char) ascii;

            return String.valueOf(ch);
        } else {
            int n = 0;
            int valueReduced = ascii;

            while (valueReduced > 'Z') {
                valueReduced -= 26;
                n++;
            }

            char ch = (char) valueReduced;

            return String.valueOf(ch) + n;
        }
    }

    /**
     * Both libraries express components from 0 to 1, so each value carries over as a float, and
     * opacity becomes the AWT alpha.
     */
    public static java.awt.Color jfxColorToAWTColor(Color c) {
        return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
    }
}
