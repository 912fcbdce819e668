/*
 * Reads app settings from a JSON object split first by OS section and then by group. fromJSON
 * fixes the OS section from the device type and parses the string once. Lookups try that section,
 * then fall back to the "forAll" section and the "default" group, and finally return the caller's
 * default.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class P4PAppSettings {	
	public static final String GROUP_DEFAULT = "default";
	public static final String OS_iOS = "iOS";
	public static final String OS_ANDROID = "Android";
	public static final String OS_KINDLE = "Kindle";
	public static final String OS_BLACKBERRY = "BB";
	public static final String OS_ALL = "forAll";
	
	private JSONObject mObj;
	private String mOS;

	/**
	 * Returns null for a missing or empty value so callers can fall through to the next section.
	 */
	private String findSettingInGroup(JSONObject ob, String key){
		if(ob == null){
			return null;
		}
		String out = (ob != null)?ob.optString(key):"";
		return (out.isEmpty())?null:out;
	}
	
	/**
	 * Tries the named group first, then "default".
	 */
	private String findSettingInValues(JSONObject ob, String group, String name){
		if(ob == null){
			return null;
		}
		
		JSONObject part = ob.optJSONObject(group);
		
		if(part == null){
			part = ob.optJSONObject(GROUP_DEFAULT);
		}		
		
		if(part == null){
			return null;
		}else{
			return findSettingInGroup(part, name); 
		}
	}
	

	/**
	 * Returns null when the string is not valid JSON, so callers must check before any lookup.
	 */
	public  static P4PAppSettings fromJSON(String json){
		try{
			P4PAppSettings o = new P4PAppSettings();
	    
			if( App.get().AMAZON_KINDLE() ){
				o.mOS = OS_KINDLE;
			}else if(App.get().BLACKBERRY()){
				o.mOS = OS_BLACKBERRY;
			}else{
				o.mOS = OS_ANDROID;
			}
			
			o.mObj = new JSONObject(json);
			
			return o;
		}catch(Throwable t){
			t.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Falls back section by section: a name absent from both the group and "default" of the OS
	 * section is looked up again under "forAll" before def is returned.
	 */
	public String findSetting(String groupName, String name, String def){
		String out = findSettingInValues(mObj.optJSONObject(mOS), groupName, name);
		
		if(out != null){
			return out;
		}
		
		out = findSettingInValues(mObj.optJSONObject(OS_ALL), groupName, name);		
		
		if(out != null){
			return out;
		}else{
			return def;
		}
	}
	
	/**
	 * Unlike findSetting, "forAll" is used only when the OS section is missing entirely, and an
	 * empty string stored under key is returned as it is.
	 */
	public String getSetting(String key, String def){			
		JSONObject ob = mObj.optJSONObject(mOS);
		if(ob == null){
			ob = mObj.optJSONObject(OS_ALL);
		}
		
		String out = null;
		if(ob != null){
			ob = ob.optJSONObject(P4PAppSettings.GROUP_DEFAULT);
			if(ob != null){
				out = ob.optString(key, def);
			}else{
				out = def;
			}
		}else{
			out = def;
		}
		
		return out;
	}
	
	public String getSetting(String group, String key, String def){			
		JSONObject ob = mObj.optJSONObject(mOS);
		if(ob == null){
			ob = mObj.optJSONObject(OS_ALL);
		}
		
		String out = null;
		if(ob != null){
			JSONObject part = ob.optJSONObject(group);
			if(part == null){
				part = ob.optJSONObject(P4PAppSettings.GROUP_DEFAULT);			
			}
			
			if(part != null){
				out = part.optString(key, def);
			}else{
				out = def;
			}
		}else{
			out = def;
		}
		
		return out;
	}
	/**
	 * Reads from top-level group and name objects, ignoring the OS sections.
	 */
	public String getSetting(String group, String name, String key, String def){			
		JSONObject ob = mObj.optJSONObject(group);
		final JSONObject sub = (ob != null)?ob.optJSONObject(name):null;
		final String val = (sub != null)?sub.optString(key, def):def;
		return val;
	}
	
}
