// Stand-in for the Google Cast framework (its shared cast context and cast-button set-up), which is not
// rebuilt, with no Cast devices to reach. It only says which media routes a cast button looks for: routes
// that can play media remotely, as androidx MediaRouter describes them. It never starts a cast session.
package standin.cast;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

public final class CastFramework {
    private CastFramework() {
    }

    public static MediaRouteSelector getRouteSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
    }
}
