package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.RequestHandler;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.view.ErrorCode;

/** Hears a live request, and checks its answer first (off the main thread): an error refuses it. */
public interface LiveRequestListener extends RequestHandler<LiveRequest, LiveResult> {
	/**
	 * Off the main thread; null accepts the answer, an ErrorCode refuses it.
	 */
	ErrorCode validate(MediaResponse response);
}
