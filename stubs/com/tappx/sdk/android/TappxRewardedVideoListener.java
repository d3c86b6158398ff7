// Stand-in for the tappx SDK TappxRewardedVideoListener (not served).
package com.tappx.sdk.android;

public interface TappxRewardedVideoListener {
    void onRewardedVideoLoaded(TappxRewardedVideo rewardedVideo);

    /**
     * The stub rewarded video calls only this, always with NO_FILL.
     */
    void onRewardedVideoLoadFailed(TappxRewardedVideo rewardedVideo, TappxAdError error);

    void onRewardedVideoStart(TappxRewardedVideo rewardedVideo);

    void onRewardedVideoPlaybackFailed(TappxRewardedVideo rewardedVideo);

    void onRewardedVideoClosed(TappxRewardedVideo rewardedVideo);

    void onRewardedVideoCompleted(TappxRewardedVideo rewardedVideo);

    void onRewardedVideoClicked(TappxRewardedVideo rewardedVideo);
}
