/*
 * Loads live ad data for LiveRequest objects, over HTTP or from a local cache, and delivers the
 * result to the callback given to start. start registers a Session in the concurrent sessions map,
 * keyed by the request instance, and sends the request to the HTTP service or the cache service.
 * HttpRequestCallback, CacheCallback and TimeoutHandler then look the session up and drive it
 * through the STATUS_* values until it is removed or set idle. Successful HTTP bodies are written
 * to the cache on a worker thread by SaveCacheHandler, and timeouts are checked by TimeoutHandler
 * on the main looper.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.RequestHandler;
import com.tencent.ads.common.dataservice.cache.CacheEntry;
import com.tencent.ads.common.dataservice.http.HttpRequest;
import com.tencent.ads.common.dataservice.http.HttpResponse;
import com.tencent.ads.common.dataservice.http.HttpService;
import com.tencent.ads.common.dataservice.http.impl.BasicHttpService;
import com.tencent.ads.common.dataservice.lives.LiveLoader;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.common.utils.ThreadUtils;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.network.UrlBuilder;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

public class LiveDataService implements LiveLoader {
    static final String TAG = LiveDataService.class.getSimpleName();
    private BasicHttpService httpDataService;
    private CacheService cacheService;
    /**
     * Shared with the callback and handler classes; a request is in progress while its session is
     * here, and only one session per request instance is allowed.
     */
    final ConcurrentHashMap<LiveRequest, Session> sessions =new ConcurrentHashMap<LiveRequest, Session>();
    final RequestHandler<HttpRequest, HttpResponse> httpCallback = new HttpRequestCallback(this);
    /**
     * Timeout checks are posted to the main thread.
     */
    private final Handler timeoutHandler = new TimeoutHandler(this,Looper.getMainLooper());
    final RequestHandler<DataRequest, CacheEntry> cacheCallback = new CacheCallback(this);
    /**
     * Cache writes run on the worker looper rather than on the thread that delivers HTTP results.
     */
    final Handler saveCacheHandler=new SaveCacheHandler(this,ThreadUtils.getWorkerLooper());
	private Context context;
	
	public LiveDataService(Context ctx) {
    	context=ctx;
	}

	/**
	 * Synchronized so concurrent callers create only one LiveCacheService.
	 */
	public synchronized CacheService getCacheService() {
		if (cacheService == null) {
			cacheService = new LiveCacheService(context);
		}
		return cacheService;
	}

	protected synchronized HttpService getHttpService() {
		if (httpDataService == null) {
			httpDataService = new LiveHttpService(context);
		}
		return httpDataService;
	}

	private ErrorCode preCheck(LiveRequest request) {
		ErrorCode error = null;
		return error;
	}
   
	@Override
	public void start(LiveRequest request,
			RequestHandler<LiveRequest, LiveResult> callback) {
		if (SLog.isDebug()) {
			StringBuilder buf = new StringBuilder();
			buf.append("start (").append(request.getAdTypeName()).append(") ")
					.append(request.getUrl());
			SLog.d(TAG, buf.toString());
		}
		// The caller hears of the start before the duplicate check, so a refused duplicate still
		// gets onRequestStart but no success or failure from this call.
		callback.onRequestStart(request);
		ErrorCode preCheck = preCheck(request);
		if (preCheck != null) {
			LiveResult result = new LiveResponse(-1, null, null, null, preCheck);
			callback.onRequestFailed(request, result);
			SLog.w(TAG, "pre check failed (" + preCheck + ")");
		} else if (!request.isReadFromCache()&&request.getAdType()!=10) {
			Session session = new Session(request, callback);
			// putIfAbsent keys on the request instance; a second start with the same instance
			// while the first is active is logged and dropped.
			if (sessions.putIfAbsent(request, session) != null) {
				SLog.e(TAG, "cannot exec duplicate request (same instance)");
			} else {
				session.status = Session.STATUS_HTTP;
				getHttpService().exec(request, httpCallback);
				// The total timeout is in seconds: 30 becomes a 30,000 ms delay. TimeoutHandler
				// acts on the message only if the session is still running over HTTP.
				int timeout = AdConfig.getInstance().getTotalTimeout();
				if (request.isFallbackToCache()||request.getAdType()==10||request.getAdType()==9) {
					timeout = 30;
				}
				timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(1, session), timeout * 1000);
				SLog.d(TAG, "send abort message in " + timeout + "s later");
			}
		} else {
			Session session = new Session(request, callback);
			if (sessions.putIfAbsent(request, session) != null) {
				SLog.e(TAG, "cannot exec duplicate request (same instance)");
			} else {
				session.status = Session.STATUS_CACHE;
				getCacheService().exec(request, cacheCallback);
				SLog.d(TAG, "exec (cache. " + request.getAdTypeName()
						+ ") continue play, " + request.getUrl());
			}
		}
	}

	@Override
	public void abort(LiveRequest request,
			RequestHandler<LiveRequest, LiveResult> callback, boolean interrupt) {
		Session session = sessions.get(request);
		// The callback is compared by identity, so an abort with a different callback object
		// leaves the session running.
		if (session != null && session.callback == callback) {
			// Removing first makes any later HTTP or cache event for this request find no session
			// and do nothing.
			sessions.remove(request, session);
			if (session.status == Session.STATUS_HTTP) {
				getHttpService().abort(request, httpCallback,
						true);
			} else if (session.status == Session.STATUS_CACHE) {
				if (SLog.isDebug()) {
					SLog.d(TAG, "abort (cache." + request.getAdTypeName()
							+ ") " + request.getUrl());
				}
			}
			// IDLE also makes a pending timeout message for this session pass over it.
			session.status = Session.STATUS_IDLE;
		}
	}

	class LiveCacheService extends CacheService {

		public LiveCacheService(Context context) {
			super(context);
		}

		/**
		 * Turns a raw cache entry into a LiveCacheEntry holding the parsed MediaResponse, or into
		 * an error entry with no data. The request id saved as the entry's extra is copied back
		 * onto the request and its stat monitor, so later uses of the request id refer to the one
		 * from the fetch that filled the cache.
		 */
		@Override
		protected LiveCacheEntry parseCache(DataRequest request, CacheEntry cacheEntry) {
			LiveCacheEntry cacheResponse;
			ErrorCode error = null;
			try {
				MediaResponse mediaResponse = null;
				LiveAdRequest adRequest = (LiveAdRequest) request;
				SLog.i(TAG, "cache extra:"+cacheEntry.getExtra()+" and now requestId:"+adRequest.getRequestId());
				if(!TextUtils.isEmpty(cacheEntry.getExtra())){
					adRequest.setRequestId(cacheEntry.getExtra());
					if(adRequest.getStat()!=null){
						adRequest.getStat().setRequestId(cacheEntry.getExtra());
					}
				}
				long time = System.currentTimeMillis() - cacheEntry.getTime();
				// 60*60*24*14*1000 is 14 days in ms (1,209,600,000); older entries are rejected.
				if (time > 60 * 60 * 24 * 14*1000) {
					error = new ErrorCode(202, "transform oid from adid failed.");
					SLog.w(TAG, "cache time ( " + time / 60000 + "min) is out of date. req:" + request.getUrl());
				} else {
					MediaResponseParser parser = new MediaResponseParser();
					mediaResponse = parser.parse((byte[]) cacheEntry.getData());
					// An entry counts only if it parses to at least one item; the optional
					// validator can still reject it.
					if (mediaResponse != null && mediaResponse.getItems() != null && mediaResponse.getItems().length != 0) {
						if (((LiveAdRequest) request).getResponseValidator() != null) {
							error = ((LiveAdRequest) request).getResponseValidator().validate(mediaResponse);
							if (error != null) {
								SLog.w(TAG, "cache fetch error: " + error + ". req:" + request.getUrl());
							}
						}
					} else {
						error = new ErrorCode(202, "transform oid from adid failed.");
						SLog.w(TAG, "cache parse failed. req:" + request.getUrl());
					}
				}

				if (error != null) {
					cacheResponse = new LiveCacheEntry(cacheEntry.getTime(), null, null, error, null);
				} else {
					cacheResponse = new LiveCacheEntry(cacheEntry.getTime(), (byte[]) cacheEntry.getData(), cacheEntry.getExtra(), null, mediaResponse);
				}

			} catch (Throwable e) {
				cacheResponse = new LiveCacheEntry(cacheEntry.getTime(), null, null, e, null);
			}
			return cacheResponse;
		}

	}

	/**
	 * Per-request state shared by the callbacks; status starts at CACHE or HTTP, may pass through
	 * RETHINK, and is set to IDLE on abort or timeout.
	 */
	static class Session {
		static final int STATUS_IDLE = 0;
		static final int STATUS_CACHE = 1;
		static final int STATUS_HTTP = 2;
		static final int STATUS_RETHINK = 3;
		/**
		 * When true, the session is kept after a cache hit, the HTTP start is not timed and an
		 * HTTP failure is dropped without a callback.
		 */
		public boolean doNotReturn;
		/**
		 * Minus the start time while an HTTP request runs, then the duration in ms once it
		 * succeeds.
		 */
		public long elapsed;
		public int status;
		public LiveRequest request;
		public RequestHandler<LiveRequest, LiveResult> callback;
		public HttpResponse httpResponse;
		public CacheEntry cacheEntry;
		/**
		 * Raw HTTP body kept for SaveCacheHandler to store.
		 */
		public byte[] responseBytes;

		public Session(LiveRequest request,
				RequestHandler<LiveRequest, LiveResult> callback) {
			this.request = request;
			this.callback = callback;
		}

	}

	class LiveHttpService extends BasicHttpService {

		public LiveHttpService(Context context) {
			// With an unbounded LinkedBlockingQueue the pool does not grow past its 5 core
			// threads; extra tasks wait in the queue, so the maximum of 8 is not reached.
			super(context, new ThreadPoolExecutor(
					5, 8,
					30L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>()));
		}

		@Override
		protected BasicHttpService.Task createTask(HttpRequest request,
				RequestHandler<HttpRequest, HttpResponse> callback) {
			return new HttpTask(request, callback);
		}

		private class HttpTask extends BasicHttpService.Task {
			private int retryCount;
			public HttpTask(HttpRequest request,
					RequestHandler<HttpRequest, HttpResponse> callback) {
				super(request,callback);
			}

			@Override
			protected String buildUrl() {
				LiveRequest liveRequest = (LiveRequest) request;
				// The fetch URL uses the configured oid as its base, not the request's getUrl.
				String url=UrlBuilder.build(AdConfig.getInstance().getOid(),liveRequest.getExtraParams(), true,liveRequest.getRequestId());
				// Retries are tagged: the third attempt (retryCount 2) adds "&rt=2".
				if (retryCount > 0) {
					url+="&rt="+retryCount;
				}
				return url;
			}
			
			@Override
			public HttpResponse execute(Void... params) {
				HttpResponse resp = null;
				// Up to 4 attempts; a response with a result or an ErrorCode error ends the loop,
				// so status and parse errors from parseResponse are not retried and only other
				// errors lead to another try.
				for (int i = 0; i < 4; i++) {
					retryCount=i;
					resp=super.execute(params);
					if (resp.getResult()!=null||resp.getError() instanceof ErrorCode) {
						break;
					}
				}
				return resp;
			}

			@Override
			protected HttpResponse parseResponse(int status,byte[] rawData, List<NameValuePair> headers) {
				ErrorCode error = null;
				MediaResponse mediaResponse = null;
				// Integer division keeps only the hundreds digit: 204 passes, 304 and 500 fail.
				if (status / 100 != 2) {
					SLog.w(TAG, "http error status: " + status + ". req:" + request.getUrl());
					error = new ErrorCode(201, "transform adid from video vid failed.");
				} else {
					MediaResponseParser parser = new MediaResponseParser();
					mediaResponse = parser.parse(rawData);
					if (mediaResponse == null|| mediaResponse.getItems() == null|| mediaResponse.getItems().length == 0) {
						SLog.w(TAG, "http parse failed. req:"+ request.getUrl());
						error = new ErrorCode(202, "transform oid from adid failed.");
					}
				}

				LiveAdRequest liveRequest = (LiveAdRequest) request;
				// The validator runs only on a response that parsed with at least one item.
				if (error == null&& liveRequest.getResponseValidator() != null) {
					error = liveRequest.getResponseValidator().validate(mediaResponse);
				}
				// getStat() is dereferenced here, so every request fetched over HTTP needs setStat
				// called beforehand.
				AdMonitor stat = liveRequest.getStat();
				// startTime comes from the base task; the difference is the request time in ms on
				// the elapsedRealtime clock.
				stat.setRequestDuration(SystemClock.elapsedRealtime()- startTime );

				if (mediaResponse != null) {
					stat.setReportInfo(mediaResponse.getReportInfo());
					stat.setType(mediaResponse.getType());
					if(Utils.isNumeric(mediaResponse.getMediaId())){
					  stat.setMediaId(Long.valueOf(mediaResponse.getMediaId()));
					}
					// Duration is recorded only when it is numeric and the response type is not
					// "21".
					if(!"21".equals(mediaResponse.getType())&&Utils.isNumeric(mediaResponse.getDuration())){
						stat.setDuration(Long.parseLong(mediaResponse.getDuration()));
					}
					stat.setStatus(String.valueOf(mediaResponse.getStatus()));
					if(mediaResponse.getItems().length>0&&mediaResponse.getItems()[0].getLink()!=null){
						String soid=Utils.getValueFromLink(mediaResponse.getItems()[0].getLink().getUrl(), "soid");
						stat.setSoid(soid);
					}
					// A non-numeric lview is recorded as 0 when the lview adaptor setting is 3,
					// otherwise as -1.
					if(Utils.isNumeric(mediaResponse.getLview())){
						stat.setLview(Long.parseLong(mediaResponse.getLview()));
					}else{
						int adaptor = AdConfig.getInstance().getLviewAdaptor();
						if(adaptor==3){
							stat.setLview(0L);
						}else{
							stat.setLview(-1L);
						}
					}
				}

				return new LiveResponse(status, rawData,
						mediaResponse, headers, error);
			}

		}
	}
}
