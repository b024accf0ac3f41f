/*
 * Builds a PIN entry row: a hidden 1x1 EditText takes the real keyboard input, and a row of
 * TextView boxes mirrors it with one character per box. A TextWatcher on that field uses each
 * edit's start offset as a box index, fills or clears that box, moves the active background, and
 * calls the PasscodeListener with onStart on the first character and onComplete once the text
 * fills every box. Both constructors call initView, which creates input and boxes, so every other
 * method relies on it having run. Tapping the row, or attaching it to a window while it and its
 * parent are visible, focuses the field and asks for the soft keyboard.
 */
package net.obnolin.applocker.lock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.tracking.DebugLog;

import java.util.ArrayList;
import java.util.List;
import net.obnolin.applocker.R;

public class PinPasscodeView extends LinearLayout {

    /**
     * Boxes are kept in left-to-right order, and index i shows character i of input, so the
     * watcher looks up boxes by the edit's start offset.
     */
    public final List<TextView> boxes = new ArrayList<>();
    public EditText input;

    /**
     * onStart fires when a first character is typed into an empty field; onComplete gets the whole
     * text whenever its length reaches the box count.
     */
    public interface PasscodeListener {
        void onStart();
        void onComplete(String password);
    }

    public PasscodeListener inputCompleteListener;

    /**
     * Either drawable is null when its attribute is unset, and applyBackground then leaves the
     * box's background unchanged.
     */
    public Drawable inactiveBackground, activeBackground;
    public Context context;

    public PinPasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PinPasscodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void onPinAreaClick(View view) {
        input.requestFocus();
        showKeyboard();
    }

    /**
     * If there was text, emptying input first runs the watcher's deletion branch; the loop then
     * resets every box anyway, leaving box 0 as the only active one.
     */
    public void clear() {
        input.setText("");
        for (int i = 0; i < boxes.size(); i++) {
            TextView box = boxes.get(i);
            box.setText("");
            if (i == 0) {
                applyBackground(box, activeBackground);
            } else {
                applyBackground(box, inactiveBackground);
            }
        }
    }

    /**
     * Returns an empty string rather than null when nothing has been entered.
     */
    public String getContent(){
        return TextUtils.isEmpty(input.getText()) ? "" :input.getText().toString();
    }

    public final void initView(Context context, AttributeSet attrs) {
        this.context = context;
        int numberOfBoxes;
        int color;
        int inputType;
        int boxGap;
        float textSize;
        int boxWidth;
        int boxHeight;
        int revealDuration;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER);

