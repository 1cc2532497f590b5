package com.tencent.tads.splash;

import android.media.MediaPlayer;

/** The splash video's player is ready: it plays at the order's volume, then follows the music stream's. */
class VideoVolumeListener
{
  final SplashAdView owner;
  private final float volume;

  VideoVolumeListener(SplashAdView owner, float volume)
  {
    this.owner = owner;
    this.volume = volume;
  }

  void onPlayerReady(MediaPlayer player)
  {
    player.setVolume(this.volume, this.volume);
    // Only the first ready player is kept, so the volume receiver is registered once.
    if (this.owner.mediaPlayer == null)
    {
      this.owner.mediaPlayer = player;
      this.owner.registerVolumeReceiver();
    }
  }
}
