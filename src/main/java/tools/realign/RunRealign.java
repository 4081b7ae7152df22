/*
 * Runs a realignment on whatever thread executes this object and hands its outcome to the dialog
 * on the JavaFX thread. The Boolean/String pair from realign() reaches postRealign only after
 * realign() has returned.
 */
package tools.realign;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

public class RunRealign implements Runnable
{

    private final RealignDialog realignDialog;
    private final Realign realign;

    //----------------------------------------------------------------------------------------------
    public RunRealign(RealignDialog realignDialog,
                      Realign realign
    )
    {

        this.realignDialog = realignDialog;
        this.realign = realign;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        ObjectObjectPair<Boolean, String> realignOK = realign.realign();
        // The pair is built before the hand-off, so the dialog only ever sees a finished result.
        JavaFXUtilities.runOnFxThread(() -> realignDialog.postRealign(realignOK));
    }
}
