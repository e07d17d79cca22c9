/*
 * Lets JavaScript in the details web view close its screen: androidCloseDetailView finishes the
 * DetailsWVActivity given to the constructor.
 */
package com.velravo.clubahorrovip.javascript;

import android.webkit.JavascriptInterface;

import com.velravo.clubahorrovip.DetailsWVActivity;

public class DetailsWVAppJSInterface {

    private DetailsWVActivity dActivity;

    public DetailsWVAppJSInterface(DetailsWVActivity dActivity){
        this.dActivity = dActivity;
    }

    @JavascriptInterface
    public void androidCloseDetailView(){
        dActivity.finish();
    }

}
