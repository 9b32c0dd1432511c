/*
 * Builds a map area and a Cancel/OK row in code and hosts a SupportMapFragment in the map frame.
 * setUpMapIfNeeded is called from onCreate and onResume, because the map may not be ready on the
 * first call; it places the marker and camera once. done reads the camera centre and returns it.
 */
package com.pelnonex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

/**
 * PublishActivity's place picker. The map opens on the EXTRA_LOCATION passed in (if it has
 * coordinates) with its marker; the user moves the map so its centre is the place. Done returns
 * EXTRA_LOCATION with the centre's coordinates (the passed object, or a new one); Cancel returns
 * nothing.
 */
public class SelectLocationMapActivity extends FragmentActivity {

	private LocationObject location;
	private SupportMapFragment mapFragment;
	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This may be null when nothing was passed; done then creates a new object.
		location = getIntent().getParcelableExtra("com.pelnonex.EXTRA_LOCATION");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout mapFrame = new FrameLayout(this);
		// The fragment is added into this frame and later found by the same id.
		mapFrame.setId(R.id.map);
		// A height of 0 with weight 1 gives the map all the space above the buttons.
		root.addView(mapFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button bCancel = new Button(this);
		bCancel.setId(R.id.bCancel);
		bCancel.setText(android.R.string.cancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(bCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button bDone = new Button(this);
		bDone.setId(R.id.bDone);
		bDone.setText(android.R.string.ok);
		bDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		buttons.addView(bDone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);

		// After recreation the fragment manager restores the fragment; looking it up first keeps a
		// second one from being added.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			// The commit is asynchronous, so getMap may still return null on the first setup;
			// onResume tries again.
			getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
		}
		setUpMapIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		// Once mMap is set, later calls do nothing, so the marker is added only once.
		if (mMap == null) {
			mMap = mapFragment.getMap();
			// Both coordinates must be present; otherwise the map opens at its default view with
			// no marker.
			if (mMap != null && location != null && location.latitude != null && location.longitude != null) {
				LatLng latlng = new LatLng(location.latitude, location.longitude);
				mMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)).title(location.name));
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
			}
		}
	}

	private void done() {
		// Without a map, Done leaves the screen open and returns nothing.
		if (mMap == null) {
			return;
		}
		LatLng target = mMap.getCameraPosition().target;
		// The passed object is changed in place, so its name and other fields are kept and only
		// the coordinates are replaced.
		LocationObject result = location != null ? location : new LocationObject();
		result.latitude = target.latitude;
		result.longitude = target.longitude;
		Intent data = new Intent();
		data.putExtra("com.pelnonex.EXTRA_LOCATION", result);
		setResult(RESULT_OK, data);
		finish();
	}
}
