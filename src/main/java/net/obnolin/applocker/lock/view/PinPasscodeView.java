/*
 * Shows a row of PIN boxes in front of a hidden 1x1 EditText that takes the real keyboard input.
 * The init method reads the styled attributes, builds that field and one TextView per digit, and
 * attaches a PinTextWatcher that copies each edit into the boxes and moves the highlighted
 * background. Tapping the row, or attaching it to a visible window, focuses the hidden field and
 * asks for the soft keyboard. The clear and setDefaultContent methods reset or prefill the field
 * and the boxes together, and the listener receives onStart and onComplete.
 */
package net.obnolin.applocker.lock.view;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import net.obnolin.applocker.R;

public class PinPasscodeView extends LinearLayout {

    /**
     * Holds one box per PIN position in display order. Box i shows character i of the hidden
     * field, and PinTextWatcher picks a box by the index where the change starts.
     */
    public final List<TextView> pinBoxes = new ArrayList<>();

    public Context context;
    /**
     * Either background may be null when its attribute is unset, and applyBackground then leaves
     * the box's background as it was.
     */
    public Drawable defaultBackground;
    public Drawable focusedBackground;
    public EditText input;
    public InputCompleteListener inputCompleteListener;

    public PinPasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    /**
     * Emptying the hidden field also runs the watcher's deletion path. The loop then empties every
     * box and highlights only the first, because the next digit will land there.
     */
    public void clear() {
        this.input.setText("");
        for (int i = 0; i < this.pinBoxes.size(); i++) {
            TextView textView = this.pinBoxes.get(i);
            textView.setText("");

            if (i == 0) {
                applyBackground(textView, this.focusedBackground);
            } else {
                applyBackground(textView, this.defaultBackground);
            }
        }
    }

    public String getContent() {
        return TextUtils.isEmpty(this.input.getText()) ? "" : this.input.getText().toString();
    }

    public final void init(Context context, AttributeSet attrs) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // The TypedArray is recycled once all values have been read and before the view is built.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.PinPasscodeView);
        this.defaultBackground = attributes.getDrawable(R.styleable.PinPasscodeView_pinBackground);
        this.focusedBackground = attributes.getDrawable(R.styleable.PinPasscodeView_pinFocusedBackground);
        int color = attributes.getColor(R.styleable.PinPasscodeView_pinTextColor, ContextCompat.getColor(context, android.R.color.black));
        int pinLength = attributes.getInt(R.styleable.PinPasscodeView_pinLength, 4);
        int inputType = attributes.getInt(R.styleable.PinPasscodeView_pinInputType, InputType.TYPE_CLASS_NUMBER);
        int maskDelay = attributes.getInt(R.styleable.PinPasscodeView_pinMaskDelay, 200);
        int boxWidth = (int) attributes.getDimension(R.styleable.PinPasscodeView_pinBoxWidth, 100.0f);
        int boxHeight = (int) attributes.getDimension(R.styleable.PinPasscodeView_pinBoxHeight, 0.0f);
        int boxSpacing = (int) attributes.getDimension(R.styleable.PinPasscodeView_pinBoxSpacing, 50.0f);
        // The size is converted from pixels back to sp because setTextSize takes sp, and the
        // result is rounded to a whole number. For example, the 14sp default at a scaledDensity of
        // 2.0 becomes 28px and then 14sp again.
        float textSize = pxToSp(context, attributes.getDimension(R.styleable.PinPasscodeView_pinTextSize, spToPx(context, 14.0f)));
        boolean maskDigits = attributes.getBoolean(R.styleable.PinPasscodeView_pinMaskDigits, false);
        attributes.recycle();

        // A length below two is raised to two, so an attribute value of 1 still gives two boxes.
        if (pinLength < 2) {
            pinLength = 2;
        }

