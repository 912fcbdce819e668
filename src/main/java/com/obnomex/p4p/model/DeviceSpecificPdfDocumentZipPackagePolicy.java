/*
 * Chooses a document's zip URL and PDF size from the device form factor and a package type the
 * user saved in preferences. It looks first in the document's issue-zips JSON. Smartphones use the
 * "phone" section when one exists; otherwise the "default" section is used. In that section it
 * takes the entry named by the package type, or else the entry named "default". When that yields
 * nothing, it falls back to the phone or tablet fields, then to the document's default.
 */
package com.obnomex.p4p.model;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class DeviceSpecificPdfDocumentZipPackagePolicy implements PdfDocument.PdfDocumentZipPackagePolicy
{
	
	public static final String CUSTOM_PACKAGE_TYPE_PREF_KEY = "custom_package_type_key";
	
		
	/**
	 * Any JSON lookup failure, such as a missing "default" key, returns null so callers fall back
	 * to the per-device fields.
	 */
	@Nullable private JSONObject getCustomPackageTypeJSONObject(JSONObject issueZips, String customPackageType)
	{
		if (issueZips==null) return null;
		
		try
		{
			JSONObject typesObject = null;
			
			if (isSmartphone() && issueZips.has("phone"))
			{
				typesObject = issueZips.getJSONObject("phone");
			}
			else
			{
				typesObject = issueZips.getJSONObject("default");
			}
			
			if (typesObject ==null) return null;
			
			if (typesObject.has(customPackageType))
			{
				return typesObject.getJSONObject(customPackageType);
			}
			
			return typesObject.getJSONObject("default");
			
		}
		catch (Exception e)
		{
			
		}
		
		return null;
	}
	
	public static void setCustomPackageType(String type)
	{
		App.editPreferences().putString(CUSTOM_PACKAGE_TYPE_PREF_KEY, type).apply();
	}
	
	@Nullable public String getCustomPackageType(PdfDocument doc)
	{
		// Reads the same preference for every document; doc is not consulted.
		return App.getPreferences().getString(CUSTOM_PACKAGE_TYPE_PREF_KEY, null);
	}
	
	@Override public String getIssueZip(PdfDocument doc)
	{
		String url = null;
		
		JSONObject zips = doc.getIssueZips();
		if (zips != null)
		{
			JSONObject cType = getCustomPackageTypeJSONObject(zips, getCustomPackageType(doc));
			// A missing "file" key leaves url null, so the per-device fields are tried next.
			if (cType!=null) url = cType.optString("file", null);
		}
		
		if (url==null)
		{
			if (isSmartphone() && doc.getIssueZipPhone() !=null)
			{
				url = doc.getIssueZipPhone();
			}
			else if (!isSmartphone() && doc.getIssueZipTablet()!=null)
			{
				url = doc.getIssueZipTablet();
			}
		}
		
		
		
		if (url == null) return doc.getIssueZipDefault();
		
		return url;
	}

	
	@Override public int getPdfSize(PdfDocument doc)
	{
		// -1 means the size is still unknown. A JSON "size" of -1 is treated like a missing entry,
		// and device sizes count only when positive.
		int size = -1;
		
		JSONObject zips = doc.getIssueZips();
		if (zips != null)
		{
			JSONObject cType = getCustomPackageTypeJSONObject(zips, getCustomPackageType(doc));
			if (cType != null) size = cType.optInt("size", -1);
		}
		
		if (size == -1)
		{
			if (isSmartphone() && doc.getPdfSizePhone() > 0)
			{
				size = doc.getPdfSizePhone();
			}
			else if (!isSmartphone() && doc.getPdfSizeTablet()>0)
			{
				size = doc.getPdfSizeTablet();
			}
		}
		
		
		// For example, a tablet with no JSON size and a tablet size of 0 ends here with the
		// default size.
		if (size == -1) return doc.getPdfSizeDefault();
		
		return size;
	}

	public boolean isSmartphone()
	{
		// Any device not reported as a tablet counts as a smartphone.
		return !App.get().ANDROID_TABLET();
	}
}
