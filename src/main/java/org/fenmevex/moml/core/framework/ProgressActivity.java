package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 
 * Activity that shows the progress of a resource update
 */
public final class ProgressActivity extends Activity {

	/**
	 * The instance of Progress View
	 */

	private static Context context = null;

	/**
	 * Set progress bar when updating
	 */
	static ProgressBar progressBar;

	/**
	 * Show percent of updating
	 */
	TextView percentView;

	/**
	 * A text view which prompt 'updating'
	 */
	TextView noticeView;

	/**
	 * Plus or minus progress bar step
	 */
	static int progressStep = 1;

	/**
	 * Use handler to refresh progress bar
	 */
	private static Handler progressHandler;
	
	/**
	 * This value increment by 1 every tick of the progress of the progress bar.
	 */
	static TextView countView;
	
	/**
	 * The total count of the progress bar 
	 */
	private static TextView maxView = null;
	EditText maxInput;
	
	private Button setMaxButton;
	private Button clearButton;
	
	int count = 0;
	
	/**
	 * Static fields point to the most recently created activity and stay set after it finishes.
	 */
	public static Context getActivity() {
 		return context;
	}

	/**
	 * Needs onCreate to have run first; before that progressBar and maxView are null.
	 */
	public static void setMax(int nMax) {
		progressBar.setMax(nMax);
		maxView.setText(String.valueOf(nMax));
	}
	
	/**
	 * Get ProgressBar's Max Count information.
	 */
	public static int getMax() {
		return progressBar.getMax();
	}
	
	public static int getPercent() {
		// Returns 0 when the max is 0; for example, 3 of 12 gives 25.
		int max = getMax();
		if (max == 0) return 0;
		int value = getProgress() * 100 / max;
		if (value < 0) value = 0;
		return value;
	}

	public static int getProgress() {
		return progressBar.getProgress();
	}

	public static Handler getHandler() {
		return progressHandler;
	}
	
	public final void reset() {
 		percentView.setText("0%");
        progressBar.setProgress(0);
        count = 0;
        countView.setText(String.valueOf(count));
        maxView.setText("0");
        maxInput.setText("");
	}

	/** Called when the activity is first created. */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* set content view */
		setContentView(getResources().getIdentifier(
				"org_fenmevex_moml_framework_autoupdate_progress", "layout", "org.fenmevex.moml.framework"));

		Intent i = getIntent();
		// With no "progress" extra the max is 0, so getPercent reports 0 until a max is set.
		int nMax  = i.getIntExtra("progress", 0);
        
		context = this;
		/* assign the progress view to progressbar */
		progressBar = (ProgressBar) findViewById(getResources().getIdentifier(
				"progress", "id", "org.fenmevex.moml.framework"));
		/* assign the text view to Percent */
		percentView = (TextView) findViewById(getResources().getIdentifier(
				"txt_percent", "id", "org.fenmevex.moml.framework"));

		/* assign the notice text view */
		noticeView = (TextView) findViewById(getResources().getIdentifier(
				"txt_notice", "id", "org.fenmevex.moml.framework"));

		// The handler is published through a static field, so the plus button reaches it through
		// getHandler.
		progressHandler = new ProgressHandler (this);
		
		countView = (TextView) findViewById(getResources()
				.getIdentifier("txt_count", "id",
						"org.fenmevex.moml.framework"));
		maxView = (TextView) findViewById(getResources()
				.getIdentifier("txt_max", "id",
						"org.fenmevex.moml.framework"));
		
		Button btnMinus = (Button) findViewById(getResources()
				.getIdentifier("btn_progress_minus", "id",
						"org.fenmevex.moml.framework"));

		btnMinus.setOnClickListener(new ProgressMinusListener());

		Button btnPlus = (Button) findViewById(getResources()
				.getIdentifier("btn_progress_plus", "id",
						"org.fenmevex.moml.framework"));

		btnPlus.setOnClickListener(new ProgressPlusListener());
		
		maxInput = (EditText) findViewById(getResources()
				.getIdentifier("edit_max", "id", "org.fenmevex.moml.framework"));
		setMaxButton = (Button) findViewById(getResources().getIdentifier("btn_set_max", "id","org.fenmevex.moml.framework"));
        setMaxButton.setOnClickListener(new SetMaxListener(this));
        
        clearButton = (Button) findViewById(getResources().getIdentifier("btn_clear", "id","org.fenmevex.moml.framework"));
        clearButton.setOnClickListener(new ClearListener(this));
        		
		// This runs last because it writes to the views found above.
		setMax (nMax);
	}
}
