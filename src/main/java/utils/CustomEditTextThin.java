/*
 * Applies the sans-serif-light face at construction, through both the code constructor and the XML
 * inflation one.
 */
package utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText drawn in the platform's sans-serif-light face, the app's thin type.
 */
public class CustomEditTextThin extends EditText {

    public CustomEditTextThin(Context context) {
        super(context);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public CustomEditTextThin(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it replaces any typeface given in the XML attributes.
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
