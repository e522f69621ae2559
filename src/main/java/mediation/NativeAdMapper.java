package mediation;

import T0.x_2;
import W0.d_2;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Holds the assets of one native ad for a mediation adapter. Subclasses must implement trackViews;
 * trackView, untrackView and releaseResources do nothing unless overridden.
 */
public abstract class NativeAdMapper {

  private x_2 videoController;
  private View mediaView;
  private List images;
  private d_2 icon;
  private boolean hasVideoContent;
  /**
   * Never assigned in this class, so the base getter returns 0 unless a subclass overrides it.
   */
  private float mediaContentAspectRatio;
  private String advertiser;
  private String body;
  private String callToAction;
  private String store;
  private String price;
  /**
   * Boxed so that an absent rating stays null instead of reading as 0.
   */
  private Double starRating;
  /**
   * Starts as an empty Bundle and has no setter, so getExtras never returns null; callers add to
   * this same instance.
   */
  private Bundle extras = new Bundle();
  private boolean overrideImpressionRecording;
  private String headline;
  private boolean overrideClickHandling;
  /**
   * No setter exists, so getAdChoicesView returns null in this class.
   */
  private View adChoicesView;
  private Object mappedExtras;

  public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
    this.overrideImpressionRecording = overrideImpressionRecording;
  }

  public final void setPrice(String price) {
    this.price = price;
  }

  public final void setStarRating(Double starRating) {
    this.starRating = starRating;
  }

  public final void setStore(String store) {
    this.store = store;
  }

  /**
   * Does nothing by default; an adapter that tracks single views overrides this together with
   * untrackView.
   */
  public void trackView(View view) {
  }

  /**
   * Get the ad choices view for this native ad.
   *
   * @return the ad choices view for this ad
   */
  public final View getAdChoicesView() {
    return adChoicesView;
  }

  /**
   * Get the video controller for this ad.
   *
   * @return the video controller for this ad; null if none was set
   */
  public final x_2 getVideoController() {
    return videoController;
  }

  /**
   * Returns the extra object set by {@link #setMappedExtras}.
   */
  public final Object getMappedExtras() {

    return mappedExtras;
  }

  /**
   * Sets an extra object for this ad.
   */
  public final void setMappedExtras(Object extras) {

    mappedExtras = extras;
  }

  /**
   * Releases resources held by this mapper; does nothing by default.
   */
  public void releaseResources() {
  }

  /**
   * Get the view for the native media content of this ad.
   *
   * @return the view for the native media content of this ad
   */
  public View getMediaView() {
    // Non-final and never assigned here, so a subclass supplies the media view by overriding this
    // getter.
    return mediaView;
  }

  /**
   * Set the video controller for this ad.
   */
  public final void setVideoController(x_2 videoController) {
    this.videoController = videoController;
  }

  /**
   * Get the advertiser for this ad.
   *
   * @return the advertiser for this ad
   */
  public final String getAdvertiser() {
    return advertiser;
  }

  /**
   * Get the body for this ad.
   *
   * @return the body for this ad
   */
  public final String getBody() {
    return body;
  }

  /**
   * Get the call to action for this ad.
   *
   * @return the call to action for this ad
   */
  public final String getCallToAction() {
    return callToAction;
  }

  /**
   * Get the duration of this ad, if it is a video asset.
   *
   * @return the duration of this ad; 0 by default
   */
  public float getVideoDuration() {
    // Fixed at 0 here; a video mapper overrides both this and getVideoCurrentTime.
    return 0;
  }

  /**
   * Get the current time of this ad, if it is a video asset.
   *
   * @return the current time of this ad; 0 by default
   */
  public float getVideoCurrentTime() {
    return 0;
  }

  /**
   * Get the extras Bundle for this ad.
   *
   * @return the extras Bundle for this ad
   */
  public final Bundle getExtras() {
    return extras;
  }

  /**
   * Get the headline for this ad.
   *
   * @return the headline for this ad
   */
  public final String getHeadline() {
    return headline;
  }

  /**
   * Get the icon for this ad.
   *
   * @return the icon for this ad
   */
  public final d_2 getIcon() {
    return icon;
  }

  /**
   * Get the image objects for this ad.
   *
   * @return the image objects for this ad
   */
  public final List getImages() {
    return images;
  }

  /**
   * Get the aspect ratio of this ad's media content.
   *
   * @return the aspect ratio of this ad's media content.
   */
  public float getMediaContentAspectRatio() {
    return mediaContentAspectRatio;
  }

  /**
   * Whether or not this ad has video content.
   *
   * @return true if and only if this ad has video content.
   */
  public final boolean hasVideoContent() {
    return hasVideoContent;
  }

  /**
   * Whether or not the publisher should record the impression.
   *
   * @return true if and only if the publisher should record impressions.
   */
  public final boolean getOverrideImpressionRecording() {
    return overrideImpressionRecording;
  }

  /**
   * Get the price for this ad.
   *
   * @return the price for this ad
   */
  public final String getPrice() {
    return price;
  }

  /**
   * Get the star rating for this ad.
   *
   * @return the star rating for this ad
   */
  public final Double getStarRating() {
    return starRating;
  }

  /**
   * Get the store for this ad.
   *
   * @return the store for this ad
   */
  public final String getStore() {
    return store;
  }

  public void untrackView(View view) {
  }

  /**
   * Whether or not the publisher should handle clicks.
   *
   * @return true if and only if the publisher should handle clicks.
   */
  public boolean getOverrideClickHandling() {
    // Overridable; the field is never set in this class, so the base result is false.
    return overrideClickHandling;
  }

  /**
   * Set the advertiser for this ad.
   */
  public final void setAdvertiser(String advertiser) {
    this.advertiser = advertiser;
  }

  /**
   * Set the body for this ad.
   */
  public final void setBody(String body) {
    this.body = body;
  }

  /**
   * Set the call to action for this ad.
   */
  public final void setCallToAction(String callToAction) {
    this.callToAction = callToAction;
  }

  /**
   * Set the headline for this ad.
   */
  public final void setHeadline(String headline) {
    this.headline = headline;
  }

  /**
   * Set the icon for this ad.
   */
  public final void setIcon(d_2 icon) {
    this.icon = icon;
  }


  /**
   * Set the image objects for this ad.
   */
  public final void setImages(List images) {
    // Stores the caller's list reference, so later changes to that list show through getImages.
    this.images = images;
  }

  /**
   * Set whether this ad has video content.
   */
  public final void setHasVideoContent(boolean hasVideoContent) {
    this.hasVideoContent = hasVideoContent;
  }

  /**
   * Tracks the views of this ad.
   *
   * @param containerView  the native ad view where the ad's assets are being displayed
   * @param clickableAssets map of clickable asset names and their corresponding views
   * @param nonclickableAssets map of non-clickable asset names and their corresponding views
   */
  public abstract void trackViews(View containerView, Map clickableAssets, Map nonclickableAssets);

}
