// Stand-in for the Tapjoy SDK's TJPlacement: a request makes content available and ready at once;
// showing it uses it up and is counted in Tapjoy.showCount.
package com.tapjoy;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable = false;
    private boolean contentReady = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /**
     * Succeeds synchronously, with both callbacks firing before return; the SDK fetches content
     * over the network and calls back later.
     */
    public void requestContent() {
        contentAvailable = true;
        listener.onRequestSuccess(this);
        contentReady = true;
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /** Shows ready content once; without ready content nothing is shown. */
    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentAvailable = false;
        contentReady = false;
        Tapjoy.showCount++;
        listener.onContentShow(this);
    }
}
