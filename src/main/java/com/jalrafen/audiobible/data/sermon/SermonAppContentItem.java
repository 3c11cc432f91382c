package com.jalrafen.audiobible.data.sermon;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * A sermon package on the app-content server (type "application/fs.sermons"): its XML lists the
 * package's sermons.
 */
public class SermonAppContentItem extends AppContentItem {
	public static final String TYPE = "application/fs.sermons";

	SermonAppContentItem(String packageId) {
		_id = packageId;
		_url = "";
	}

	public SermonAppContentItem(JSONObject json) throws InvalidAppContentItemException {
		super(json);
	}

	@Override
	public String getType() {
		return TYPE;
	}
}
