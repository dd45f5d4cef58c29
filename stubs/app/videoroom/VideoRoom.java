/*
 * Stand-in for the video-room service and its client library, which can't be had here. It is not
 * the real service: it keeps the participants of each named room in this process, answers a join
 * on the main thread as the real client does, and lets a participant leave again. A join without a
 * token is turned away, as the service would.
 */
package videoroom;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VideoRoom implements Runnable {

    public interface Listener {
        void onConnected(VideoRoom room);
        void onDisconnected(VideoRoom room);
    }

    private static final Map<String, Set<VideoRoom>> rooms = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final boolean joined;
    private final Listener listener;

    private VideoRoom(String name, String token, Listener listener) {
        this.name = name;
        this.joined = token != null && token.length() > 0;
        this.listener = listener;
    }

    /**
     * Joins the named room; the listener hears the outcome later, on the main thread.
     */
    public static VideoRoom connect(String name, String token, Listener listener) {
        VideoRoom room = new VideoRoom(name, token, listener);
        if (room.joined) {
            synchronized (rooms) {
                Set<VideoRoom> participants = rooms.get(name);
                if (participants == null) {
                    participants = new HashSet<>();
                    rooms.put(name, participants);
                }
                participants.add(room);
            }
        }
        room.handler.post(room);
        return room;
    }

    @Override
    public void run() {
        if (joined) {
            listener.onConnected(this);
        } else {
            listener.onDisconnected(this);
        }
    }

    /**
     * Leaves the room, which goes away with its last participant. An answer not yet delivered is
     * dropped.
     */
    public void disconnect() {
        handler.removeCallbacks(this);
        synchronized (rooms) {
            Set<VideoRoom> participants = rooms.get(name);
            if (participants != null && participants.remove(this) && participants.isEmpty()) {
                rooms.remove(name);
            }
        }
    }
}
