/*
 * Collects one channel's ad orders and empty placeholders, routing each into a focus list or a
 * stream list by its loid. clear empties all four lists between loads and gives every load after
 * the first a fresh loadId; the channel and loadId fields are inherited. Lookups by seq return a
 * real order stamped with the caller's box type, or fall back to an empty placeholder, and focus
 * lookups can also fall back to the first focus order. The pv methods report every entry whose
 * isPv flag is not yet set, then call reportDp3.
 */
package com.tencent.tads.data;

import android.text.TextUtils;
import android.view.View;

import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.tads.main.IChannelAdLoader;
import com.tencent.tads.main.ITadEmptyItem;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

public class ChannelAdLoader extends TadLoader implements IChannelAdLoader {

	/**
	 * addOrder only ever adds TadOrder instances to streamAds. doStreamPv relies on this, because
	 * it casts every stream entry back to TadOrder.
	 */
	private ArrayList<TadOrder> focusAds = new ArrayList<TadOrder>();
	private ArrayList<ITadOrder> streamAds = new ArrayList<ITadOrder>();
	
	private ArrayList<TadEmptyItem> focusEmptyAds = new ArrayList<TadEmptyItem>();
	private ArrayList<TadEmptyItem> streamEmptyAds = new ArrayList<TadEmptyItem>();
	
	/**
	 * Public and set from outside this class. checkEmpty may drop it, and clear always resets it
	 * to null.
	 */
	public TadEmptyItem vacantEmpty;
	
	
	/**
	 * Lets the first clear keep the loadId already in place. Only the reloads after it replace
	 * loadId.
	 */
	private boolean isFirstLoad = true;

	
	public ChannelAdLoader(String channel){
		
		this.channel = channel;
	}
	
	/**
	 * The loader keeps the caller's lists themselves rather than copies, so later addOrder and
	 * clear calls modify those same lists.
	 */
	public void resetFocusAds(ArrayList<TadOrder> focusAds, ArrayList<TadEmptyItem> focusEmptyAds){
		this.focusAds = focusAds;
		this.focusEmptyAds = focusEmptyAds;
	}
	
	public void clear(){
		focusAds.clear();
		focusEmptyAds.clear();
		
		streamAds.clear();
		streamEmptyAds.clear();
		vacantEmpty = null;
		
		// Each reload after the first gets a new UUID, so orders from different loads carry
		// different load ids.
		if(!isFirstLoad)
			loadId = TadUtil.getUUID();
			
		isFirstLoad = false;
	}
	
	public void addOrder(TadOrder order){
		
		// Null orders are ignored. So are orders whose loid is neither 4 nor 1: they are dropped
		// without any log.
		if(order==null) return;
		
		// loid 4: focus ad, loid 1: stream ad
		if(order.loid == 4){
			
			focusAds.add(order);
			
		}else if(order.loid == 1){
			
			streamAds.add(order);
		}
	}
	
	public void addEmpty(TadEmptyItem empty){
		
		if(empty == null) return;
		
		if(empty.loid == 4){
			
			focusEmptyAds.add(empty);
		}else if(empty.loid == 1){
			
			streamEmptyAds.add(empty);
		}
	}
	
	public ArrayList<TadEmptyItem> getFocusEmptyAds(){
		
		return focusEmptyAds;
	}
	
	public ArrayList<TadEmptyItem> getStreamEmptyAds(){
		
		return streamEmptyAds;
	}
	
	public ArrayList<ITadOrder> getStreamAds(){ 
		return streamAds;
	}

	public ArrayList<TadOrder> getFocusAds(){
		return focusAds;
	}
	