        // Hidden 1x1 field that receives the actual keyboard input
        this.input = new EditText(context);
        this.input.setInputType(inputType);
        this.input.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        this.input.setCursorVisible(false);
        this.input.setBackground(null);
        // The LengthFilter caps the field at pinLength characters. Every change index is therefore
        // below the box count, which lets the watcher use it to index pinBoxes.
        this.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLength)});
        this.input.addTextChangedListener(new PinTextWatcher(this, maskDigits, maskDelay));
        addView(this.input);
        // A tap anywhere on the row sends input to the hidden field.
        setOnClickListener(v -> {
            this.input.requestFocus();
            this.showKeyboard();
        });

        for (int i = 0; i < pinLength; i++) {
            TextView textView = new TextView(context);
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(color);
            // A box height of 0, the default, means wrap content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(boxWidth, boxHeight == 0 ? LayoutParams.WRAP_CONTENT : boxHeight);

            // The first box starts out highlighted because the first digit goes there.
            if (i == 0) {
                layoutParams.leftMargin = -1;
                applyBackground(textView, this.focusedBackground);
            } else {
                layoutParams.leftMargin = boxSpacing;
                applyBackground(textView, this.defaultBackground);
            }

            textView.setLayoutParams(layoutParams);
            addView(textView);
            textView.clearFocus();
            this.pinBoxes.add(textView);
        }
    }

    /**
     * The method divides by scaledDensity and adds 0.5 before truncating, which rounds to the
     * nearest value. For example, 29px at 2.0 gives 14.5 + 0.5 = 15.
     */
    public final int pxToSp(Context context, float px) {
        return (int) ((px / context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    /**
     * A null drawable leaves the box unchanged.
     */
    public final void applyBackground(TextView textView, Drawable drawable) {
        if (drawable != null) {
            textView.setBackground(drawable);
        }
    }

    /**
     * The hidden field is made focusable before focus is requested, and then the input method is
     * asked to show the keyboard.
     */
    public void showKeyboard() {
        this.input.setFocusable(true);
        this.input.setFocusableInTouchMode(true);
        this.input.requestFocus();
        ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.input, InputMethodManager.SHOW_IMPLICIT);
    }

    public final int spToPx(Context context, float sp) {
        return (int) ((sp * context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The keyboard is requested only when this view and its direct parent are both VISIBLE.
        // The request is posted with a 500 ms delay.
        if (getVisibility() == VISIBLE && ((View) getParent()).getVisibility() == VISIBLE)
            this.input.postDelayed(this::showKeyboard, 500L);
    }

    /**
     * Setting the field runs the watcher first, which puts the whole string into the first box.
     * The loop then rewrites the boxes one character each. If fewer characters than boxes are
     * given, for example "12" for four boxes, only two boxes are filled and onComplete is not
     * called here.
     */
    public void setDefaultContent(String defaultCode) {
        this.input.setText(defaultCode);
        this.input.requestFocus();
        char[] digits = defaultCode.toCharArray();
        int filledCount = Math.min(digits.length, pinBoxes.size());
        for (int i = 0; i < filledCount; i++) {
            String text = String.valueOf(digits[i]);
            TextView textView = this.pinBoxes.get(i);
            textView.setText(text);
            applyBackground(textView, this.focusedBackground);
        }
        if (inputCompleteListener != null && filledCount == pinBoxes.size()) {
            inputCompleteListener.onComplete(defaultCode.substring(0, filledCount));
        }
    }

    /**
     * If the field already holds a full-length code when the listener is attached, the listener is
     * notified at once. This way a code set earlier through setDefaultContent still reports
     * completion.
     */
    public void setInputCompleteListener(InputCompleteListener listener) {
        this.inputCompleteListener = listener;
        Editable defaultEdit = this.input.getText();
        if (!TextUtils.isEmpty(defaultEdit) && defaultEdit.toString().length() == pinBoxes.size()) {
            this.inputCompleteListener.onComplete(defaultEdit.toString());
        }
    }

    /**
     * The onStart callback fires when the first character enters an empty field. The onComplete
     * callback fires when the field length equals the box count.
     */
    public interface InputCompleteListener {
        void onComplete(String code);

        void onStart();
    }
}
