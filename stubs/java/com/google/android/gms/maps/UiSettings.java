// Stand-in for Google Maps' UiSettings: the map's own controls, which the stand-in map does not draw.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
