// Stand-in for the Flic2 library (io.flic.flic2libandroid), which is not served: a plain device
// stand-in. Only the members the app calls.
package io.flic.flic2libandroid;

/** What a scan reports. onComplete's result is 0 when a button was found and paired. */
public interface Flic2ScanCallback {
    void onDiscoveredAlreadyPairedButton(Flic2Button button);

    void onDiscovered(String bdAddr);

    void onConnected();

    void onComplete(int result, int subCode, Flic2Button button);
}
