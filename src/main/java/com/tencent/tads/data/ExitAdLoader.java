/*
 * Presents an order from an ExternalAdLoader through the ITadWrapper interface for an exit ad. The
 * order is captured once, at construction. The accessors return neutral defaults when the order is
 * missing or is not a TadOrder, both time lives are fixed at 0, and page-shown events are
 * forwarded to the wrapped loader.
 */
package com.tencent.tads.data;

import android.text.TextUtils;

import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.ITadWrapper;

public class ExitAdLoader extends TadLoader implements ITadWrapper {

	private ExternalAdLoader adLoader = null;
	private ITadOrder tadOrder = null;
	
	public ExitAdLoader(ExternalAdLoader adLoader) {
		this.adLoader = adLoader;
		// The order is read once here, so later changes inside adLoader are not seen. The
		// constructor requires a non-null adLoader.
		tadOrder = adLoader.getAdOrder();
	}
	
	public boolean isEmpty() {
		return getTadOrder() == null;
	}
	
	@Override
	public String getId() {
		return tadOrder == null ? "" : tadOrder.getId();
	}

	@Override
	public int getTimelife() {
		return 0;
	}

	@Override
	public String getBannerPath() {
		String path = "";
		// Prefers the locally cached image for resourceUrl0, but only if it exists and passes
		// validation. Otherwise it returns the remote URL itself. Returns an empty string when
		// there is no TadOrder.
		if(tadOrder != null && tadOrder instanceof TadOrder) {
			TadOrder order = (TadOrder) tadOrder;
			
			String imagePath = ImageResourceCache.getInstance().getImagePath(order.resourceUrl0);
			if(!TextUtils.isEmpty(imagePath) && ImageResourceCache.getInstance().validateFile(order.resourceUrl0, imagePath))
				path = imagePath;
			else
				path = order.resourceUrl0;
		}
		return path;
	}

	@Override
	public int getBannerTimelife() {
		return 0;
	}

	@Override
	public int getOpenSchemeType() {
		return tadOrder == null ? -1 : tadOrder.getSchemeType();
	}

	@Override
	public String getOpenSchemeData() {
		return tadOrder == null ? "" : tadOrder.getSchemeData();
	}

	public int getType() {
		return 0;
	}
	
	public TadOrder getTadOrder() {
		// An ITadOrder that is not a TadOrder gives null here, so isEmpty reports true even though
		// getId may still return that order's id.
		return tadOrder != null && tadOrder instanceof TadOrder ? (TadOrder)tadOrder : null;
	}

	public void onPageShown() {
		adLoader.onPageShown();
	}
}
