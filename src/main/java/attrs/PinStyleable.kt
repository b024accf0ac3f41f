package attrs

import net.obnolin.applocker.R

/**
 * The PinPasscodeView declare-styleable and its indices (0-10, also read by number in
 * lock/PinPasscodeView.java).
 */
object PinStyleable {
    @JvmField val STYLEABLE: IntArray = R.styleable.PinPasscodeView
    @JvmField val BACKGROUND = R.styleable.PinPasscodeView_pinBackground
    @JvmField val FOCUSED_BACKGROUND = R.styleable.PinPasscodeView_pinFocusedBackground
    @JvmField val PIN_LENGTH = R.styleable.PinPasscodeView_pinLength
    @JvmField val BOX_HEIGHT = R.styleable.PinPasscodeView_pinBoxHeight
    @JvmField val INPUT_TYPE = R.styleable.PinPasscodeView_pinInputType
    @JvmField val BOX_SPACING = R.styleable.PinPasscodeView_pinBoxSpacing
    @JvmField val MASK_DIGITS = R.styleable.PinPasscodeView_pinMaskDigits
    @JvmField val MASK_DELAY = R.styleable.PinPasscodeView_pinMaskDelay
    @JvmField val TEXT_COLOR = R.styleable.PinPasscodeView_pinTextColor
    @JvmField val TEXT_SIZE = R.styleable.PinPasscodeView_pinTextSize
    @JvmField val BOX_WIDTH = R.styleable.PinPasscodeView_pinBoxWidth
}
