package com.tencent.ads.view;

import android.content.Context;
import android.widget.VideoView;

/** The host's video player for corner videos on TV. */
public interface AdVideoPlayerFactory {
    /**
     * Called once per video corner view, which fills itself with the returned view.
     */
    VideoView createVideoView(Context context);
}
