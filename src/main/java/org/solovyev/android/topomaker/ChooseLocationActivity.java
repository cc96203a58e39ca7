/*
 * Lets the user search for a location by name and returns the chosen one to the calling activity.
 * Each edit of the text field calls loadSuggestions, which sends an online JSON request and starts
 * an offline storage lookup for the same query. Both results become entries carrying a distance
 * from the reference coordinates and go to the adapter. The adapter replaces its list for a new
 * query, adds to it for the same query, and keeps it sorted by distance. Tapping an entry sets it
 * as the "location" extra of an OK result and finishes.
 */
package org.solovyev.android.topomaker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.topomaker.json.Json;

public class ChooseLocationActivity extends AppCompatActivity {

	@BindView(R.id.location)
	EditText mLocationName;

	@BindView(R.id.recycler)
	RecyclerView mRecycler;

	@BindView(R.id.actionbar)
	Toolbar mActionBar;

	/**
	 * Created with the activity, so the selection callback can call setResult and finish on this
	 * instance.
	 */
	private final MyAdapter mAdapter = new MyAdapter(new OnLocationSelectedListener() {
		@Override
		public void onLocationSelected(@NonNull Location entry) {
			final Intent result = new Intent();
			result.putExtra("location", entry);
			setResult(RESULT_OK, result);
			finish();
		}
	});

	/**
	 * Reference point for distances; null or empty means every distance is shown as unknown.
	 */
	@Nullable
	private Coordinates mCoordinates;

	/**
	 * The shared request queue, fetched through get() only when first needed.
	 */
	private Lazy<RequestQueue> mRequestQueue;

	@Nullable
	private StorageSuggestionsLoader mOfflineLoader;

