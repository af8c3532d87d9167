/*
 * Turns five views of the community layout into links. Each tap opens a fixed web address through
 * an ACTION_VIEW intent, handled by whichever app the system picks.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galnodor.schlock.android.R;

public class CommunityActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community);

        // These calls must follow setContentView, because the helper finds each view in the
        // current layout.
        addURLClickHandler(this, R.id.FacebookHoward,
                "http://www.facebook.com/group.php?gid=2372714756");
        addURLClickHandler(this, R.id.TwitterSchlock,
                "http://mobile.twitter.com/schlock");
        addURLClickHandler(this, R.id.TwitterHoward,
                "http://mobile.twitter.com/howardtayler");
        addURLClickHandler(this, R.id.Nightstar,
                "http://zoo.nightstar.net/viewforum.php?f=17");
        addURLClickHandler(this, R.id.Timewaster,
                "http://www.timewastersguide.com/forum/index.php?board=30.0");
    }

    /**
     * Returns the found view, or null when the id is not in the activity's layout, in which case
     * no listener is set. The method is public and static, so any activity can call it with
     * itself.
     */
    public static View addURLClickHandler(final Activity activity, int id,
            final String url) {
        View view = activity.findViewById(id);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }
            });
        }
        return view;
    }
}
