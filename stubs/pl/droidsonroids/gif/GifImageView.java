// Stand-in for android-gif-drawable's GifImageView: the served AAR cannot run here (its view needs the
// library's own R, and its images load native code built for Android devices only). A plain ImageView
// that shows the image as a still.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
