/*
 * Opens the map, place-picking, place-search, text-entry, help and web screens under Robolectric,
 * and checks what each shows and what it returns or starts. Each test first calls
 * SearchJobsTest.start, and the teardown reuses SearchJobsTest's receiver cleanup. The map tests
 * read the map fragment's view as plain text, which holds the place and the camera. The place
 * search puts the device somewhere through the shadow location manager. The web tests call the
 * WebViewClient's callbacks by hand and read the intents the screen started in answer.
 */
package com.pelnonex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.TestApp;
import com.pelnonex.activity.BannerWebPageActivity;
import com.pelnonex.activity.BasicMapActivity;
import com.pelnonex.activity.EditTextActivity;
import com.pelnonex.activity.HelpActivity;
import com.pelnonex.activity.SearchPoiActivity;
import com.pelnonex.activity.SelectLocationMapActivity;
import com.pelnonex.activity.WebFBDialog;
import com.pelnonex.activity.WebPageActivity;
import com.pelnonex.dialogs.HelpDialog;
import com.pelnonex.dialogs.StoryInfoDialog;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.service.data.PhotoObject;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The map of a photo's place and its Street View, picking
 * a place on the map, the places near the device (Foursquare stand-in), typing a place, the help
 * screens and the web pages with the links they intercept.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsWebJobsTest {

    /**
     * The Robolectric application. The tests use it for intents, for string resources and, through
     * it, for the package and location managers.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A bare LocationObject with only a name and coordinates, the form the screens take in their
     * location extra.
     */
    private static LocationObject place(String name, double lat, double lng) {
        LocationObject l = new LocationObject();
        l.name = name;
        l.latitude = lat;
        l.longitude = lng;
        return l;
    }

    /**
     * Reads the text the map fragment's view shows: the place name, its coordinates, then the
     * camera centre and zoom, as the assertions below expect.
     */
    private static String mapText(FragmentActivity a) {
        View v = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // the support library wraps a fragment's view in a frame
        return ((TextView) (v instanceof TextView ? v : ((android.view.ViewGroup) v).getChildAt(0))).getText().toString();
    }

    @After
    public void forgetReceivers() throws Exception {
        // Runs SearchJobsTest's cleanup on a throwaway instance, so the same receiver cleanup
        // follows each test here.
        new SearchJobsTest().forgetReceivers();
    }

    @Test
    public void aPhotosPlaceOnTheMapWithItsMarkerAndStreetView() {
        SearchJobsTest.start();
        PhotoObject photo = new PhotoObject();
        photo.location = place("Red Square", 55.75393, 37.62079);
        Intent streetView = Intents.getStreetViewIntent(55.75393, 37.62079);
        // Registering a resolver for this exact Street View intent makes the package manager
        // report an app for it, and the screen shows the Street View button only then.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.streetview";
        viewer.activityInfo.name = "StreetView";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(streetView, viewer);

        // as PhotoViewActivity's map opens it
        BasicMapActivity a = Robolectric.buildActivity(BasicMapActivity.class,
                new Intent(ctx, BasicMapActivity.class).putExtra("PHOTO", photo)).setup().get();
        // Coordinates print with five decimals, and the camera starts on the place at zoom 15. The
        // text is also the failure message, so a mismatch shows what was drawn.
        assertTrue(mapText(a), mapText(a).startsWith("Red Square @ 55.75393, 37.62079\ncentre 55.75393, 37.62079, zoom 15"));
        a.findViewById(R.id.bStreetView).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The Street View intent carries the same coordinates in its data string.
        assertEquals("google.streetview:cbll=55.75393,37.62079&cbp=1,90,,0,1.0", next.getDataString());
        a.findViewById(R.id.bCancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withNoStreetViewAppTheButtonIsHidden() {
        SearchJobsTest.start();
        PhotoObject photo = new PhotoObject();
        photo.location = place("Gorky Park", 55.72981, 37.60115);
        BasicMapActivity a = Robolectric.buildActivity(BasicMapActivity.class,
                new Intent(ctx, BasicMapActivity.class).putExtra("PHOTO", photo)).setup().get();
        // No resolver is registered in this test, so no app answers the Street View intent and the
        // button is GONE.
        assertEquals(View.GONE, a.findViewById(R.id.bStreetView).getVisibility());
    }

    @Test
    public void pickingAPlaceOnTheMapReturnsTheMapsCentre() {
        SearchJobsTest.start();
        // as PublishActivity opens it (request 81) with the photo's place
        SelectLocationMapActivity a = Robolectric.buildActivity(SelectLocationMapActivity.class,
                new Intent(ctx, SelectLocationMapActivity.class).putExtra("com.pelnonex.EXTRA_LOCATION", place("Here", 55.75, 37.62))).setup().get();
        // 55.75 and 37.62 print as 55.75000 and 37.62000 in the five-decimal form.
        assertTrue(mapText(a), mapText(a).startsWith("Here @ 55.75000, 37.62000"));
        // the user moves the map
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.76013, 37.61857), 15));
        // Done returns the camera centre after the move rather than the place it opened on,
        // keeping the name passed in. Here that gives 55.76013, 37.61857, named Here.
        a.findViewById(R.id.bDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        LocationObject picked = shadowOf(a).getResultIntent().getParcelableExtra("com.pelnonex.EXTRA_LOCATION");
        assertEquals(55.76013, picked.latitude, 1e-9);
        assertEquals(37.61857, picked.longitude, 1e-9);
        assertEquals("Here", picked.name);
    }

    /**
     * Puts the device at a point by turning the GPS provider on in the shadow location manager and
     * feeding it a fix stamped with the current time.
     */
    private static void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * The list view's adapter is a HeaderViewListAdapter, so the PoiAdapter is taken from inside
     * it.
     */
    private static SearchPoiActivity.PoiAdapter places(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        return (SearchPoiActivity.PoiAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void placesNearTheDeviceNearestFirstAndAQueryFiltersThem() throws Exception {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("poi@mail.example", "secret", "Poi");
        deviceAt(55.7580, 37.6190);
        SearchPoiActivity a = Robolectric.buildActivity(SearchPoiActivity.class, new Intent(ctx, SearchPoiActivity.class)).setup().get();
        // Runs the main looper's posted work, so the found places are in the adapter before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        SearchPoiActivity.PoiAdapter found = places(a);
        // Bolshoi Theatre is some 250 m away, Red Square some 480 m; Gorky Park is past the 1500 m radius
        assertEquals(2, found.getCount());
        assertEquals("Bolshoi Theatre", found.getItem(0).name);
        assertEquals("Red Square", found.getItem(1).name);
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());

        ((EditText) a.findViewById(R.id.etSearch)).setText("red");
        // The filter may post its result later, so the loop idles the main looper up to 100 times,
        // 20 ms apart (about two seconds), until one place is left.
        for (int i = 0; i < 100 && found.getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Red Square", found.getItem(0).name);
        assertEquals(1, found.getCount());

        // Clicks the row content of a freshly built item view. That returns the place as the
        // result with RESULT_OK, address included.
        found.getView(0, null, (ListView) a.findViewById(R.id.listView)).findViewById(R.id.row_content).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        LocationObject picked = shadowOf(a).getResultIntent().getParcelableExtra("com.pelnonex.EXTRA_LOCATION");
        assertEquals("Red Square", picked.name);
        assertEquals("Russia, Moscow", picked.address);
    }

    @Test
    public void withNoLocationNoPlacesAreFoundAndTheEmptyTextShows() {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("nowhere@mail.example", "secret", "Nowhere");
        SearchPoiActivity a = Robolectric.buildActivity(SearchPoiActivity.class, new Intent(ctx, SearchPoiActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, places(a).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void typingAPlaceReturnsTheText() {
        SearchJobsTest.start();
        // as PublishActivity's place field opens it (request 87)
        EditTextActivity a = Robolectric.buildActivity(EditTextActivity.class,
                new Intent(ctx, EditTextActivity.class).putExtra(Intent.EXTRA_TEXT, "Cafe")).setup().get();
        EditText et = (EditText) a.findViewById(R.id.etCaption);
        assertEquals("Cafe", et.getText().toString());
        et.append(" on the corner");
        // A back key press finishes the screen with RESULT_OK and the edited text, so back keeps
        // the edit rather than dropping it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Cafe on the corner", shadowOf(a).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHelpScreenAndDialogsOpen() {
        SearchJobsTest.start();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(!help.isFinishing());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each dialog is shown on a bare FragmentActivity host, and its pending transactions run
        // at once, so getDialog is set and showing right after show.
        DialogFragment[] dialogs = { new HelpDialog(), new StoryInfoDialog() };
        for (DialogFragment d : dialogs) {
            d.show(host.getSupportFragmentManager(), d.getClass().getSimpleName());
            host.getSupportFragmentManager().executePendingTransactions();
            assertNotNull(d.getDialog());
            assertTrue(d.getDialog().isShowing());
        }
    }

    /**
     * Short alias for the shadow. The web tests use it to read the last loaded URL and the
     * WebViewClient.
     */
    private static ShadowWebView web(WebView w) {
        return shadowOf(w);
    }

    @Test
    public void aWebPageLoadsItsUrlAndSendsMailLinksToAnEmailApp() {
        SearchJobsTest.start();
        // as AuthActivity's privacy link opens it
        WebPageActivity a = Robolectric.buildActivity(WebPageActivity.class,
                new Intent(ctx, WebPageActivity.class).putExtra("page", WebPageActivity.PRIVACY_POLICY)).setup().get();
        WebView w = (WebView) a.findViewById(R.id.webView);
        // The privacy page extra selects the page's URL and the title text together.
        assertEquals("http://photoapp.example/docs/privacy_policy.html", web(w).getLastLoadedUrl());
        assertEquals(ctx.getString(R.string.privacy_policy_WebPage), ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());

        // A mailto link is intercepted: the call returns true and starts an ACTION_SEND intent
        // with the address as the first EXTRA_EMAIL entry.
        assertTrue(web(w).getWebViewClient().shouldOverrideUrlLoading(w, "mailto:privacy@photoapp.example"));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("privacy@photoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A plain web link is intercepted too, but it is loaded into the same WebView instead of
        // starting another screen.
        assertTrue(web(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://photoapp.example/docs/terms_of_service.html"));
        assertEquals("http://photoapp.example/docs/terms_of_service.html", web(w).getLastLoadedUrl());
    }

    @Test
    public void aBannersPageHandsPelnonexLinksToTheirScreens() {
        SearchJobsTest.start();
        TestApp.signUpAndConfirm("banner@mail.example", "secret", "Banner");
        // as BannerAdapter opens a promo's page
        BannerWebPageActivity a = Robolectric.buildActivity(BannerWebPageActivity.class,
                new Intent(ctx, BannerWebPageActivity.class).putExtra("page", "http://photoapp.example/promo/1")).setup().get();
        // The WebView is found by a depth-first walk of the decor view rather than by id.
        WebView w = findWebView(a.getWindow().getDecorView());
        assertEquals("http://photoapp.example/promo/1", web(w).getLastLoadedUrl());

        // An app-scheme story link returns true and starts the story screen with the number as an
        // int extra. An ordinary web page returns false, so the WebView loads it.
        assertTrue(web(w).getWebViewClient().shouldOverrideUrlLoading(w, "pelnonex://story/301"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.StoryActivity", next.getComponent().getClassName());
        assertEquals(301, next.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1));
        assertTrue(!web(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://photoapp.example/promo/2"));

        // A finished page whose fragment is show_user=7 opens that profile with 7 as a long uid
        // and finishes this screen.
        web(w).getWebViewClient().onPageFinished(w, "http://photoapp.example/promo/1#show_user=7");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.pelnonex.activity.ProfileActivity", next.getComponent().getClassName());
        assertEquals(7, next.getLongExtra("com.pelnonex.service.EXTRA_UID", -1));
        assertTrue(a.isFinishing());

        // a pelnonex:// link from the browser is handled at once
        BannerWebPageActivity b = Robolectric.buildActivity(BannerWebPageActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("pelnonex://tag/harbour"))).setup().get();
        next = shadowOf(b).getNextStartedActivity();
        assertEquals("harbour", next.getStringExtra("com.pelnonex.service.EXTRA_HASHTAG"));
        assertTrue(b.isFinishing());
    }

    /**
     * Depth-first, children in order: returns the first WebView at or under v, or null if the tree
     * has none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void theFacebookDialogReturnsTheInvitedContactsFromItsResponseUrl() {
        SearchJobsTest.start();
        // as Intents.showFBInviteDialogIntent builds it
        String dialog = "https://m.facebook.com/dialog/apprequests?display=touch&redirect_uri=http://photoapp.example/inviteresponce";
        WebFBDialog a = Robolectric.buildActivity(WebFBDialog.class,
                new Intent(ctx, WebFBDialog.class).putExtra("url", dialog).putExtra("title", "Invite")).setup().get();
        WebView w = (WebView) a.findViewById(R.id.webView);
        assertEquals(dialog, web(w).getLastLoadedUrl());
        // the dialog's own page names the response address: not the answer yet
        web(w).getWebViewClient().onPageStarted(w, dialog, null);
        assertTrue(!a.isFinishing());

        // A page start on the response address finishes the screen with RESULT_OK. The URL-encoded
        // to[0] and to[1] values, 101 and 202, come back in order as strings in EXTRA_CONTACTS.
        web(w).getWebViewClient().onPageStarted(w, "http://photoapp.example/inviteresponce?request=5&to%5B0%5D=101&to%5B1%5D=202", null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<String> contacts = shadowOf(a).getResultIntent().getStringArrayListExtra("com.pelnonex.service.EXTRA_CONTACTS");
        assertEquals(2, contacts.size());
        assertEquals("101", contacts.get(0));
        assertEquals("202", contacts.get(1));
    }
}
