package com.synovo.ui.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal wait dialog with a spinning progress and a message. It shows itself when built; the
 * caller closes it with dismiss().
 */
public class ProgersssDialog extends Dialog {

	public ProgersssDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		layout.addView(progress);

		TextView text = new TextView(context);
		text.setText(message);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);

		setContentView(layout);
		// Only the caller's dismiss() closes it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		show();
	}
}
