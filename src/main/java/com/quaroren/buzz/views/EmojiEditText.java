package com.quaroren.buzz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Message field; the system font draws the emoji.
 */
public class EmojiEditText extends EditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
