// Replacement for the ToggleGroup widget: a RadioGroup of checkable buttons, one checked at a time, reporting each change.
package com.galvirel.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ToggleGroup extends RadioGroup {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ToggleGroup group, int checkedId);
	}

	public ToggleGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				listener.onCheckedChanged(ToggleGroup.this, checkedId);
			}
		});
	}
}
