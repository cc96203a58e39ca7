/*
 * Contract for objects that can turn themselves into a JSONObject.
 */
package org.solovyev.android.topomaker.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {

	JSONObject toJson() throws JSONException;
}
