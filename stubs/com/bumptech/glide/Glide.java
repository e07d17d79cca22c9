// Stand-in for Glide (its with(Activity) needs androidx.fragment, served only as an AAR): loads a
// drawable resource into an ImageView.
package com.bumptech.glide;

import android.app.Activity;
import android.widget.ImageView;

public class Glide {

    public static RequestManager with(Activity activity) {
        return new RequestManager();
    }

    public static class RequestManager {
        public RequestBuilder load(int resourceId) {
            return new RequestBuilder(resourceId);
        }
    }

    public static class RequestBuilder {
        private final int resourceId;

        RequestBuilder(int resourceId) {
            this.resourceId = resourceId;
        }

        public void into(ImageView view) {
            view.setImageResource(resourceId);
        }
    }
}
