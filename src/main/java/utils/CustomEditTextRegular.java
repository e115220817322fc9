/*
 * Applies the sans-serif face at construction, through both the code constructor and the XML
 * inflation one.
 */
package utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText drawn in the platform's sans-serif face, the app's regular type.
 */
public class CustomEditTextRegular extends EditText {

    public CustomEditTextRegular(Context context) {
        super(context);
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public CustomEditTextRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it replaces any typeface given in the XML attributes.
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
