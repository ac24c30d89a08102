/*
 * Plays a short raw sound and frees its player when the sound ends.
 */
package cn.valririo.www.util;

import android.content.Context;
import android.media.MediaPlayer;

import cn.valririo.www.debug.D;

public class AndroidUtil {
    /**
     * Plays a raw sound once and releases the player when it ends.
     */
    public static void playShortMedia(Context context, int rawId, MediaPlayer.OnCompletionListener completionListener) {
        // MediaPlayer.create returns null when the resource cannot be prepared; the sound is then
        // skipped and completionListener is never called.
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) {
            D.out("无法播放提示音：" + rawId);
            return;
        }
        player.setOnCompletionListener(mp -> {
            // The listener is handed the already released player.
            mp.release();
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        });
        player.start();
    }
}