        TypedArray pinPasscodeAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.PinPasscodeView);
        inactiveBackground = pinPasscodeAttributes.getDrawable(R.styleable.PinPasscodeView_pinBackground);
        activeBackground = pinPasscodeAttributes.getDrawable(R.styleable.PinPasscodeView_pinFocusedBackground);
        color = pinPasscodeAttributes.getColor(R.styleable.PinPasscodeView_pinTextColor, ContextCompat.getColor(context, android.R.color.black));
        numberOfBoxes = pinPasscodeAttributes.getInt(R.styleable.PinPasscodeView_pinLength, 4);
        inputType = pinPasscodeAttributes.getInt(R.styleable.PinPasscodeView_pinInputType, InputType.TYPE_CLASS_NUMBER);
        revealDuration = pinPasscodeAttributes.getInt(R.styleable.PinPasscodeView_pinMaskDelay, 200);
        // getDimension returns pixels, so the fallbacks of 100 here and 50 for spacing are raw
        // pixels.
        boxWidth = (int) pinPasscodeAttributes.getDimension(R.styleable.PinPasscodeView_pinBoxWidth, 100);
        boxHeight = (int) pinPasscodeAttributes.getDimension(R.styleable.PinPasscodeView_pinBoxHeight, 0);
        boxGap = (int) pinPasscodeAttributes.getDimension(R.styleable.PinPasscodeView_pinBoxSpacing, 50);
        // The size is read in pixels, but TextView.setTextSize(float) expects sp, so it is
        // converted back: with scaledDensity 2.0, the 14sp default goes 14 -> 28px -> 14sp.
        textSize = pxToSp(context, pinPasscodeAttributes.getDimension(R.styleable.PinPasscodeView_pinTextSize, spToPx(context, 14)));
        // When true, each typed character is first shown plainly and is masked after
        // revealDuration.
        boolean showLastDigit = pinPasscodeAttributes.getBoolean(R.styleable.PinPasscodeView_pinMaskDigits, false);
        pinPasscodeAttributes.recycle();

        // A pinLength below 2, such as 0 or 1, is raised to 2 boxes.
        if (numberOfBoxes < 2) {
            numberOfBoxes = 2;
        }

        // Hidden 1x1 field that receives the actual keyboard input
        input = new EditText(context);
        input.setInputType(inputType);
        input.setLayoutParams(new LayoutParams(1, 1));
        input.setCursorVisible(false);
        input.setBackground(null);
        // The length filter caps the text at one character per box, which keeps every start offset
        // the watcher sees inside boxes.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numberOfBoxes)});
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips notifications that change nothing, such as setting empty text on an
                // already empty field.
                if(start == 0 && before==0 && count==0) return;
                DebugLog.logDebug("length: "+s.length()+", start: "+start+", before: "+before+", count: "+count);
                final TextView currentBox = boxes.get(start);
                // before == 0 means nothing was removed, so this edit inserted characters at
                // start.
                if (before == 0) {
                    if(s.length() == 1 && start == 0){
                        if(inputCompleteListener!=null) inputCompleteListener.onStart();
                    }
                    // Usually this is one character; if several are inserted at once, as
                    // setDefaultContent does, this box receives all of them until the caller
                    // rewrites the boxes.
                    currentBox.setText(s.subSequence(start, s.length()));
                    currentBox.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    if (showLastDigit) {
                        currentBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        // The digit stays readable for revealDuration ms (200 by default), then it
                        // is masked and the active background moves to the next box.
                        // s is the live text, so the delayed mask gets a copy of it as typed.
                        final String typed = s.toString();
                        currentBox.postDelayed(() -> maskDigit(currentBox, typed, start), revealDuration);
                    }
                } else {
                    // On deletion the emptied box becomes the active one, and the box after it, if
                    // any, goes back to inactive; deleting the third of four characters (start 2)
                    // activates box 2 and deactivates box 3.
                    currentBox.setText("");
                    applyBackground(currentBox, activeBackground);
                    if (start + 1 < boxes.size()) {
                        applyBackground(boxes.get(start + 1), inactiveBackground);
                    }
                }
                // This check runs after both branches, but the length can equal the box count only
                // after an insertion.
                if(inputCompleteListener!=null && s.length()==boxes.size()){
                    inputCompleteListener.onComplete(s.toString());
                }
            }

            // Runs after the reveal delay: it hides the character and, if the typed text had not
            // filled every box, moves the active background on; with 4 boxes and typed "12", start
            // is 1, so box 2 becomes active.
            private void maskDigit(TextView currentBox, CharSequence s, int start) {
                currentBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                applyBackground(currentBox, inactiveBackground);
                if (s.length() < boxes.size()) {
                    applyBackground(boxes.get(start + 1), activeBackground);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addView(input);

        setOnClickListener(this::onPinAreaClick);
        for (int i = 0; i < numberOfBoxes; i++) {
            final TextView textView = new TextView(context);
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(color);

            // A box height of 0, the default, means wrap_content.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(boxWidth, boxHeight == 0 ? LayoutParams.WRAP_CONTENT : boxHeight);
            if (i == 0) {
                // Each later box is spaced boxGap pixels from the one before it, and box 0 starts
                // active because it is the first to be filled.
                params.leftMargin = -1;
                applyBackground(textView, activeBackground);
            } else {
                params.leftMargin = boxGap;
                applyBackground(textView, inactiveBackground);
            }
            textView.setLayoutParams(params);
            addView(textView);
            textView.clearFocus();
            boxes.add(textView);
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest whole sp; spToPx below does the reverse
     * conversion.
     */
    public final int pxToSp(Context context, float px) {
        return (int) ((px / context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    public final void applyBackground(TextView tv, Drawable drawable) {
        if (drawable != null) {
            tv.setBackground(drawable);
        }
    }

    /**
     * The hidden field is made focusable first, so that requestFocus can succeed before the
     * keyboard is requested for it.
     */
    public void showKeyboard() {
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public final int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The keyboard is requested only when this view and its direct parent are both visible,
        // and the request is posted on input 500 ms later.
        if (getVisibility() == VISIBLE && ((View) getParent()).getVisibility() == VISIBLE) {
            input.postDelayed(this::showKeyboard, 500);
        }
    }

    public void setDefaultContent(String content) {
        // Setting the text runs the watcher, which can put every character into box 0; the loop
        // below rewrites each box with its single character, and digitFilledCount keeps the loop
        // within both the content and the boxes.
        input.setText(content);
        input.requestFocus();
        char[] digits = content.toCharArray();
        int digitFilledCount = Math.min(digits.length,boxes.size());
        for(int i = 0; i<digitFilledCount;i++){
            String digit = String.valueOf(digits[i]);
            TextView box = boxes.get(i);
            box.setText(digit);
            applyBackground(box, activeBackground);
        }
        // onComplete is called here only when there is one character per box, for example content
        // "1234" with 4 boxes.
        if(inputCompleteListener!=null && digitFilledCount==boxes.size()){
            inputCompleteListener.onComplete(content.substring(0,digitFilledCount));
        }
    }

    public void setInputCompleteListener(PasscodeListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
        Editable editable = input.getText();
        // A listener attached after the field is already full, for instance by setDefaultContent,
        // gets onComplete at once.
        if(!TextUtils.isEmpty(editable) && editable.toString().length()==boxes.size()){
            this.inputCompleteListener.onComplete(editable.toString());
        }
    }
}
