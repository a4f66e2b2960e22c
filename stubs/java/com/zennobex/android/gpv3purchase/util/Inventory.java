package com.zennobex.android.gpv3purchase.util;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the in-app billing helper's Inventory: the purchases the user owns.
public class Inventory {
	final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
