// Stand-in for Google Play services' location LocationListener: receives a fused location fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
