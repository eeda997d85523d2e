/*
 * A VideoView subclass that adds no behavior; its three constructors pass their arguments straight
 * to VideoView, so it can be built in code or inflated from layout XML.
 */
package com.valtalix.scotti.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SandiskVideoView extends VideoView {

    public SandiskVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SandiskVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SandiskVideoView(Context context) {
        super(context);
    }

}
