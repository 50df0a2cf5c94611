package eu.alnerio.android.widget;

public final class R {
    private R() {}
}
