// Small replacement for the maker's library qcommon: only what the program calls.
package com.elsano.qc.jfxutils;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * JavaFX helpers: FX-thread marshalling, stage placement and colour conversion.
 */
public final class JavaFXUtilities {

    private JavaFXUtilities() {
    }

    /** Runs now when on the FX thread, else later on it. */
    public static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Sizes the stage to w x h and centres it over the parent scene's window, or on the primary
     * screen when there is no parent.
     */
    public static void centreStage(Stage stage, double w, double h, Scene parentScene) {
        stage.setWidth(w);
        stage.setHeight(h);
        Window parent = parentScene == null ? null : parentScene.getWindow();
        if (parent != null) {
            stage.setX(parent.getX() + (parent.getWidth() - w) / 2);
            stage.setY(parent.getY() + (parent.getHeight() - h) / 2);
        } else {
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            stage.setX(bounds.getMinX() + (bounds.getWidth() - w) / 2);
            stage.setY(bounds.getMinY() + (bounds.getHeight() - h) / 2);
        }
    }

    /** The screen holding the stage's centre (the primary screen if none does). */
    public static Screen stageScreen(Stage stage) {
        double cx = stage.getX() + stage.getWidth() / 2;
        double cy = stage.getY() + stage.getHeight() / 2;
        List<Screen> screens = Screen.getScreensForRectangle(cx, cy, 1, 1);
        if (screens.isEmpty()) {
            screens = Screen.getScreensForRectangle(stage.getX(), stage.getY(), Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight()));
        }
        return screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
    }

    /** Index of the screen in Screen.getScreens(), -1 if absent. */
    public static int screenIndex(Screen screen) {
        return Screen.getScreens().indexOf(screen);
    }

    /** The node's bounds in screen coordinates. */
    public static Bounds screenCoordinates(Node node) {
        return node.localToScreen(node.getBoundsInLocal());
    }

    public static Color randomColour() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return Color.color(random.nextDouble(), random.nextDouble(), random.nextDouble());
    }

    public static java.awt.Color jfxColorToAWTColor(Color c) {
        return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
    }

    public static Color awtColorToJFXColor(java.awt.Color c) {
        return Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
    }

    /**
     * Places a shown stage immediately to the right of its owner, top edges level, when it fits
     * on the owner's screen; otherwise centres it over the owner.
     */
    public static void positionAlongsideOwner(Stage stage, Stage owner) {
        if (owner == null) return;
        Rectangle2D screen = stageScreen(owner).getVisualBounds();
        double x = owner.getX() + owner.getWidth();
        if (x + stage.getWidth() <= screen.getMaxX()) {
            stage.setX(x);
            stage.setY(owner.getY());
        } else {
            centreStage(stage, stage.getWidth(), stage.getHeight(), owner.getScene());
        }
    }
}
