/*
 * Button that always measures square, with its height equal to its width.
 */
package CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button kept square: its height follows its width.
 */
public class SquareButton extends Button {

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both directions, so the height spec from the parent is
        // ignored and the measured height matches the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
