package com.application.vfeed.utils;

import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.widget.TextView;

/**
 * Puts a small drop-down triangle after a TextView's text, in the text's colour, to mark it as a
 * menu button.
 */
public class SetArrow {

    public SetArrow(TextView textView) {
        int size = new PxToDp().dpToPx(textView.getContext(), 10);
        Path path = new Path();
        path.moveTo(0, 2);
        path.lineTo(10, 2);
        path.lineTo(5, 8);
        path.close();
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 10, 10));
        arrow.getPaint().setColor(textView.getCurrentTextColor());
        arrow.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(null, null, arrow, null);
        textView.setCompoundDrawablePadding(new PxToDp().dpToPx(textView.getContext(), 4));
    }
}
