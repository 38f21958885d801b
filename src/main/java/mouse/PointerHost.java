package mouse;

import android.view.PointerIcon;

/** Whatever shows a mouse cursor. */
public interface PointerHost {
    void setPointerIcon(PointerIcon icon);
}
