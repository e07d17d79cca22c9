// Stand-in for androidx.core's TaskStackBuilder (served only as an AAR): the framework's builder.
package androidx.core.app;

import android.content.Context;
import android.content.Intent;

/**
 * Wraps the framework TaskStackBuilder and forwards each call to it, returning this for chaining.
 */
public class TaskStackBuilder {
    private final android.app.TaskStackBuilder builder;

    private TaskStackBuilder(Context context) {
        builder = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        builder.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        builder.addNextIntent(nextIntent);
        return this;
    }
}
