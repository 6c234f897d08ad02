package zenrebex.musical.pro.popups;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * A popup holding a header's settings, dropped down from the header button that opens it.
 * Focusable, so text fields in it can be typed in.
 */
public class GalleryStylePopup extends PopupWindow {
	View anchor;

	public GalleryStylePopup(View aAnchor, View content) {
		super(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		anchor = aAnchor;
		// A background lets a touch outside close the popup.
		setBackgroundDrawable(new ColorDrawable(0xff303030));
	}

	public void show() {
		showAsDropDown(anchor);
	}
}
