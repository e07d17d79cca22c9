// Stand-in for androidx.core's NotificationCompat (served only as an AAR): Builder, Action and the
// big text and inbox styles over android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Each compat class wraps one framework object and forwards every setter to it. Builder.addAction
 * hands over the Action's wrapped framework action, Builder.setStyle unwraps a Style through
 * framework(), and build returns the framework Notification itself.
 */
public class NotificationCompat {

    @SuppressWarnings("deprecation")
    public static class Action {
        final Notification.Action action;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action.Builder(icon, title, intent).build();
        }

        public Bundle getExtras() {
            return action.getExtras();
        }
    }

    public abstract static class Style {
        abstract Notification.Style framework();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        Notification.Style framework() {
            return style;
        }
    }

    public static class InboxStyle extends Style {
        private final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        public InboxStyle addLine(CharSequence line) {
            style.addLine(line);
            return this;
        }

        Notification.Style framework() {
            return style;
        }
    }

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setWhen(long when) { builder.setWhen(when); return this; }
        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setColor(int argb) { builder.setColor(argb); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }
        public Builder setContentInfo(CharSequence info) { builder.setContentInfo(info); return this; }
        public Builder setVisibility(int visibility) { builder.setVisibility(visibility); return this; }
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        /**
         * A null action throws NullPointerException here, unlike androidx, which skips a null
         * action and returns the builder.
         */
        public Builder addAction(Action action) { builder.addAction(action.action); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setContent(RemoteViews views) { builder.setContent(views); return this; }
        /**
         * A null style throws NullPointerException here, unlike androidx, which takes null as
         * clearing the style.
         */
        public Builder setStyle(Style style) { builder.setStyle(style.framework()); return this; }
        public Builder setNumber(int number) { builder.setNumber(number); return this; }
        public Builder setChannelId(String channelId) { builder.setChannelId(channelId); return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }
        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Notification build() {
            return builder.build();
        }
    }
}