	/**
	 * Searches in a fixed order: stream orders, then stream empties, then focus orders, then focus
	 * empties. The first id match wins. The id must be non-null whenever any list is non-empty,
	 * because id.equals is called on it. Returns null when nothing matches.
	 */
	public ITadOrder getChannelAdById(String id){
		ITadOrder order = null;
		if(streamAds!=null && streamAds.size() > 0)
			for (int i = 0; i < streamAds.size(); i++) {
				ITadOrder o = streamAds.get(i);
				if(id.equals(o.getId())){
					order = o;
					break;
				}
			}
		if(order == null && streamEmptyAds!=null && streamEmptyAds.size() > 0)
			for (int i = 0; i < streamEmptyAds.size(); i++) {
				TadEmptyItem e = streamEmptyAds.get(i);
				if(id.equals(e.getId())){
					order = e;
					break;
				}
			}
		if(order == null && focusAds!=null && focusAds.size() > 0)
			for (int i = 0; i < focusAds.size(); i++) {
				ITadOrder o = focusAds.get(i);
				if(id.equals(o.getId())){
					order = o;
					break;
				}
			}
		if(order == null && focusEmptyAds!=null && focusEmptyAds.size() > 0)
			for (int i = 0; i < focusEmptyAds.size(); i++) {
				TadEmptyItem e = focusEmptyAds.get(i);
				if(id.equals(e.getId())){
					order = e;
					break;
				}
			}	
		return order;
	}
	
	
	/**
	 * Returns the first stream order whose seq equals the argument, after setting the caller's box
	 * type on it. Otherwise it returns the stream empty item with that seq. For example, with
	 * orders at seq 2 and 5, seq 5 yields the second order, while seq 3 looks in the empty list.
	 */
	public ITadOrder getStreamAd(int seq, String boxType){
		// strategy switch 101: stream ads
		if(!AdStrategyManager.getInstance().evaluateSwitch(101,true))
			return null;
		
		ITadOrder order = null;
		if(streamAds!=null && streamAds.size() > 0)
			for (int i = 0; i < streamAds.size(); i++) {
				ITadOrder o = streamAds.get(i);
				if(o.getSeq()==seq){
					order = o;
					order.setBoxType(boxType);
					break;
				}
			}
		if(order==null){
			order = getStreamEmptyAds(seq);
			if(order!=null && order instanceof TadEmptyItem){
				// Only the empty fallback is reported at lookup time. A matched real order is
				// returned without a report here.
				ReportSender.reportEmpty((TadEmptyItem)order, true);
			}
		}
		
		// The string "null" keeps the log line readable when nothing was found.
		String id = order != null ? order.getId()+"" :"null";
		SLog.i(getClass().getName(), "stream ad:get stream ad with channel["+channel+"]seq["+seq+"]type["+boxType+"]oid["+id+"]");
		return order;
	}
	
	public TadEmptyItem getStreamEmptyAds(int seq){
		SLog.i(getClass().getName(), "stream ad:get stream empty ad with seq - "+seq );
		if(streamEmptyAds == null || streamEmptyAds.size() == 0)
			return null;
		for (int i = 0; i < streamEmptyAds.size(); i++) {
			TadEmptyItem e = streamEmptyAds.get(i);
			if(e != null && e.getSeq() == seq)
				return e;
		}
		return null;
	}
	
	/**
	 * Tries three steps in order: a focus order with the same seq, then a focus empty with that
	 * seq, then the first focus order. For example, seq 3 with focus orders at seq 1 and 2 and no
	 * empty at 3 returns the seq 1 order, stamped with boxType. Unlike getStreamAd, this method
	 * sends no report for an empty fallback. The pos argument is used only in the log line.
	 */
	public ITadOrder getFocusAd(int seq, int pos, String boxType){
		// strategy switch 104: focus ads
		if(!AdStrategyManager.getInstance().evaluateSwitch(104,true))
			return null;
		
		ITadOrder order = null;
		if(focusAds!=null && focusAds.size() > 0)
			for (int i = 0; i < focusAds.size(); i++) {
				ITadOrder o = focusAds.get(i);
				if(o.getSeq()==seq){
					order = o;
					order.setBoxType(boxType);
					break;
				}
			}
		
		if(order==null){
			order = getFocusEmptyAds(seq);
		}
		
		
		// The last-resort fallback means a non-empty focus list always yields some order, even
		// when no seq matches and no empty item exists.
		if(order==null && focusAds!=null && focusAds.size() > 0){
			order = focusAds.get(0);
			order.setBoxType(boxType);
		}
		
		
		String id = order != null ? order.getId()+"" : "null";
		SLog.i(getClass().getName(), "stream ad:get focus ad with channel["+channel+"]seq["+seq+"]type["+boxType+"]index["+pos+"]oid["+id+"]");
		return order;
	}
	public TadEmptyItem getFocusEmptyAds(int seq){
		SLog.i(getClass().getName(), "stream ad:get empty focus ad with seq - "+seq );
		if(focusEmptyAds == null || focusEmptyAds.size() == 0)
			return null;
		for (int i = 0; i < focusEmptyAds.size(); i++) {
			TadEmptyItem e = focusEmptyAds.get(i);
			if(e != null && e.getSeq() == seq)
				return e;
		}
		return null;
	}
		