	/**
	 * Both extras may be null: location only pre-fills the search field and coordinates only serve
	 * for distances.
	 */
	static void startForResult(@NonNull Activity activity, int requestCode,
							   @Nullable Location location, @Nullable Coordinates coordinates) {
		final Intent intent = new Intent(activity, ChooseLocationActivity.class);
		intent.putExtra("location", location);
		intent.putExtra("coordinates", coordinates);
		activity.startActivityForResult(intent, requestCode);
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestQueue = TopoMakerApp.get(this).lazyRequestQueue();
		setContentView(R.layout.activity_choose_location);
		ButterKnife.bind(this);

		setSupportActionBar(mActionBar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);

		mRecycler.setAdapter(mAdapter);
		mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		mLocationName.addTextChangedListener(new MyTextWatcher());

		final Intent intent = getIntent();
		mCoordinates = intent.getParcelableExtra("coordinates");
		// Missing or empty coordinates fall back to the current position only when location
		// permission is granted. Without it, or without a position, distances stay unknown (-1).
		if (mCoordinates == null || mCoordinates.isEmpty()) {
			if (TopoMakerApp.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				mCoordinates = Coordinates.current(this);
			}
		}

		final Location location = intent
				.getParcelableExtra("location");
		// Only on a fresh start, so a restored field keeps its text; setText fires the text
		// watcher, which starts the first search at once.
		if (savedInstanceState == null) {
			mLocationName.setText(location == null ? null : location.getName());
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels every request tagged with this activity in loadSuggestions, so no response is
		// handled after destruction.
		mRequestQueue.get().cancelAll(this);
		cancelOfflineLoader();
		super.onDestroy();
	}

	private void loadSuggestions(@NonNull String query) {
		// An empty query clears the list: it differs from any earlier non-empty query, so the
		// adapter replaces its entries with none.
		if (TextUtils.isEmpty(query)) {
			mAdapter.update(query, Collections.<LocationEntry>emptyList());
		} else {
			final RequestQueue requestQueue = mRequestQueue.get();
			// Only the latest online request stays live; responses to earlier queries are
			// cancelled before they are delivered.
			requestQueue.cancelAll(this);

			final SuggestionsHandler handler = new SuggestionsHandler(query);
			// The query is URL-encoded and appended to the base address from the "crag_search_url"
			// preference or its default, e.g. "el cap" becomes "el%20cap". The base must therefore
			// end where the query value begins.
			final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
					PreferenceManager.getDefaultSharedPreferences(this).getString("crag_search_url", "https://27crags.com/autocomplete/search?query=") + Uri.encode(query), null, handler, handler);
			req.setTag(this);
			requestQueue.add(req);

			// Only one offline lookup is kept at a time; cancel(false) lets the old one finish its
			// background work, but its result is no longer posted.
			cancelOfflineLoader();
			mOfflineLoader = new StorageSuggestionsLoader(TopoMakerApp.get(this).storage(), query);
			mOfflineLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void cancelOfflineLoader() {
		if (mOfflineLoader != null) {
			mOfflineLoader.cancel(false);
			mOfflineLoader = null;
		}
	}

	/**
	 * Drops locations lacking a crag id or coordinates. Each kept one gets its distance to
	 * mCoordinates, or -1 when there is no reference point.
	 */
	private List<LocationEntry> locationsToEntries(@NonNull List<Location> locations) {
		List<LocationEntry> result = new ArrayList<>(locations.size());
		for (Location entry : locations) {
			if (entry.hasCragId() && entry.hasCoordinates()) {
				result.add(new LocationEntry(entry,
						mCoordinates == null || mCoordinates.isEmpty() ? -1 : entry.distanceTo(mCoordinates)));
			}
		}
		return result;
	}

	@Override
	public ActionBar getSupportActionBar() {
		return super.getSupportActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// The toolbar's up arrow closes the screen without setting a result; other items fall
		// through to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(@Nullable Editable text) {
			// A null text is searched as the empty string, which clears the list.
			loadSuggestions(text == null ? "" : text.toString());
		}
	}

	interface OnLocationSelectedListener {
		void onLocationSelected(@NonNull Location location);
	}

	/**
	 * Remembers the query it was made for, so the adapter can tell whether the results belong to
	 * the current list or replace it.
	 */
	private class SuggestionsHandler implements Response.ErrorListener, Response.Listener<JSONObject> {

		@NonNull
		private final String mQuery;

		private SuggestionsHandler(@NonNull String query) {
			mQuery = query;
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				// The response must hold a "suggestions" array; a parse failure is only logged and
				// leaves the list as it was.
				final JSONArray array = response.getJSONArray("suggestions");
				final List<Location> locations = Json.fromJson(array, LocationCreator.INSTANCE);
				mAdapter.update(mQuery, locationsToEntries(locations));
			} catch (JSONException e) {
				Log.w("SuggestionsHandler", e.getMessage(), e);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// No connection is ignored silently, leaving the offline results in place. Any other
			// error shows its message, if it has one, as a toast.
			if (!(error instanceof NoConnectionError)) {
				final String message = error.getLocalizedMessage();
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(ChooseLocationActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Pairs a location with its distance. Equality and hash use only the crag id, so the same crag
	 * found online and in storage counts once.
	 */
	private class LocationEntry {
		@NonNull
		private final Location location;
		private final float distance;

		private LocationEntry(@NonNull Location location, float distance) {
			this.location = location;
			this.distance = distance;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			LocationEntry that = (LocationEntry) o;
			return location.getCragId() == that.location.getCragId();
		}

		@Override
		public int hashCode() {
			final long cragId = location.getCragId();
			// Folds the id, widened to long, into an int by XORing its high and low 32 bits.
			return (int) (cragId ^ (cragId >>> 32));
		}
	}

	/**
	 * A single shared instance builds, once, a map from lower-cased English country names to ISO
	 * codes, e.g. "france" to "FR".
	 */
	private static class LocationCreator implements Json.Creator<Location> {
		@NonNull
		private static final LocationCreator INSTANCE = new LocationCreator();

		// lower-cased English country name -> ISO country code
		@NonNull
		private final Map<String, String> mCountries = new HashMap<>();

		private LocationCreator() {
			for (String code : Locale.getISOCountries()) {
				final Locale l = new Locale("", code);
				mCountries.put(l.getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ENGLISH), code);
			}
		}

		@NonNull
		@Override
		public Location create(@NonNull JSONObject json) throws JSONException {
			final Address address = new Address(Locale.ENGLISH);
			address.setFeatureName(json.optString("value"));
			address.setLocality(json.optString("location_name"));
			address.setCountryCode(countryToCode(json.optString("country_name")));
			address.setLatitude(json.optDouble("latitude"));
			address.setLongitude(json.optDouble("longitude"));
			address.setUrl(json.optString("path"));

			// the crag id is only used when the suggestion itself is the crag
			final int searchableId = json.optInt("searchable_id", -1);
			final int cragId = json.optInt("crag_id", -1);
			// Example: searchable_id 5 and crag_id 5 give 5; 7 and 5 give -1; when both are
			// missing, -1 equals -1 and the result is -1 as well.
			final int validCragId = searchableId == cragId ? cragId : -1;

			return new Location(-1, address, validCragId);
		}

		@NonNull
		private String countryToCode(@Nullable String country) {
			final String result;
			if (TextUtils.isEmpty(country)) {
				result = "";
			} else {
				final String code = mCountries.get(country.toLowerCase(Locale.ENGLISH));
				result = !TextUtils.isEmpty(code) ? code : "";
			}
			return result;
		}
	}

	/**
	 * Looks up stored locations matching the query on the thread pool and hands them to the
	 * adapter on the main thread.
	 */
	private class StorageSuggestionsLoader extends AsyncTask<Void, Void, List<Location>> {

		@NonNull
		private final Storage mStorage;
		@NonNull
		private final String mQuery;

		private StorageSuggestionsLoader(@NonNull Storage storage, @NonNull String query) {
			mStorage = storage;
			mQuery = query;
		}

		@Override
		protected List<Location> doInBackground(Void... params) {
			return mStorage.lookupLocations(mQuery);
		}

		@Override
		protected void onPostExecute(List<Location> locations) {
			mAdapter.update(mQuery, locationsToEntries(locations));
		}
	}

	/**
	 * Also serves as its own comparator, ordering entries by ascending distance.
	 */
	private static class MyAdapter extends RecyclerView.Adapter<LocationViewHolder> implements Comparator<LocationEntry> {

		@NonNull
		private final OnLocationSelectedListener mListener;

		@NonNull
		private String mQuery = "";

		@NonNull
		private final List<LocationEntry> mEntries = new ArrayList<>();

		private MyAdapter(@NonNull OnLocationSelectedListener listener) {
			mListener = listener;
		}

		@Override
		public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final Context context = parent.getContext();
			final LayoutInflater inflater = LayoutInflater.from(context);
			return new LocationViewHolder(inflater.inflate(R.layout.item_location, parent, false), mListener);
		}

		@Override
		public void onBindViewHolder(LocationViewHolder holder, int position) {
			holder.bind(mEntries.get(position));
		}

		@Override
		public int getItemCount() {
			return mEntries.size();
		}

		/**
		 * A new query replaces the list. The same query appends only entries whose crag id is not
		 * yet present, so online and offline results merge. Sorting follows either way; e.g.
		 * distances 1200, -1 and 300 end up as -1, 300, 1200, with unknown distances first.
		 */
		void update(@NonNull String query, List<LocationEntry> entries) {
			if (!mQuery.equals(query)) {
				mEntries.clear();
				mEntries.addAll(entries);
				mQuery = query;
			} else {
				for (LocationEntry e : entries) {
					if (!mEntries.contains(e)) {
						mEntries.add(e);
					}
				}
			}
			Collections.sort(mEntries, this);
			notifyDataSetChanged();
		}

		@Override
		public int compare(LocationEntry lhs, LocationEntry rhs) {
			return Float.compare(lhs.distance, rhs.distance);
		}
	}

	/**
	 * The whole item view is the click target; clicks report the entry last bound to this holder.
	 */
	static class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		@BindView(R.id.location_name)
		TextView mName;

		@BindView(R.id.location_distance)
		TextView mDistance;

		@NonNull
		private OnLocationSelectedListener mListener;

		@Nullable
		private LocationEntry mEntry;

		LocationViewHolder(View itemView, @NonNull OnLocationSelectedListener listener) {
			super(itemView);
			mListener = listener;
			itemView.setOnClickListener(this);
			ButterKnife.bind(this, itemView);
		}

		void bind(LocationEntry entry) {
			mEntry = entry;
			mName.setText(entry.location.getName());
			// A negative distance means unknown and shows blank text.
			if (entry.distance >= 0) {
				mDistance.setText(Utils.humanReadableDistance(entry.distance));
			} else {
				mDistance.setText("");
			}
		}

		@Override
		public void onClick(View v) {
			// Null only before the first bind, when there is no entry to report.
			if (mEntry != null) {
				mListener.onLocationSelected(mEntry.location);
			}
		}
	}
}
