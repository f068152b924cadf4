import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//------------------------------------------------------------------------------
/**
 * SoundPlayer - MobilePet.
 * Separate Thread for sound playback
 *
 */
public final class SoundPlayer implements Runnable {
	
	// Attributes/Properties:
	private String loadedSource = ""; // Cache the currently loaded source
	private String loadedType = ""; // Cache the currently loaded type

	// Attributes/Properties:
	private String source = ""; // Sound source name
	private String mimeType = "audio/x-wav"; // Default WAV
	private boolean preloadOnly = false;
	private boolean gcOnRelease = true;

	// The player instance:
	private Player player = null;
	private Thread playThread = null;
	
	// Public methods:
	/**
	 * Play sound source
	 *
	 * @param source sound source
	 * @param mime sound type
	 * @return boolean
	 */
	public final synchronized boolean play(String source, String mime) {
		String supportedMime;
		if ((supportedMime = findSupportedMimeType(mime)) == null) {
			System.out.println("Unsupported mime-type: " + mime);
			preloadOnly = false;
			return false;
		}
		// New source defaults:
		this.source = source;
		this.mimeType = supportedMime;

		// Load arguments have changed:
		release(false);

		// Set up the thread:
		playThread = new Thread(this);
		// Each call starts a new thread. play, preload and run are synchronized, so one at a
		// time uses the player.
		playThread.start();

		// Done:
		return true;
	}

	/**
	 * Preloads the source
	 *
	 * @param source sound source
	 * @param mime sound type
	 * @return the result of the play call
	 * @see SoundPlayer/play(String, String)
	 */
	public final synchronized boolean preload(String source, String mime) {
		// run() clears the flag on its preload path, also when the preload fails, and play()
		// clears it for a type it can't play.
		preloadOnly = true;
		return play(source, mime);
	}
	
	/// Thread:
	public final synchronized void run() {
		try {
			if (preloadOnly) {
				if (!source.equals(loadedSource)) {
					openPlayer();
					player.realize();
					player.prefetch();
				}
				preloadOnly = false;
				return;
			}
			// A different source than the one loaded: open, realize and start once, leaving the
			// new player cached for the next call.
			if (!source.equals(loadedSource)) {
				openPlayer();
				player.realize();
				player.start();
				return;
			}
			// Same source again: MIDI players are rewound before replay, and a failed rewind is
			// ignored so start still runs.
			if (loadedType.equals("audio/midi")
					|| loadedType.equals("audio/mid")) {
				try {
					player.setMediaTime(-1);
				} catch (Exception e) {}
			}
			player.start();
		} catch (Exception ex) {
			preloadOnly = false;
			// Any failure while loading or starting discards the player so the next call opens it
			// again.
			loadedSource = "";
			loadedType = "";
			if (player != null) {
				try {
					player.stop();
				} catch (MediaException e) {}
				player.deallocate();
				player.close();
				player = null;
				if (gcOnRelease) {
					System.gc();
				}
			}
		}
	}
	
	/// Internal:
	private void openPlayer() {
		try {
			// On failure player stays null, loadedSource is unchanged and the exception is
			// swallowed, so run() then throws on realize and its own handler cleans up.
			player = Manager.createPlayer(getClass().getResourceAsStream(source), mimeType);
			player.setLoopCount(1);
			loadedSource = source;
			loadedType = mimeType;
		} catch (Exception ex) {
			if (player != null) {
				try {
					player.stop();
				} catch (MediaException e) {}
				player.deallocate();
				player.close();
				player = null;
				if (gcOnRelease) {
					System.gc();
				}
			}
		}
	}

	// Release resources:
	private void release(boolean force) {
		try {
			if (player != null) {
				// Only a changed source or force releases the cached player; replaying the loaded
				// source keeps it open.
				if (!source.equals(loadedSource) || force) {
					try {
						player.stop();
					} catch (MediaException e) {}
					player.deallocate();
					player.close();
					player = null;
					loadedSource = "";
					loadedType = "";
					if (gcOnRelease) {
						System.gc();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	private static String findSupportedMimeType(String mime) {
		// Throws on a null mime. The exact match comes first, then one known alias per type, e.g.
		// "audio/mpeg" falls back to "audio/mp3".
		mime = mime.toLowerCase().trim();
		// First check for exact match - 100% compatibility:
		String[] types = Manager.getSupportedContentTypes(null);
		int i;
		for (i = 0; i < types.length; i++) {
			if (mime.equals(types[i])) {
				return types[i];
			}
		}
		// Check for other matches:
		for (i = 0; i < types.length; i++) {
			if (mime.equals("audio/mpeg")) {
				if (types[i].equals("audio/mp3") || types[i].equals("audio/mpeg3")
					|| types[i].equals("audio/x-mpeg")) {
					return types[i];
				}
			}
			else if (mime.equals("audio/x-wav")) {
				if (types[i].equals("audio/wav")) {
					return types[i];
				}
			}
			else if (mime.equals("audio/midi")) {
				if (types[i].equals("audio/mid") || 
						types[i].equals("audio/x-midi")) {
					return types[i];
				}
			}
			else if (mime.equals("audio/amr")) {
				if (types[i].equals("audio/amr-wb")) {
					return types[i];
				}
			}
			else if (mime.equals("audio/x-smaf")) {
				if (types[i].equals("audio/mmf") ||
						types[i].equals("audio/x-mmf")) {
					return types[i];
				}
			}
		}
		// No supported format found:
		return null;
	}
}
// EOF
