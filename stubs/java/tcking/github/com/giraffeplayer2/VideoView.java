package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for GiraffePlayer2's VideoView (tcking.github.com.giraffeplayer2, not on Maven
 * Central): a plain view; there is no video renderer on this host.
 */
public class VideoView extends FrameLayout {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
