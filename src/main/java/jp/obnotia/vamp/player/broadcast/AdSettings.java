/*
 * Carries the sound flag, on by default; the player mutes when it is off or when no settings were
 * passed.
 */
package jp.obnotia.vamp.player.broadcast;

import java.io.Serializable;

/**
 * レスポンスヘッダで指定される再生設定
 */
public final class AdSettings implements Serializable {

    private boolean soundEnabled = true;

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
