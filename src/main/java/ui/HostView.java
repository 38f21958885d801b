package ui;

import android.content.Context;
import android.view.View;
import mouse.PointerHost;

/** The view that hosts the app's screen and shows its mouse cursor. */
public class HostView extends View implements PointerHost {
    public HostView(Context context) {
        super(context);
    }
}
