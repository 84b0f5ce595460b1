/*
 * Holds one shared set of share text, subject and chooser title, plus a weakly held activity.
 * initShareManagerForSharingText sets them and a later shareViaSocialNetworks reads them to build
 * a plain-text ACTION_SEND intent, which it starts inside a chooser.
 */
package clock.shareHelpers;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Shares text through the system share sheet. Call initShareManagerForSharingText first, then
 * shareViaSocialNetworks.
 */
public class ShareManager {

    /**
     * Created lazily by getInstance. Because every caller shares this one object, a second init
     * call overwrites whatever an earlier caller stored.
     */
    private static ShareManager instance;

    /**
     * Weak, so the singleton does not keep a closed activity alive.
     */
    private WeakReference<Activity> activityReference = new WeakReference<>(null);
    private String text;
    private String subject;
    private String title;

    private ShareManager() {
    }

    /**
     * synchronized, so two threads making the first call at the same time cannot each create their
     * own instance.
     */
    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    /**
     * Stores what the next shareViaSocialNetworks shares. title is the share sheet's title.
     */
    public void initShareManagerForSharingText(Activity activity, String text, String subject, String title) {
        this.activityReference = new WeakReference<>(activity);
        this.text = text;
        this.subject = subject;
        this.title = title;
    }

    /**
     * Opens the chooser for a plain text send. Does nothing once the activity is gone.
     */
    public void shareViaSocialNetworks() {
        Activity activity = activityReference.get();
        // The reference starts out empty, so calling this before initShareManagerForSharingText
        // also returns here without sharing anything.
        if (activity == null) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }
}
