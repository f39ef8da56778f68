import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends AudioBase {

	int trackCount;

	//Players, and other important variables
	Player[] players;
	int currentTrack = -1;
	int loopCount;
	boolean keepAlive;
	
	Vector events = new Vector();

	//Volume controls, and other important variables
	VolumeControl[] volumeControls;
	private int volume = 0;
	public boolean enabled = true;

	private int playerType = -1;
	// 0: Wave
	// 1: MIDI
	// 2: MP3
	// 3: AMR
	// 4: Generic

	final void createPlayer(int track) {

		InputStream istr = null;
		try {
			if (track >= 0 && track < trackCount) {

				if (sourceNames[track] == null) { return; }
	
				// Get extension (for MIDI / MP3 / AMR detection)
				String ext = sourceNames[track].toLowerCase().substring(
					sourceNames[track].lastIndexOf('.') + 1);
				// playerType keeps its last value when the extension matches none of these, so an
				// unknown name reuses the type of the previously loaded track, or stays -1 on
				// first use.
				if (ext.compareTo("wav") == 0) {
					playerType = 0;
				}
				if (ext.compareTo("mid") == 0 || ext.compareTo("midi") == 0) {
					playerType = 1;
				}
				if (ext.compareTo("mp3") == 0) {
					playerType = 2;
				}
				if (ext.compareTo("amr") == 0) {
					playerType = 3;
				}

				if (players[track] == null) {
					// MIME subtypes, indexed by player type
					String[] audioExt = {"x-wav", "midi", "mpeg", "amr", "gen"};
				
					// With playerType still -1 this index throws, and the outer catch leaves
					// players[track] null, so play() later swallows exceptions on every call for
					// that track.
					String type = "audio/" + audioExt[playerType];
				
					istr = openStream(sourceNames[track]);
					// Only wave, MIDI, MP3 and AMR create a player; the generic type leaves
					// players[track] null here, and its stream is closed.
					switch (playerType) {
						case 0:
						case 1:
						case 2:
						case 3:
							players[track] = Manager.createPlayer(istr, type);
							break;
						default:
							break;
					}
					if (players[track] == null) { istr.close(); }
				}
			}
		} catch (Exception e) {
			// Never throw an error, sound is not that important
			try { istr.close(); } catch (Exception e2) { }
		}
	}

	private void releasePlayer(int track) {
		
		if (track >= 0 && track < trackCount && players[track] != null) {
			try {
				players[track].deallocate();	
				Thread.yield();
			} catch (Exception e) { }
			try {
				players[track].close();
				Thread.yield();
			} catch (Exception e) { }
			players[track] = null;
			volumeControls[track] = null;
		}
	}

	public final void play(int track, int loopCount) {

		//Check to see if the sound should still be enabled, and if it's a valid track;
		if (!enabled || track < 0 || track >= trackCount) {
			// Track and loop count are still recorded while disabled, so toggleEnabled() can
			// resume the same request once sound is turned back on.
			currentTrack = track;
			this.loopCount = loopCount;
			return;
		}

		// A loop count of 0 means loop forever
		if (loopCount == 0) { loopCount = -1; }

		//Stop any previous music from playing
		int oldTrack = currentTrack;
		// Stopping first is needed because the old player may be released next, and a playing
		// player should be stopped before it is closed.
		stop(oldTrack);

		// Remove the old track player from memory, unless players are kept alive
		if (currentTrack != track  &&  !isKeepAlive()) { releasePlayer(oldTrack); }

		//Create the player for the new track
		createPlayer(track);

		int playerState = 0;
		try { playerState = players[track].getState(); } catch (Exception e) { }
		// No case has a break after the volume step, so an unrealized wave or MIDI player falls
		// through and is also prefetched in the same call, while MP3 and AMR stop once realized.
		switch (playerType) {
			case 0:		// Wave
				switch (playerState) {
					case Player.UNREALIZED:
						try {
							players[track].realize();
							// These loops busy-wait until the state changes; if realize() throws,
							// the exception leaves the loop and the volume step still runs.
							while (players[track].getState() != Player.REALIZED) { Thread.yield(); }
						} catch (Exception e) { }

						try {
							if (volumeControls[track] == null)
								volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
							// The control is cached per track and set to the last stored volume,
							// so a newly realized player starts at the current level.
							volumeControls[track].setLevel(volume);
						} catch (Exception e)	{ }
					case Player.REALIZED:
						try {
							players[track].prefetch();
							while (players[track].getState() != Player.PREFETCHED) { Thread.yield(); }
						} catch (Exception e)	{ }
						break;
					default:
						break;
				}
				break;
			case 1:		// MIDI
				switch (playerState) {
					case Player.UNREALIZED:
						try {
							players[track].realize();
							while (players[track].getState() != Player.REALIZED) { Thread.yield(); }
						} catch (Exception e) { }

						try {
							if (volumeControls[track] == null)
								volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
							volumeControls[track].setLevel(volume);
						} catch (Exception e)	{ }
					case Player.REALIZED:
						try {
							players[track].prefetch();
							while (players[track].getState() != Player.PREFETCHED) { Thread.yield(); }
						} catch (Exception e)	{ }
						break;
					default:
						break;
				}
				break;
			case 2:		// MP3
				switch (playerState) {
					case Player.UNREALIZED:
						try {
							players[track].realize();
							while (players[track].getState() != Player.REALIZED) { Thread.yield(); }
						} catch (Exception e) { }
	
						try {
							if (volumeControls[track] == null)
								volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
							volumeControls[track].setLevel(volume);
						} catch (Exception e)	{ }
					case Player.REALIZED:
					default:
						break;
				}
				break;
			case 3:		// AMR
				switch (playerState) {
					case Player.UNREALIZED:
						try {
							players[track].realize();
							while (players[track].getState() != Player.REALIZED) { Thread.yield(); }
						} catch (Exception e) { }
	
						try {
							if (volumeControls[track] == null)
								volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
							volumeControls[track].setLevel(volume);
						} catch (Exception e)	{ }
					case Player.REALIZED:
						// AMR never prefetches
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		
		// MEDIA_TIME -1 is not a valid position for most players, and any resulting exception is
		// ignored.
		try { if (playerType != 4) { players[track].setLoopCount(loopCount); } } catch (Exception e) { }
		switch (playerType) {
			case 1:		// MIDI
				// MIDI alone is rewound before starting; other types resume from wherever they
				// stopped when kept alive.
				try { players[track].setMediaTime(-1); } catch (Exception e) { }
				break;
			default:
				break;
		}
		
		
		// A player kept alive was realized at the volume of that time: it takes the current one.
		try { volumeControls[track].setLevel(volume); } catch (Exception e) { }
		try {
			players[track].start();
			Thread.yield();
			System.currentTimeMillis();
		} catch (Exception e)	{ }

		// Store track and loop count
		currentTrack = track;
		this.loopCount = loopCount;
	}

	final void stop(int track) {
		try {
			//Stop any music that is currently playing
			if (enabled && track >= 0 && track < trackCount) { 
	
				if (players[track] != null) {
					players[track].stop();
					Thread.yield();
					// Without keepAlive every stop frees the player, so the next play() rebuilds
					// it from the stream.
					if (!isKeepAlive()) { releasePlayer(track); }
				}
			}
		} catch (Exception e) { }
	}

	public final void setVolume(int volume) {

		this.volume = volume;
		// The value is clamped to 0-100, the range VolumeControl.setLevel accepts, before it is
		// stored.
		if (this.volume < 0) { this.volume = 0; }
		if (this.volume > 100) { this.volume = 100; }

		if (currentTrack >= 0 && currentTrack < trackCount && volumeControls[currentTrack] != null) {
			try {
				volumeControls[currentTrack].setLevel(this.volume);
				Thread.yield();
			} catch (Exception e)  { }
		}
	}

	private boolean isKeepAlive() {
		if (keepAlive) {
			return true;
		} else {
			return false;
		}
	}

	public final void queueEvent(int track, int loop, int time) {

		if (track >= 0 && track < trackCount) {

			// Each event takes three consecutive entries: absolute time from ticks, track, then
			// loop count; readers must keep that order.
			events.addElement( new Integer(ticks + time) );
			events.addElement( new Integer(track) );
			events.addElement( new Integer(loop) );
		}
	}

	public final void reset() {

		stop(currentTrack);
		events.removeAllElements();
	}
	
	//Toggles sound between on and off
	public final void toggleEnabled()
	{
		if (enabled) stop( currentTrack );
		enabled = !enabled;
		// Replays the last requested track, which may be -1 if nothing was played yet, and then
		// play() only records it.
		if( enabled ) play(currentTrack, loopCount);
	}	

}
