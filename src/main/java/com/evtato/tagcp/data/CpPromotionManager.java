/*
 * A process-wide singleton holds the last promotion answer, split into promotion and event lists,
 * and the notice id. CpActivity clears the lists, refills them, then calls savePromotionInfo,
 * which writes both lists back through InternalStorage as one JSON array cache. The notice id is
 * kept in memory, mirrored to its own file, and read back when memory is empty.
 */
package com.evtato.tagcp.data;

import android.content.Context;

import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The promotion and event lists of the last promotion answer, and its notice id. */
public class CpPromotionManager 
{
	private static CpPromotionManager m_instance = null;
	
	public static CpPromotionManager getInstance()
	{
		if(null == m_instance)
		{
			m_instance = new CpPromotionManager();
		}
		return m_instance;
	}
	
	private List<CpPromotionProduct> mPromotionList = new ArrayList<CpPromotionProduct>();
	private List<CpPromotionProduct> mEventList = new ArrayList<CpPromotionProduct>();
	private String mNoticeID = null;
	
	private CpPromotionManager()
	{
		
	}
	
	/**
	 * This returns the live list, so callers that change it change the manager.
	 */
	public List<CpPromotionProduct> getEventList()
	{
		return mEventList;
	}
	
	public void addPromotionProduct(CpPromotionProduct product)
	{
		mPromotionList.add(product);
	}
	
	public void addEventProduct(CpPromotionProduct product)
	{
		mEventList.add(product);
	}
	
	public void removePromotionList()
	{
		mPromotionList.clear();
	}
	
	public void removeEventList()
	{
		mEventList.clear();
	}
	
	public int promotionListSize()
	{
		return mPromotionList.size();
	}
	
	public CpPromotionProduct objectAtPromotionIndex(int index)
	{
		// Indexes run from 0 to promotionListSize() - 1; any other index makes the list throw.
		return mPromotionList.get(index);
	}
	
	// after a restart the id is read back from InternalStorage
	public String getNoticeID()
	{
		// The file is read only while no id is in memory and Util has a context; once set, even
		// the empty value, the id is not reread.
		if(null == mNoticeID && null != Util.getContext())
		{
			mNoticeID = InternalStorage.getNoticeID(Util.getContext());
		}
		return mNoticeID;
	}
	
	public void setNoticeID(Context context, String noticeID) throws IOException
	{
		// Memory is updated before the write, so a failed write still leaves the new id in memory.
		mNoticeID = noticeID;
		InternalStorage.setNoticeID(context, noticeID);
	}
	
	// writes both lists (with tryreward) back as the cached promotion list
	public void savePromotionInfo(Context context)
	{
		try 
		{
			// Promotions come first, then events; getJson also writes tryreward into each
			// product's own JSON object.
			JSONArray jarr = new JSONArray();
			for(CpPromotionProduct pd : mPromotionList)
			{
				jarr.put(pd.getJson());
			}
			for(CpPromotionProduct pd : mEventList)
			{
				jarr.put(pd.getJson());
			}
			InternalStorage.setCacheFile(context, jarr.toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
