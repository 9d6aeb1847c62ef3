/*
 * Wraps one shared MIDI Player for background music, created by getInstance with the first canvas
 * passed. playTrack replaces the player only when the track changes or none is loaded, caches the
 * VolumeControl in a static field and applies volumeLevel. prepare loads through openPlayer, which
 * keeps any existing player, and stop closes and clears it so the next load starts afresh.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	
	static MidiPlayer instance = null;

	GameCanvas canvas;

	Player player = null;
	
	static VolumeControl volumeControl;
	
	/**
	 * Applied as volumeLevel*20, so the default 4 sets level 80 of VolumeControl's 0-100 range.
	 */
	static int volumeLevel = 4;
	
	int currentTrack = -1;
	
	public static MidiPlayer getInstance(GameCanvas c) {
		if (instance == null) {
			instance = new MidiPlayer(c);
		}
		return instance;
	}
	
	public void prepare(int musicTrack) {
		String path = "";
		switch (musicTrack) {
		case 0:
			path = "/mainmenu.mid";
			break;
		case 1:
			path = "/fight.mid";
			break;
		case 2:
			path = "/mainmenu.mid";
			break;
		}
		player = openPlayer(path);
		if (player != null) {
			player.setLoopCount(-1);
			try {
				player.realize();
				player.prefetch();
			} catch (MediaException e) {

			}
		}
	}

	Player openPlayer(String resourceName) {
		Player p = null;
		if (player == null) {
			try {
				InputStream mis = canvas.midlet.getClass().getResourceAsStream(resourceName);
				try {
					p = Manager.createPlayer(mis, "audio/midi");
				} finally {
					mis.close();
				}
			} catch (Exception e) {
			}
			return p;
		}
		// An open player is returned as is, so prepare cannot swap tracks until stop clears it.
		return player;
	}

	public MidiPlayer(GameCanvas c) {
		canvas = c;
	}

	public void play() {
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {

			}
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (MediaException e) {

			}
		}
	}
	
	public void playTrack(int track) {
		if (!GameScreen.musicEnabled) {
			return;
		}
		try {
			// reload only when nothing is loaded yet or a different track is requested
			if (currentTrack == -1 || (track != -1 && track != currentTrack) || player == null) {
				stop();
				
				// -1 keeps the current track, or picks track 1 when none was chosen yet.
				if (track != -1) {
					currentTrack = track;
				} else if (currentTrack == -1) {
					currentTrack = 1;
				}
				String path = "";
				switch (currentTrack) {
				case 0:
					path = "/01.mid";
					break;
				case 1:
					path = "/01.mid";
					break;
				case 2:
					path = "/02.mid";
					break;
				case 3:
					path = "/g/7.mid";
					break;
				}
				InputStream mis = canvas.midlet.getClass().getResourceAsStream(path);
				try {
					player = Manager.createPlayer(mis, "audio/midi");
					if (player != null) {
						// Track 3 plays once; every other track loops without end.
						if (currentTrack == 3) {
							player.setLoopCount(1);
						} else {
							player.setLoopCount(-1);
						}
						player.realize();
						player.prefetch();
						volumeControl = (VolumeControl) player.getControl("VolumeControl");
					}
				} finally {
					mis.close();
				}
			}
			// Runs on every call, so a repeated request restarts the current player at the current
			// volume; any failure is ignored.
			volumeControl.setLevel(volumeLevel*20);
			player.start();
		} catch (Exception e) {
		}
	}
	
	public void setLoopCount(int count) {
		if (player != null) {
			try {
				// A started MMAPI player rejects loop-count changes; that exception is swallowed.
				player.setLoopCount(count);
			} catch (Exception e) {
			}
		}
	}
	
	void resume() {
		if (player != null) {
			try {
				// Stopping and restarting reapplies volumeLevel; start continues from the stopped
				// position.
				player.stop();
				volumeControl.setLevel(volumeLevel*20);
				player.start();
			} catch (MediaException e) {
				
			}
		}
	}
	
}
