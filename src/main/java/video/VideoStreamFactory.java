/*
 * Creates a VideoStreamFragment with its room and token stored in an argument Bundle.
 */
package video;

import android.os.Bundle;

/**
 * Builds a video stream fragment for a room. Room and token travel as fragment arguments, so a
 * fragment the system re-creates still knows them.
 */
public final class VideoStreamFactory {

    public static VideoStreamFragment newInstance(String room, String token) {
        Bundle args = new Bundle();
        // These keys must match the ones VideoStreamFragment reads with requireArguments.
        args.putString("room", room);
        args.putString("token", token);
        VideoStreamFragment fragment = new VideoStreamFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
