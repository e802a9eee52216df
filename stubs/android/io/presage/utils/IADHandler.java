// Stand-in for the Presage ad callbacks.
package io.presage.utils;

public interface IADHandler {
    void onAdFound();

    void onAdNotFound();

    void onAdError(int code);

    void onAdClosed();

    void onAdDisplayed();
}
