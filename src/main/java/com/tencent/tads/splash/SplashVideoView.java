/*
 * Plays one video file, without looping, in a mode picked at construction: a VideoView given the
 * path at once, or a SurfaceView whose own MediaPlayer is built when its surface appears. Both
 * modes feed the same prepared, completion and error callbacks, which pass on to the optional
 * volume, load-time and end listeners. The player is released when the surface goes or the view
 * detaches.
 */
package com.tencent.tads.splash;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.tads.main.SLog;

/**
 * Plays the splash's cached video once, with no controls, at the size it is given: in a VideoView,
 * or with a MediaPlayer on a SurfaceView. It tells when it starts, when its player is ready and
 * when it ends; it frees the player when it leaves the window.
 */
public class SplashVideoView extends FrameLayout
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  private final VideoView videoView;
  private final SurfaceView surfaceView;
  private MediaPlayer player;
  private String path;
  private int videoWidth;
  private int videoHeight;
  private VideoLoadTimeListener loadTimeListener;
  private VideoEndListener endListener;
  private VideoVolumeListener volumeListener;

  public SplashVideoView(Context context, boolean useVideoView)
  {
    super(context);
    if (useVideoView)
    {
      this.videoView = new VideoView(context);
      this.videoView.setOnPreparedListener(this);
      this.videoView.setOnCompletionListener(this);
      this.videoView.setOnErrorListener(this);
      this.surfaceView = null;
      addView(this.videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    else
    {
      this.videoView = null;
      this.surfaceView = new SurfaceView(context);
      // Playback waits for the surface, and play reads the path only then, so in this mode
      // setVideoPath has to be called before the surface is created.
      this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
      {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
          play(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
          release();
        }
      });
      addView(this.surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
  }

  public void setVideoPath(String path)
  {
    this.path = path;
    if (this.videoView != null)
      this.videoView.setVideoPath(path);
  }

  private void play(SurfaceHolder holder)
  {
    try
    {
      this.player = new MediaPlayer();
      this.player.setDisplay(holder);
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      this.player.setDataSource(this.path);
      this.player.prepareAsync();
    }
    catch (Exception e)
    {
      SLog.e("SplashView", e);
      // Any setup failure is reported like a playback error, so the end listener hears
      // onVideoEnd(false) in both cases.
      onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  public void setVideoSize(int width, int height)
  {
    this.videoWidth = width;
    this.videoHeight = height;
    requestLayout();
  }

  public void setLoadTimeListener(VideoLoadTimeListener listener)
  {
    this.loadTimeListener = listener;
  }

  public void setEndListener(VideoEndListener listener)
  {
    this.endListener = listener;
  }

  public void setVolumeListener(VideoVolumeListener listener)
  {
    this.volumeListener = listener;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The view is forced to exactly this size only when both values are positive. For example,
    // setVideoSize(720, 1280) measures 720 by 1280 whatever the parent allows; a zero in either
    // value keeps the parent's specs.
    if ((this.videoWidth > 0) && (this.videoHeight > 0))
    {
      widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.videoWidth, View.MeasureSpec.EXACTLY);
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.videoHeight, View.MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    mp.setLooping(false);
    // The volume listener gets the player before start, so the order's volume is set before any
    // sound plays. The load-time listener hears only after start.
    if (this.volumeListener != null)
      this.volumeListener.onPlayerReady(mp);
    if (this.videoView != null)
      this.videoView.start();
    else
      mp.start();
    if (this.loadTimeListener != null)
      this.loadTimeListener.onVideoStart();
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    if (this.endListener != null)
      this.endListener.onVideoEnd(true);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (this.endListener != null)
      this.endListener.onVideoEnd(false);
    // Returning true marks the error as handled, so the MediaPlayer does not go on to call
    // onCompletion, and the end listener hears a single end: false.
    return true;
  }

  private void release()
  {
    if (this.videoView != null)
      this.videoView.stopPlayback();
    if (this.player != null)
    {
      this.player.release();
      // Nulling the player lets release run again without releasing it twice, as happens when the
      // surface is destroyed and the view later detaches.
      this.player = null;
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    release();
    super.onDetachedFromWindow();
  }
}
