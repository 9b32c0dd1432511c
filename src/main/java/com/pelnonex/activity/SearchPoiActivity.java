/*
 * Lets the user pick a nearby place and hands it back to the calling screen as the activity
 * result. initContentView builds a list with a search header, takes the coordinates from the
 * caller's location extra or else the stored current location, and starts SearchPoiTask. The task
 * queries a venue search web service off the main thread, turns the venues into LocationObjects
 * sorted by distance, and only then creates the adapter that the search box filters. Tapping a row
 * returns that LocationObject under the same extra key the caller used for the input location.
 */
package com.pelnonex.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.pelnonex.JacksonParcer;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.view.overscroll.ListViewOverscroll;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class SearchPoiActivity extends MenuBaseActivity {
    private final static String PATH_TO_SERVER = "https://api.foursquare.com/v2/venues/search?";
    private final static String CLIENT_ID = "YOUR_CLIENT_ID";
    private final static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * LIMIT and RADIUS are kept as strings because they are inserted directly into the query
     * string by doInBackground.
     */
    private final static String LIMIT = "100";
    private final static String RADIUS = "1500";

    private View cView;
    private View cHeader;
    private EditText etSearch;
    private CacheableImageView ivClearSearch;
    private TextView tvEmpty;
    private PoiAdapter adapter;
    private ListViewOverscroll list;
    /**
     * Both stay 0.0 when neither the intent extra nor the stored current location provides a
     * position, and the search is then sent with those zero coordinates.
     */
    double latitude, longitude;
    private ImageLoader imageLoader;

    public void onCreate(Bundle savedInstanceState) {
        imageLoader = ImageLoader.getWrappedInstance(this);
        enableCameraButton = false;
        enableNotificationButton = false;
        enableTopBar = false;
        // Content and header are inflated here, before initContentView runs, because that method
        // looks up every child view through these two fields.
        cView = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_poi_lay, null);
        cHeader = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_poi_header, null);
        super.onCreate(savedInstanceState);
        setContentView(initContentView());
    }

    protected View initContentView() {

        // The wait stub stays up until onPostExecute hides it, so it covers the time the network
        // request takes.
        showWaitStub();

        CacheableImageView ibHeaderBack = (CacheableImageView) cView.findViewById(R.id.ivHeaderBack);
        imageLoader.loadImage(getResources(), R.drawable.ic_close_button, ibHeaderBack);
        ibHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etSearch = (EditText) cHeader.findViewById(R.id.etSearch);
        etSearch.setTypeface(Storage.instance.getTypefaceHelveticaLight());

        ivClearSearch = (CacheableImageView) cHeader.findViewById(R.id.ivClearSearch);
        imageLoader.loadImage(getResources(), R.drawable.search_et_clear_n, ivClearSearch);
        ivClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which hides this
                // button and resets any adapter filter to show all venues.
                etSearch.getEditableText().clear();
                clearSearch();
                setFocus();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    ivClearSearch.setVisibility(View.VISIBLE);
                } else {
                    ivClearSearch.setVisibility(View.GONE);
                }
                // the adapter only exists once the search task has finished
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvEmpty = (TextView) cView.findViewById(R.id.tvEmpty);
        setHelveticaBold(tvEmpty);
        list = (ListViewOverscroll) cView.findViewById(R.id.listView);
        list.setCacheColorHint(0);
        list.setFadingEdgeLength(0);
        list.setDividerHeight(0);
        // The header is added before any adapter is set, as older ListView versions require, so
        // the search box scrolls with the rows.
        list.addHeaderView(cHeader);
        list.setTextFilterEnabled(true);

        LocationObject location = null;
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // A location passed by the caller takes priority over the device's current
                // location.
                location = (LocationObject) getIntent().getExtras().get("com.pelnonex.EXTRA_LOCATION");
            }
        }
        if (location == null) {
            Location locationByGPS = Storage.instance.getCurrentLocation();
            if (locationByGPS != null) {
                try {
                    latitude = locationByGPS.getLatitude();
                    longitude = locationByGPS.getLongitude();
                } catch (Exception e) {
                }
            }
        } else {
            latitude = location.latitude;
            longitude = location.longitude;
        }

        new SearchPoiTask().execute();
        return cView;
    }

    public void clearSearch() {
        etSearch.setText("");
        ivClearSearch.setVisibility(View.GONE);
    }

    public void setFocus() {
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right after the clear button moves focus back to the
        // search box.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void checkForEmptyList() {
        if (tvEmpty != null) {
            // Called only from onPostExecute, after the adapter exists, so adapter is not null
            // here. The count is the unfiltered result size at that moment.
            tvEmpty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvDistance;
        View ivDelimiter;
        View rowBottom;
        View rowContent;
    }

    /**
     * Holds the venues in distance order. After filtering, positions passed to getView and getItem
     * both refer to the filtered list, so the row tag and the click lookup stay consistent.
     */
    public class PoiAdapter extends ArrayAdapter<LocationObject>{

        public PoiAdapter(ArrayList<LocationObject> locations) {
            super(SearchPoiActivity.this, R.layout.poi_item, locations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            LocationObject lObject = getItem(position);

            if(convertView==null) {
                view = inflater.inflate(R.layout.poi_item,null);
                holder=new ViewHolder();
                holder.rowContent = view.findViewById(R.id.row_content);
                holder.tvName = (TextView) view.findViewById(R.id.tvName);
                holder.tvDistance = (TextView) view.findViewById(R.id.tvDistance);
                holder.tvName.setTypeface(Storage.instance.getTypefaceHelvetica());
                holder.tvDistance.setTypeface(Storage.instance.getTypefaceHelvetica());
                holder.ivDelimiter = view.findViewById(R.id.ivStoryDev);
                holder.rowBottom = view.findViewById(R.id.row_content_delimiter_bottom);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(lObject.name);
            // distance is the value parsed from the response, or 0 when the venue had none.
            holder.tvDistance.setText(PhotoViewActivity.formatDistance(Double.valueOf(lObject.distance)));
            holder.ivDelimiter.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            holder.rowBottom.setVisibility(View.GONE);
            // The tag is the adapter position, not the ListView position, so the header row does
            // not shift which item rowClickListener reads.
            holder.rowContent.setTag(position);
            holder.rowContent.setOnClickListener(rowClickListener);
            int lastPosition = getCount();
            // Rows are drawn as one grouped box: with 3 items, position 0 gets the top background,
            // 1 the centre and 2 the bottom. A single item gets the full background. Only the last
            // row shows the bottom delimiter and hides the divider.
            if (position == 0) {
                if (position+1 < lastPosition) {
                    holder.rowContent.setBackgroundResource(R.drawable.box_bg_top);
                } else {
                    holder.rowContent.setBackgroundResource(R.drawable.box_bg_full);
                    holder.rowBottom.setVisibility(View.VISIBLE);
                }
            } else {
                if (position+1 < lastPosition) {
                    holder.rowContent.setBackgroundResource(R.drawable.box_bg_center);
                } else {
                    holder.rowContent.setBackgroundResource(R.drawable.box_bg_bottom);
                    holder.rowBottom.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

    View.OnClickListener rowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag was set in getView to the adapter position of the row that was tapped.
            int tag = (Integer) v.getTag();
            LocationObject lObject = (LocationObject) adapter.getItem(tag);
            if (lObject != null) {
                Intent data = new Intent();
                data.putExtra("com.pelnonex.EXTRA_LOCATION", lObject);
                setResult(RESULT_OK,data);
                finish();
            }
        }
    };

    /**
     * Runs the network request and parsing in doInBackground, then builds the adapter in
     * onPostExecute on the main thread, because views may only be touched there.
     */
    class SearchPoiTask extends AsyncTask<String, Void, ArrayList<LocationObject>> {

        @Override
        protected ArrayList<LocationObject> doInBackground(String... params) {
            ArrayList<LocationObject> ret = new ArrayList<LocationObject>();
            try {
                // A fixed '.' separator keeps the coordinates valid in the query under any locale.
                // The pattern keeps at most six fraction digits, so 52.52000659 is sent as
                // 52.520007.
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                DecimalFormat  df = new DecimalFormat(".######",otherSymbols);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Today's date in yyyyMMdd form is sent as the v parameter.
                String currentDateandTime = sdf.format(new Date());
                String connection = String.format("%sll=%s,%s&client_id=%s&client_secret=%s&v=%s&limit=%s&radius=%s", PATH_TO_SERVER, df.format(latitude), df.format(longitude), CLIENT_ID, CLIENT_SECRET, currentDateandTime, LIMIT, RADIUS);
                URL url = new URL(connection);
                JsonNode response = JacksonParcer.getPOIs(url);
                if (response != null) {
                    // Venues are read only when meta.code is 200. Otherwise ret stays empty and
                    // the screen shows the empty label.
                    if (response.get("meta").get("code").getIntValue() == 200) {
                        Iterator<JsonNode> venues = response.get("response").get("venues").getElements();
                        while (venues.hasNext()){
                            JsonNode node = venues.next();
                            LocationObject  lo = new LocationObject();
                            lo.id = node.get("id").getTextValue();
                            lo.name = node.get("name").getTextValue();
                            JsonNode jLoc = node.get("location");
                            // lat, lng and distance default to 0 when absent, so venues without a
                            // distance sort to the front. city and country default to null.
                            lo.latitude = jLoc.has("lat") ? jLoc.get("lat").getDoubleValue() : 0.;
                            lo.longitude = jLoc.has("lng") ? jLoc.get("lng").getDoubleValue() : 0.;
                            lo.distance = jLoc.has("distance") ? jLoc.get("distance").getDoubleValue() : 0.;
                            lo.city = jLoc.has("city") ? jLoc.get("city").getTextValue() : null;
                            lo.country = jLoc.has("country") ? jLoc.get("country").getTextValue() : null;
                            // With a city the address reads "country, city". Without one it is the
                            // country alone, which can be null.
                            if (!TextUtils.isEmpty(lo.city)) {
                                lo.address = lo.country+", "+lo.city;
                            } else {
                                lo.address = lo.country;
                            }
                            ret.add(lo);
                        }
                    }
                }
                // Sorts by ascending distance, returning only the sign of the difference so that
                // fractional gaps are not lost by converting to int.
                Collections.sort(ret, new Comparator<Object>(){
                    public int compare(Object o1, Object o2) {
                        double diff = ((LocationObject)o1).distance - ((LocationObject)o2).distance;
                        if ( diff == 0 )
                            return 0;
                        return diff < 0 ? -1 : 1;
                    }});
            } catch (Exception e) {
                Log.e(SearchPoiActivity.class.getName(), e.toString());
            }
            return ret;
        }

        protected void onPostExecute(ArrayList<LocationObject> result) {
            // The adapter is created only here, which is why the text watcher checks it for null
            // before filtering.
            adapter = new PoiAdapter(result);
            list.setAdapter(adapter);
            hideWaitStub(false);
            checkForEmptyList();
        }
    };
}
