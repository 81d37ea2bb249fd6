/*
 * Button whose background is always the bundled wallet checkout drawable. Both constructors set it
 * after the superclass has applied its attributes, so any background given in XML is overridden.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.obsaria.library.res.R;

public class MasterPassButton extends AppCompatButton {

    private Context context;

    public MasterPassButton(final Context context) {
        super(context);
        this.context = context;
        applyBackground();
    }

    public MasterPassButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    private void applyBackground() {
        setBackgroundResource(R.drawable.mcpp_wllt_btn_chk_166x038px);
    }
}