	/**
	 * Only an unexposed vacantEmpty can be dropped. It is dropped once the index moves more than
	 * two past its position: with position 5, index 6 or 7 keeps it and index 8 clears it. The
	 * view argument is only checked for null.
	 */
	public void checkEmpty(View v, int index){
		if(v!=null){
			if(vacantEmpty != null && !vacantEmpty.isExposured){
				if(index > vacantEmpty.position){
					if(index > (vacantEmpty.position + 2))
						vacantEmpty = null;
				}
			}
		}
	}
	
	@Override
	public void doChannelPv(){
		doFocusPv();
		doStreamPv();
		
	}
	
	public void doFocusPv(){
		
		if(!TadUtil.isEmpty(focusAds)){
			for(TadOrder o : focusAds){
				// Entries that already have isPv set are skipped. This method never sets the flag
				// itself.
				if(o!=null && !o.isPv){
					ReportSender.reportOrder(o, false);
					SLog.v("pvPingFodderAd: "+o);
				}	
			}
		}
		
		if(!TadUtil.isEmpty(focusEmptyAds)){
			for(TadEmptyItem e : focusEmptyAds){
				if(e!=null && !e.isPv){
					ReportSender.reportEmpty(e, false);
					SLog.v("pvPingFodderEmpty: "+e);
				}	
			}
		}
		
		reportDp3();
	}	
	
	public void doStreamPv(){
		SLog.i(getClass().getName(), "stream ad with:request pv:-"+getChannel());
		if(!TadUtil.isEmpty(streamAds))
			for(ITadOrder i : streamAds){
				
				// This cast depends on addOrder only ever putting TadOrder instances into
				// streamAds.
				TadOrder o = (TadOrder)i;
				if(o!=null && !o.isPv){
					ReportSender.reportOrder(o, false);
					SLog.v("pvPingStreamAd: "+o);
				}	
			}
		
		
		if(!TadUtil.isEmpty(streamEmptyAds))
			for(ITadEmptyItem i : streamEmptyAds){
				TadEmptyItem e = (TadEmptyItem)i;
				if(e!=null && !e.isPv){
					ReportSender.reportEmpty(e, false);
					SLog.v("pvPingStreamEmpty: "+e);
				}	
			}
		
		reportDp3();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The name follows the literal "channel" with no separator, giving for example
		// "channelnews{...}". Only non-empty lists are appended, each followed by a newline.
		sb.append("channel");
		if(!TextUtils.isEmpty(channel))
			sb.append(channel);
		
		sb.append("{");
		
		if(!TadUtil.isEmpty(focusAds)){
			sb.append(focusAds).append("\n");
		}
			
		if(!TadUtil.isEmpty(streamAds)){
			sb.append(streamAds).append("\n");
		}
			
		if(!TadUtil.isEmpty(focusEmptyAds)){
			sb.append(focusEmptyAds).append("\n");
		}
		
		if(!TadUtil.isEmpty(streamEmptyAds)){
			sb.append(streamEmptyAds).append("\n");
		}
			
		
		sb.append("}");
		return sb.toString(); 
	}

	@Override
	public String getChannel() {
		return channel;
	}
	
}
