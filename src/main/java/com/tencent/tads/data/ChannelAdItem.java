/*
 * Holds one channel's ad items, one field per ad slot, with plain getters and setters. Only the
 * channel name and the stream and focus items survive Java serialization, because every other slot
 * is transient. merge folds another item's stream and focus ads into this one, and toString prints
 * just those three fields.
 */
package com.tencent.tads.data;

import java.io.Serializable;

public class ChannelAdItem implements Serializable {

	/**
	 * Fixed stream identifier. Changing it makes previously serialized instances fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -403246324521102665L;
	private String channel;
	private TadItem streamAd;
	/**
	 * Transient slots come back as null after deserialization, so callers reading a restored item
	 * see only streamAd and focusAd.
	 */
	private transient TadItem picAd;
	private TadItem focusAd;
	private transient TadItem splashAd;
	private transient TadItem sponsoredAd;
	private transient TadItem posterAd;
	private transient TadItem bannerdAd;
	private transient TadItem standbyAd;
	private transient TadItem exitAd;
	private transient TadItem detailBannerdAd;
	
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public TadItem getStreamAd() {
		return streamAd;
	}

	public void setStreamAd(TadItem streamAd) {
		this.streamAd = streamAd;
	}

	public TadItem getFocusAd() {
		return focusAd;
	}

	public void setFocusAd(TadItem focusAd) {
		this.focusAd = focusAd;
	}

	public TadItem getPicAd() {
		return picAd;
	}

	public void setPicAd(TadItem picAd) {
		this.picAd = picAd;
	}

	public TadItem getSponsoredAd() {
		return sponsoredAd;
	}

	public void setSponsoredAd(TadItem sponsoredAd) {
		this.sponsoredAd = sponsoredAd;
	}
	
	public TadItem getPosterAd() {
		return posterAd;
	}

	public void setPosterAd(TadItem posterAd) {
		this.posterAd = posterAd;
	}

	public TadItem getBannerAd() {
		return bannerdAd;
	}

	public void setBannerAd(TadItem bannerdAd) {
		this.bannerdAd = bannerdAd;
	}

	public TadItem getStandbyAd() {
		return standbyAd;
	}

	public void setStandbyAd(TadItem standbyAd) {
		this.standbyAd = standbyAd;
	}

	public TadItem getExitAd() {
		return exitAd;
	}

	public void setExitAd(TadItem exitAd) {
		this.exitAd = exitAd;
	}

	public TadItem getDetailBannerAd() {
		return detailBannerdAd;
	}

	public void setDetailBannerAd(TadItem detailBannerdAd) {
		this.detailBannerdAd = detailBannerdAd;
	}

	public TadItem getSplashAd() {
		return splashAd;
	}

	public void setSplashAd(TadItem splashAd) {
		this.splashAd = splashAd;
	}

	/**
	 * Only the stream and focus slots are merged, and only when the other side holds a non-null
	 * value, so a partial update never blanks an existing ad. A null argument does nothing, and
	 * the channel and all transient slots stay untouched.
	 */
	public void merge(ChannelAdItem other){
		if(other!=null){
			if(other.streamAd!=null){
				this.streamAd = other.streamAd;
			}
			
			if(other.focusAd!=null){
				this.focusAd = other.focusAd;
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null channel or ad is appended as the text "null" by StringBuilder.
		sb.append(channel).append(",Focus:").append(focusAd).append(",Stream:").append(streamAd);
		return sb.toString();
	}
}
