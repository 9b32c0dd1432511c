package com.pelnonex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.service.data.PhotoObject;

public class BasicMapActivity extends FragmentActivity {

	private GoogleMap mMap; 
	private PhotoObject photoObject;
	private Intent streetViewIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		photoObject = (PhotoObject)getIntent().getExtras().get("PHOTO");
		// Without a photo there is nothing to show, so the activity ends.
		if (photoObject == null) {
			finish();
		} else {
		streetViewIntent = Intents.getStreetViewIntent(photoObject.location.latitude, photoObject.location.longitude);   
		setContentView(R.layout.full_map);
		final ImageLoader imageLoader = ImageLoader.getWrappedInstance(this);

		CacheableImageView ivBack = (CacheableImageView) findViewById(R.id.ivBack);
		imageLoader.loadImage(getResources(), R.drawable.ic_back, ivBack);

		// The map fragment lives in R.layout.full_map, so this call must come after
		// setContentView.
		setUpMapIfNeeded();

		CacheableImageView ivCancel = (CacheableImageView) findViewById(R.id.bCancel);
		imageLoader.loadImage(getResources(), R.drawable.ic_cancel, ivCancel);
	
		ivCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		CacheableImageView ivStreetView = (CacheableImageView) findViewById(R.id.bStreetView);
		imageLoader.loadImage(getResources(), R.drawable.ic_street_view, ivStreetView);
		// The button is hidden when no installed app can handle the Street View intent.
		if (!Intents.isIntentAvailable(this, streetViewIntent)) {
			ivStreetView.setVisibility(View.GONE);
		}
		ivStreetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The launch is still guarded, and a failure only shows a toast.
				try {
					startActivity(streetViewIntent);
				} catch (Exception e) {
					Toast toast = Toast.makeText(getApplicationContext(), "Error Loading StreetView ", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	/**
	 * Obtains the map from the {@link SupportMapFragment} if it has not been obtained yet and sets it up.
	 * <p>
	 * Also called from {@link #onResume()} so the map is set up once it becomes available.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Adds a marker at the photo location and moves the camera to it.
	 * <p>
	 * This should only be called when {@link #mMap} is not null.
	 */
	private void setUpMap() {
		if (photoObject != null) {
			LatLng latlng = new LatLng(photoObject.location.latitude, photoObject.location.longitude);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			// mMap is kept after the first setup, so the marker is added only once even though
			// onResume repeats the call.
			mMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)).title(photoObject.location.name));
			// Centers on the photo at zoom level 15.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));

		}
	}

}
