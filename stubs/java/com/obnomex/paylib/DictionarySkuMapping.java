// Stand-in for paylib's DictionarySkuMapping (store adapter library, served by no registry): the mapping from a JSON object {"p4pProductId":"storeSku"} (MainJSON parameter gpProductMapping).
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionarySkuMapping implements SkuMapping {

	private final HashMap<String, String> mToStore = new HashMap<String, String>();
	private final HashMap<String, String> mToPlatform = new HashMap<String, String>();

	public DictionarySkuMapping(String skuMappingJsonStr) throws JSONException {
		JSONObject json = new JSONObject(skuMappingJsonStr);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String platformSku = keys.next();
			String storeSku = json.getString(platformSku);
			mToStore.put(platformSku, storeSku);
			mToPlatform.put(storeSku, platformSku);
		}
	}

	@Override
	public String mapToPlatformSku(String storeSku) {
		String sku = mToPlatform.get(storeSku);
		return sku != null ? sku : storeSku;
	}

	@Override
	public String mapToStoreSku(String platformSku) {
		String sku = mToStore.get(platformSku);
		return sku != null ? sku : platformSku;
	}

}
