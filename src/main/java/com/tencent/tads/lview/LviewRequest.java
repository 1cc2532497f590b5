/*
 * Base for the lview ad requests. sendRequest builds a JSON body from buildRequest, which wraps
 * the subclass's buildSlots array, and posts it asynchronously with this object as the listener.
 * On a response, dispatchResponse runs findAd, then applyItem, which fills result with an order or
 * an empty item, then postResponse, which posts a CallbackRunnable to the listener. onError and
 * onFailure add an error code to result and also end in postResponse. Subclasses pick their slot
 * id, their ad item and, optionally, their delivery.
 */
package com.tencent.tads.lview;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.http.ChannelAdResult;
import com.tencent.tads.http.TadRequest;
import com.tencent.tads.http.TadRequestTask;
import com.tencent.tads.manager.AdLoadManager;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.utility.AppVersionInfo;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LviewRequest extends ChannelAdResult {
    /**
     * Slot id set by each subclass. It is written into the slot JSON, into error codes and onto
     * each order.
     */
    protected int loid;
    /**
     * Stays 0 unless a subclass changes it; SplashLview sets 2 or 3.
     */
    protected int adType = 0;
    protected String channel;

    protected AdLoadManager.LoadListener listener;

    /**
     * Shared result object that applyItem fills, error codes accumulate in, and the listener or
     * event manager finally receives.
     */
    protected ExternalAdLoader result;

    public LviewRequest(String loadId, String channel, int loid) {
        super(loadId, 4);
        this.channel = channel;
        this.loid = loid;
        this.result = new ExternalAdLoader(channel);
        // result carries the same load id as the request, so callbacks can be matched to it.
        this.result.loadId = loadId;
    }

    public void setListener(AdLoadManager.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void dispatchResponse() {
        // Order matters: the item must be applied to result before postResponse delivers it.
        applyItem(findAd());
        postResponse();
    }

    protected void applyItem(TadItem mItem) {
        if (mItem == null) {
            result.addErrorCode(loid, 900);
        } else {
            if (TadUtil.isEmpty(mItem.getOrderArray())) {
                result.addErrorCode(loid, 901);
            } else {
                // Only the first order id is used; any further ids in the item are ignored here.
                String oid = mItem.getOrderArray()[0];
                TadOrder order = orderMap.get(oid);
                if (order != null) {
                    // Fields are copied only for the listed slot ids. For any other loid, such as
                    // 0, a found order is not attached, so result.order stays null.
                    switch (loid) {
                        case 2:
                        case 13:
                        case 17:
                        case 16:
                        case 18:
                        case 23:
                            order.loid = loid;
                            order.channel = channel;
                            order.loadId = loadId;
                            order.reqId = loadId; // 让load和req一致
                            order.loc = mItem.getLoc();
                            order.serverData = mItem.getServerData(0);
                            result.order = order;
                            break;
                    }
                } else {
                    // The order id was named but is not in orderMap, so an empty item records the
                    // placement with its location and server data.
                    TadEmptyItem empty = new TadEmptyItem();
                    empty.serverData = mItem.getServerData(0);

                    empty.loc = mItem.getLoc();
                    empty.oid = oid;
                    empty.loid = loid;
                    empty.channel = channel;
                    empty.loadId = loadId;
                    empty.requestId = loadId; // 让load和req一致
                    result.emptyItem = empty;
                }
            }
        }
    }

    protected abstract TadItem findAd();

    public abstract JSONArray buildSlots();

    @Override
    public void onError() {
        super.onError();
        // Error code 909 marks an error callback and 910 below marks a failure; both still deliver
        // the result.
        result.addErrorCode(loid, 909);
        postResponse();
    }

    public void sendRequest() {
        JSONObject body = buildRequest();
        if (body != null) {
            String url = TadManager.getInstance().getLviewUrl();
            // A missing or non-HTTP lview URL sends nothing and triggers no callback at all, so
            // the listener is never called.
            if (TadUtil.isHttpUrl(url)) {
                TadRequest request = new TadRequest();
                request.setUrl(url);
                request.setPostData(body.toString());
                request.setListener(this);
                TadRequestTask task = new TadRequestTask(request);

                TaskExecutor.getInstance().execute(task);
                // Code 997 is added once the task has been handed to the executor, alongside any
                // later response codes.
                result.addErrorCode(loid, 997);
            }
        }
    }

    @Override
    public void onFailure() {
        result.addErrorCode(loid, 910);
        postResponse();
    }

    protected void postResponse() {
        // The callback runs through TaskExecutor rather than on the calling thread.
        TaskExecutor.post(new CallbackRunnable(this));
    }

    /**
     * 数据请求的构造
     */
    public JSONObject buildRequest() {
        JSONObject ret = null;
        JSONObject slot = null;

        // If the subclass could not build slots, null is returned and sendRequest sends nothing.
        JSONArray slots = buildSlots();
        if (slots != null) {

            JSONObject adtype = new JSONObject();

            try {
                adtype.put("adtype", adType);
                adtype.put("pf", NetworkUtil.getPlatform());
                JSONObject mobObj = new JSONObject();
                mobObj.put("mobstr", TadUtil.buildEncryptedQuery(loadId));
                slot = new JSONObject();
                slot.put("mob", mobObj);

                // ext
                adtype.put("ext", slot);
                // appversion
                adtype.put("appversion", AppVersionInfo.APP_VERSION);

                // chid
                adtype.put("chid", AdSetting.getChidValue());
                // 由子类生成的slot
                adtype.put("slot", slots);

                String uin = TadUtil.getQq();
                // The uin key is added only for a non-null, non-empty value.
                if (uin != null && !"".equals(uin)) {
                    adtype.put("uin", uin);
                }

                ret = adtype;
            } catch (JSONException e) {
                // Any JSON failure discards the whole body rather than sending a partial one.
                return null;
            }
        }

        return ret;
    }
}
