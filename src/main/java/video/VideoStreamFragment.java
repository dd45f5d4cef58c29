/*
 * Joins a video room once the camera permission is granted and reports the stream's state.
 * onCreate asks for the camera; the permission callback connects the room from the fragment
 * arguments; the room's callbacks and onDestroy become report calls, which update the status text
 * and the listener. release and onDestroy share the room handle, which release clears.
 */
package video;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import activity.PermissionUtils;
import videoroom.VideoRoom;

/**
 * Video window shown in the page's task container. It asks for the camera, joins its room with its
 * token and reports each state to its listener. Leaving the page or release leaves the room.
 */
public class VideoStreamFragment extends Fragment implements PermissionUtils.PermissionCallback, VideoRoom.Listener {

    public enum VideoStreamState {
        connected,
        permissionRefused,
        disconnected,
        closed
    }

    public interface VideoStreamListener {
        void onVideoStreamStateChanged(VideoStreamState state);
    }

    /**
     * May stay null; states reported before setListener are not delivered to it.
     */
    private VideoStreamListener listener = null;
    private VideoRoom room = null;
    /**
     * Null until onCreateView runs; report skips the text update then.
     */
    private TextView statusView = null;

    public void setListener(VideoStreamListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils.requestPermissions(requireActivity(), requireContext(),
                new String[] { Manifest.permission.CAMERA }, this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = new TextView(inflater.getContext());
        // requireArguments throws IllegalStateException when no arguments were set;
        // VideoStreamFactory always sets them.
        statusView.setText(requireArguments().getString("room"));
        return statusView;
    }

    @Override
    public void onPermissionsResult(String[] permissions, int[] grantResults, Object passBack) {
        // A result arriving after the window was unloaded joins nothing.
        if (!isAdded()) {
            return;
        }
        // Only index 0 is checked because the camera is the one permission asked for; an empty
        // result also counts as refusal.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            report(VideoStreamState.permissionRefused);
            return;
        }
        // Kept so that release can leave the room later.
        room = VideoRoom.connect(requireArguments().getString("room"), requireArguments().getString("token"), this);
    }

    @Override
    public void onConnected(VideoRoom room) {
        report(VideoStreamState.connected);
    }

    @Override
    public void onDisconnected(VideoRoom room) {
        // The room handle is kept, so release still calls disconnect on it later.
        report(VideoStreamState.disconnected);
    }

    /**
     * Leaves the room. Safe to call more than once.
     */
    public void release() {
        if (room != null) {
            room.disconnect();
            room = null;
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the room before reporting closed, so the listener sees closed only after
        // disconnect was called.
        release();
        report(VideoStreamState.closed);
        super.onDestroy();
    }

    private void report(VideoStreamState state) {
        if (statusView != null) {
            statusView.setText(requireArguments().getString("room") + ": " + state);
        }
        if (listener != null) {
            listener.onVideoStreamStateChanged(state);
        }
    }
}
