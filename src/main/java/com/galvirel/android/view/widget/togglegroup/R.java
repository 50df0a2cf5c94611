package com.galvirel.android.view.widget.togglegroup;

public final class R {
    private R() {}
}
