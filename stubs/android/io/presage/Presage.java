// Stand-in for the Presage ad SDK: finds no ad to serve.
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

public class Presage {

    private static final Presage instance = new Presage();

    public static Presage getInstance() {
        return instance;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    public void adToServe(String type, IADHandler handler) {
        handler.onAdNotFound();
    }
}
