package standin.youtube;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the YouTube player, which is not part of this build. It plays nothing and fetches
 * nothing: it shows which video would play (its id and embed URL) as text.
 */
public class YouTubePlayerView extends TextView {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void cueVideo(String embedUrl) {
        String videoId = embedUrl == null ? null : Uri.parse(embedUrl).getLastPathSegment();
        setText("YouTube video: " + videoId + "\n" + embedUrl
                + "\n\n(YouTube player stand-in: the video is not played here)");
    }
}
