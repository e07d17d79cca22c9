package com.velravo.clubahorrovip.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Lets page script show any text as a short toast through the given context.
 */
public class WVJSInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    public WVJSInterface(Context c) {
        mContext = c;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
