package com.obnomex.p4p.model;

import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.p4p.AppState;

/**
 * The region model of an app: the regional editions of the pdf places, its main group identified by a
 * fixed full name / uniqueKey. Kept in the AppState it was set up with.
 */
public class RegionModel extends BaseRegionModel {

	/**
	 * Full name or uniqueKey of the main edition, handed to the base class.
	 */
	private final String mMainGroupPrefix;

	/**
	 * @param mainGroupPrefix full name or uniqueKey of the main (standard) edition
	 */
	public RegionModel(String mainGroupPrefix) {
		super();
		mMainGroupPrefix = mainGroupPrefix;
	}

	@Override
	public String getMainGroupPrefix() {
		return mMainGroupPrefix;
	}

	@Override
	public void setupRegionals(AppState r) {
		// The base set up runs first; then this model is registered in the given state.
		super.setupRegionals(r);
		r.setRegionModel(this);
	}
}
