package com.evtato.tagcp.data;

import com.evtato.tagcp.common.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/** One promotion ("P") or event item of the promotion list, read from its JSON object. */
public class CpPromotionProduct 
{
	private JSONObject mJson = new JSONObject();
	private String mType = "";
	private String mPromotionId = "";
	private String mItem = "";
	private String mTryReward = "false";
	
	public void setJson(JSONObject json) throws JSONException
	{
		mJson = json;
		mType = json.getString("type");
		mPromotionId = json.getString("promotionid");
		mItem = json.optString("item");
		mTryReward = json.optString("tryreward", "false");
	}
	
	// the object with the current tryreward, as kept in the cache
	public JSONObject getJson() throws JSONException
	{
		return mJson.put("tryreward", mTryReward);
	}
	
	public String getType()
	{
		return mType;
	}
	
	public String getPromotionId()
	{
		return mPromotionId;
	}
	
	public String getItem()
	{
		return mItem;
	}
	
	public String getTryReward()
	{
		return mTryReward;
	}
	
	public void setTryReward(String tryReward)
	{
		mTryReward = tryReward;
	}
	
	public void dumpLog()
	{
		LOG.debug("++ product : %s (tryreward %s)", mJson.toString(), mTryReward);
	}
	
	public void dumpEssentialLog()
	{
		LOG.debug("++ product type [%s] promotionid [%s] tryreward [%s]", mType, mPromotionId, mTryReward);
	}
}
