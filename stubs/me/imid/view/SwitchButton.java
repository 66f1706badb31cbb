// Stand-in for the SwitchButton widget (the form the app was built with): an on/off CheckBox that
// reports a change by the user to its OnCheckedChangeListener, and whose invalidateChecked sets the
// state without telling the listener.
package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class SwitchButton extends CheckBox {
	private OnCheckedChangeListener onCheckedChangeListener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	public void invalidateChecked(boolean checked) {
		super.setOnCheckedChangeListener(null);
		setChecked(checked);
		super.setOnCheckedChangeListener(onCheckedChangeListener);
	}
}
