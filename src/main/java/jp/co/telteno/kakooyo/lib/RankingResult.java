/*
 * Parses a ranking API response and holds its paging fields, aggregate date range and list of
 * CanvasInfo items. parseResponse maps the outcome to a ResultCode: null data gives Disconnect,
 * and a Success status with result_data fills the fields and replaces the items.
 * InvalidClientVersion gives AppVersion and anything else gives Response. The item list is created
 * lazily, and clear resets it along with every field. Items are matched by their id in
 * getItemByName, indexOfName and removeByName.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.JsonStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankingResult {
	public int pageIndex;
	public int total;
	public String nextRankingDate;
	public String prevRankingDate;
	public Date aggregateStartDate;
	public Date aggregateEndDate;
	private List<CanvasInfo> items = null;
	
	public ApiResult.ResultCode parseResponse(byte [] data) {
		if (data != null) {
			// Decoded with the platform default charset.
			String responseBody = new String(data);
			
			JsonStore rootNode = new JsonStore(responseBody);
			String status = rootNode.getString("response_status");
			
			if (status != null) {
				if (status.equals("Success")) {
					JsonStore item = rootNode.getObject("result_data");
					if (item != null) {
						ApiResult.ResultCode result = ApiResult.ResultCode.Success;
						
						// Fields are overwritten only on this Success path; every other result
						// leaves earlier values in place.
						total = item.getInt("total");
						String dateStr = item.getString("next_ranking_date");
						nextRankingDate = Utils.normalizeString(dateStr, 1);
						dateStr = item.getString("prev_ranking_date");
						prevRankingDate = Utils.normalizeString(dateStr, 1);
						
						dateStr = Utils.normalizeString(item.getString("aggregate_start_date"), 1);
						// The pattern expects a weekday name, day, month name, year, time and
						// numeric zone offset.
						aggregateStartDate = Utils.parseDate(dateStr, "EEE, dd MMM yyyy HH:mm:ss Z");
						dateStr = Utils.normalizeString(item.getString("aggregate_end_date"), 1);
						aggregateEndDate = Utils.parseDate(dateStr, "EEE, dd MMM yyyy HH:mm:ss Z");
	
						List<CanvasInfo> itemList = new ArrayList<CanvasInfo>();
						JSONArray nodes = item.getArray("canvases");
						if (nodes != null) {
							for (int i = 0; i < nodes.length(); i++) {
								// A node that is not a JSONObject, or that fromJson rejects with
								// an exception, is skipped so one bad entry does not lose the
								// page.
								try {
									JsonStore js = new JsonStore((JSONObject) nodes.get(i));
									CanvasInfo ci = new CanvasInfo();
									ci.fromJson(js);
									itemList.add(ci);
								}catch (Exception e) {
								}
							}								
						}
						// Replaces, rather than extends, the held items with this page.
						setItems(itemList, false);
						return result;
					}
				}
				else if (status.equals("InvalidClientVersion")) {
					return ApiResult.ResultCode.AppVersion;
				}
			}
			// Reached for a missing or unknown status, or for Success without result_data.
			return ApiResult.ResultCode.Response;
		}
		return ApiResult.ResultCode.Disconnect;
	}
	
	public CanvasInfo getItem(int idx) {
		if (items != null && idx >= 0 && idx < items.size()) {
			return items.get(idx);
		}
		return null;
	}
	
	public CanvasInfo getItemByName(String name) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CanvasInfo ci = items.get(i);
				if (ci.id.equals(name)) {
					return ci;
				}
			}
		}
		return null;
	}
	
	/**
	 * Items are appended in the given order with no de-duplication or sorting; with additive false
	 * a new list is made even when list is null.
	 */
	public void setItems(List<CanvasInfo> list, boolean additive) {
		if (additive == false) {
			if (items != null) {
				items.clear();
				items = null;				
			}
			items = new ArrayList<CanvasInfo>();
		}else{
			if (items == null) {
				items = new ArrayList<CanvasInfo>();
			}
		}
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			CanvasInfo info = list.get(i);
			items.add(info);
		}
	}
	
	public boolean isEmpty() {
		return items == null;
	}
	
	public int size() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}
	
	public int indexOfName(String id) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CanvasInfo root = items.get(i);
				if (root.id.equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * items must already exist, because the bounds check reads its size directly.
	 */
	public void removeItem(int idx) {
		if (idx >= 0 && idx < items.size()) {
			items.remove(idx);
		}
	}
	
	public void clear() {
		if (items != null) {
			items.clear();
			items = null;
		}
		this.pageIndex = 0;
		this.total = 0;
		
		this.nextRankingDate = null;
		this.prevRankingDate = null;
		this.aggregateStartDate = null;
		this.aggregateEndDate = null;
	}

	
	public void removeByName(String name) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CanvasInfo root = items.get(i);
				if (root.id.equals(name)) {
					items.remove(i);
					break;
				}
			}
		}
	}

   
}
