import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: one MIDI track at a time, with volume 0..11.
 */
public class SoundPlayer {
  private Player player;

  private int volume;

  /**
   * Loads /musicN.mid at the given volume, replacing the track before. True when it is ready to
   * play.
   */
  public boolean load(int track, int volume) {
    close();
    this.volume = volume;
    try {
      InputStream in = getClass().getResourceAsStream("/music" + track + ".mid");
      player = Manager.createPlayer(in, "audio/midi");
      player.realize();
      player.prefetch();
      setVolume(volume);
      return true;
    } catch (Exception ex) {
      player = null;
      return false;
    }
  }

  public void setVolume(int volume) {
    this.volume = volume;
    if (player == null)
      return;
    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
    if (control != null)
      control.setLevel(volume * 100 / 11);
  }

  /**
   * Starts the track, looping loops times (-1 for ever).
   */
  public void play(int loops) {
    if (player == null)
      return;
    try {
      player.setLoopCount(loops);
      player.start();
    } catch (Exception ex) {}
  }

  public void stop() {
    if (player == null)
      return;
    try {
      player.stop();
    } catch (Exception ex) {}
  }

  public void seek(long time) {
    if (player == null)
      return;
    try {
      player.setMediaTime(time);
    } catch (Exception ex) {}
  }

  /**
   * A short tone for a sound effect at the current volume.
   */
  public void tone(int note) {
    try {
      Manager.playTone(note, 80, volume * 100 / 11);
    } catch (Exception ex) {}
  }

  private void close() {
    if (player != null)
      player.close();
    player = null;
  }
}
