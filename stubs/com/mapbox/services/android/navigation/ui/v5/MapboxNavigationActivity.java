// Stand-in for Mapbox's turn-by-turn navigation screen (it and its routing server cannot run here):
// a plain activity that holds the request it was opened with (origin, destination, name) as its intent.
package com.mapbox.services.android.navigation.ui.v5;

import android.app.Activity;

public class MapboxNavigationActivity extends Activity {
}
