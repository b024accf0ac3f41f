/*
 * Copies edits of the hidden PIN field onto the boxes of a PinPasscodeView. An insertion writes
 * the text into the box at the change start and makes it bold. When masking is on, the box is
 * hidden after a delay and the highlight moves forward. A deletion empties the box and moves the
 * highlight back, and the view's listener is told when typing starts and when the PIN is full.
 */
package net.obnolin.applocker.lock.view;

import app.tracking.DebugLog;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

public class PinTextWatcher implements TextWatcher{

    public final PinPasscodeView passcodeView;
    public final boolean maskDigits;
    public final int maskDelay;

    public PinTextWatcher(PinPasscodeView pinPasscodeView, boolean maskDigits, int maskDelay) {
        this.passcodeView = pinPasscodeView;
        this.maskDigits = maskDigits;
        this.maskDelay = maskDelay;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // A change that removes and inserts nothing at index 0 is ignored, for example setting
        // empty text on an already empty field.
        if (start == 0 && before == 0 && count == 0) {
            return;
        }

        DebugLog.logDebug("s: " + sequence + ", start: " + start + ", before: " + before + ", count: " + count);
        TextView textView = this.passcodeView.pinBoxes.get(start);
        // A before value of zero means characters were inserted rather than removed.
        if (before == 0) {
            // A length of 1 with a start of 0 means the first character went into an empty field.
            if (sequence.length() == 1 && start == 0 && this.passcodeView.inputCompleteListener != null) {
                this.passcodeView.inputCompleteListener.onStart();
            }
            textView.setText(sequence.subSequence(start, sequence.length()));
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // The digit is shown plainly and then, after maskDelay ms, switched to dots. Its box
            // goes back to the default background, and the next box is highlighted if the field is
            // not full. For example, with four boxes and two typed digits, box 2 gets the
            // highlight.
            if (this.maskDigits) {
                textView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // sequence is the live text, so the length is taken now, as typed.
                final int typedLength = sequence.length();
                textView.postDelayed(() -> {
                    textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    this.passcodeView.applyBackground(textView, this.passcodeView.defaultBackground);
                    if (typedLength < this.passcodeView.pinBoxes.size()) {
                        this.passcodeView.applyBackground(this.passcodeView.pinBoxes.get(start + 1), this.passcodeView.focusedBackground);
                    }
                }, this.maskDelay);
            }
        } else {
            textView.setText("");
            this.passcodeView.applyBackground(textView, this.passcodeView.focusedBackground);
            if (start + 1 < this.passcodeView.pinBoxes.size()) {
                this.passcodeView.applyBackground(this.passcodeView.pinBoxes.get(start + 1), this.passcodeView.defaultBackground);
            }
        }
        // This check runs on every change, so onComplete fires each time the length reaches the
        // box count.
        if (this.passcodeView.inputCompleteListener != null && sequence.length() == this.passcodeView.pinBoxes.size()) {
            this.passcodeView.inputCompleteListener.onComplete(sequence.toString());
        }
    }


}
