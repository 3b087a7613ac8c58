/*
 * Builds the app's titled dialog from one layout whose parts are shown or hidden according to
 * stored settings. Each setter stores a value, writes it into the views and calls refreshLayout.
 * refreshLayout derives every visibility from the title, the custom view, whichView and
 * buttonType. The views are found in the constructor, so setters work before show(). A custom view
 * takes precedence over the dialog's own text or input body. Both buttons dismiss by default; a
 * listener replaces that and must then close the dialog itself.
 */
package com.norrerix.child_watch.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;

/**
 * The app's dialog: a title, a body and one or two buttons (confirm, or cancel and confirm).
 * The body is either a view of the caller's (setCustomView) or one of the dialog's own:
 * setWhichViewShow(1, ...) shows a text, setWhichViewShow(3, ...) an input field. Callers set the parts, then call
 * refreshLayout() and show().
 */
public class CustomDialog extends Dialog {
	/** setWhichViewShow: a text body. */
	private static final int VIEW_TEXT = 1;
	/** setWhichViewShow: an input field body. */
	private static final int VIEW_INPUT = 3;

	private TextView tvTitle;
	private TextView tvContent;
	private EditText etInput;
	private FrameLayout flCustom;
	private Button btnCancle;
	private Button btnConfirm;
	private View vButtonLine;

	private String title;
	private int buttonType;
	/**
	 * 0 matches neither VIEW_TEXT nor VIEW_INPUT, so no body of the dialog's own is shown until
	 * setWhichViewShow runs.
	 */
	private int whichView = 0;
	private String contentText = "";
	private String inputHint = "";
	private String inputText = "";
	private View customView;
	private View.OnClickListener confirmListener;
	private View.OnClickListener cancleListener;

	/** buttonType 1: a confirm button only; 2: cancel and confirm. */
	public CustomDialog(Context context, int titleRes, int buttonType) {
		// The title resource is resolved once, here, to a plain string.
		this(context, context.getString(titleRes), buttonType);
	}

	public CustomDialog(Context context, String title, int buttonType) {
		super(context, R.style.AwakenDialog);
		this.title = title;
		this.buttonType = buttonType;
		// The content view is set here, rather than in onCreate, so that findViewById below
		// returns the views at once.
		setContentView(R.layout.widget_custom_dialog);
		tvTitle = (TextView) findViewById(R.id.tv_title_customDialog);
		tvContent = (TextView) findViewById(R.id.tv_content_customDialog);
		etInput = (EditText) findViewById(R.id.et_input_customDialog);
		flCustom = (FrameLayout) findViewById(R.id.fl_custom_customDialog);
		btnCancle = (Button) findViewById(R.id.btn_cancle_customDialog);
		btnConfirm = (Button) findViewById(R.id.btn_confirm_customDialog);
		vButtonLine = findViewById(R.id.v_buttonLine_customDialog);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A listener that has been set replaces the default dismiss entirely.
				if (cancleListener != null) {
					cancleListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmListener != null) {
					confirmListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		// Applies the initial title and button type; buttonType 1 hides the cancel button and its
		// divider.
		refreshLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs again when the dialog is first created, so the visibilities match any settings made
		// between construction and show.
		refreshLayout();
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// Null becomes an empty title, which refreshLayout then hides.
		this.title = title == null ? "" : title.toString();
		if (tvTitle != null) {
			tvTitle.setText(this.title);
		}
	}

	/** 1: only the confirm button; 2: cancel and confirm. */
	public void setButtonType(int buttonType) {
		this.buttonType = buttonType;
		refreshLayout();
	}

	/** The confirm button's text. */
	public void setBtnText(int textRes) {
		// Only the confirm button's text changes; the cancel text stays as the layout sets it.
		btnConfirm.setText(textRes);
	}

	public void setConfirmBtnListener(View.OnClickListener listener) {
		confirmListener = listener;
	}

	/** Without a listener the cancel button just closes the dialog. */
	public void setCancleBtnListener(View.OnClickListener listener) {
		cancleListener = listener;
	}

	/**
	 * Picks the dialog's own body. With VIEW_TEXT the texts are the lines shown; with VIEW_INPUT
	 * the first text is the input's hint.
	 */
	public void setWhichViewShow(int which, int[] textRes) {
		// A null array counts as no texts, which gives an empty body.
		String[] texts = new String[textRes == null ? 0 : textRes.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = getContext().getString(textRes[i]);
		}
		setWhichViewShow(which, texts);
	}

	public void setWhichViewShow(int which, String[] texts) {
		if (which == VIEW_INPUT) {
			// Only the first text is used, as the hint; the starting text and the content text are
			// left empty.
			setWhichViewShow(which, "", "", texts != null && texts.length > 0 ? texts[0] : "", "");
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (texts != null) {
			// Texts are joined with line breaks, so {"Delete?", "Cannot undo."} becomes
			// "Delete?\nCannot undo.".
			for (int i = 0; i < texts.length; i++) {
				if (i > 0) {
					sb.append("\n");
				}
				sb.append(texts[i]);
			}
		}
		setWhichViewShow(which, sb.toString(), "", "", "");
	}

	/**
	 * Picks the dialog's own body with all its texts: the text (and a second line) of a text
	 * body, the hint and the starting text of an input body.
	 */
	public void setWhichViewShow(int which, String text, String secondText, String hint, String input) {
		whichView = which;
		// Example: text "Name" with secondText "Tom" gives "Name\nTom"; an empty or null
		// secondText leaves "Name" on its own.
		contentText = secondText == null || secondText.length() == 0 ? nonNull(text)
				: nonNull(text) + "\n" + secondText;
		inputHint = nonNull(hint);
		inputText = nonNull(input);
		// Both the text view and the input are filled whichever body is chosen, so switching which
		// later keeps their texts.
		tvContent.setText(contentText);
		etInput.setHint(inputHint);
		etInput.setText(inputText);
		// Puts the cursor after the starting text.
		etInput.setSelection(inputText.length());
		refreshLayout();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** The caller's own body; null goes back to the dialog's own body. */
	public void setCustomView(View view) {
		// The old view is removed only if it is still inside flCustom; a view the caller has moved
		// elsewhere is left alone.
		if (customView != null && customView.getParent() == flCustom) {
			flCustom.removeView(customView);
		}
		customView = view;
		if (view != null) {
			// A view can have only one parent, so it is detached first to keep addView from
			// throwing.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			flCustom.addView(view);
		}
		refreshLayout();
	}

	/** The text typed in the input body. */
	public String getInputString() {
		// Reads the field even while it is hidden, returning whatever was last set or typed.
		return etInput.getText().toString();
	}

	/** Shows the parts that are set: title, body and buttons. */
	public void refreshLayout() {
		tvTitle.setText(title);
		tvTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
		boolean custom = customView != null;
		flCustom.setVisibility(custom ? View.VISIBLE : View.GONE);
		// The text body shows only when whichView is VIEW_TEXT and no custom view is set. Any
		// other whichView, such as 0 or 2, shows neither of the dialog's own bodies.
		tvContent.setVisibility(!custom && whichView == VIEW_TEXT ? View.VISIBLE : View.GONE);
		etInput.setVisibility(!custom && whichView == VIEW_INPUT ? View.VISIBLE : View.GONE);
		// Only buttonType 1 hides the cancel button and divider; every other value shows both
		// buttons.
		btnCancle.setVisibility(buttonType == 1 ? View.GONE : View.VISIBLE);
		vButtonLine.setVisibility(buttonType == 1 ? View.GONE : View.VISIBLE);
	}
}
