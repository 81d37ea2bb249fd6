package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the support library's button base class, which is served only as an AAR that needs
 * its own resources: a plain android.widget.Button with the two constructors MasterPassButton calls.
 */
public class i extends Button {

    public i(Context context) {
        super(context);
    }

    public i(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
