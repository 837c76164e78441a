/*
 * Each play call rewinds the named track with stop and restarts it at a fixed 0.12 volume. Nothing
 * happens while disabled or for names missing from tracks.
 */
package app.assets;

import com.badlogic.gdx.audio.Music;

import java.util.Map;

/** Plays background music tracks with enable/disable support. */
public class MusicPlayer {
public Map<String, Music> tracks;
public boolean enabled = false;

public void play(String track) {
if (!enabled) return;
Music currentSong = tracks.get(track);
if(currentSong != null) {
currentSong.stop();
currentSong.setVolume(0.12f);
currentSong.play();
}

}

public void setEnabled(boolean enabled) {
this.enabled = enabled;
}
}
