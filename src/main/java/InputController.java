/*
 * Plays one MIDI track at a time from /music/<track>.mid, closing the previous player first;
 * currentTrack and currentLoop keep the last request made while unmuted.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: each track is the MIDI resource /music/track.mid.
 */
public final class InputController {

	static int currentTrack = 0;
	static int currentLoop = -1;
	static int muted = 0;
	static int volume = 60;
	private static Player player;

	/** Plays track loop times (-1 forever); nothing while muted. */
	static void play(int track, int loop)
	{
		if (muted != 0) {
			return;
		}
		stop();
		currentTrack = track;
		currentLoop = loop;
		try {
			player = Manager.createPlayer(InputController.class.getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loop);
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			// Without a volume control the track plays at the device's level.
			if (control != null) {
				control.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
			// A missing resource or unsupported format leaves no player, so stop has nothing to
			// close.
			player = null;
		}
	}

	static void stop()
	{
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
