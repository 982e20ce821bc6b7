/*
 * A full-screen canvas that owns the single MIDI player and turns key presses into action bit
 * flags. playMusic records a looping slot in GameCanvas2.musicSlot, and ensureMusic uses that slot
 * to restart a looping track that is no longer playing. hideNotify stops music, sets the suspend
 * and pause flags of GameCanvas2 and clears keys. showNotify clears the suspension and raises
 * restartMusic. paint draws nothing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends GameCanvas {

	// 音频
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;

	// 文字
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	// 定向
	public static final String[] dirKeys = {"4", "6"};

	public MainCanvas() {
		super(false);
		setFullScreenMode(true);

	}

	public void paint(Graphics g) {
	}

	// Restarts the selected music track if it should be playing but is not.
	public final boolean ensureMusic() {
		// Returns false only when a restart was tried and the player still is not started. With
		// music off or no looping slot, it reports true.
		if (musicEnabled && GameCanvas2.musicSlot != -1 && !isMusicPlaying()) {
			playMusic(GameCanvas2.musicSlot, true);

			if (!isMusicPlaying()) {
				return false;
			}

		}
		return true;
	}

	private static Player musicPlayer;

	private final boolean isMusicPlaying() {
		if (musicPlayer != null) {
			if (musicPlayer.getState() == Player.STARTED) {
				return true;
			}
		}

		return false;
	}


	public static final void playMusic(int slot, boolean loop) {
		// The slot is kept only for looping tracks, and is stored even when music is disabled, so
		// a one-shot track clears any pending restart.
		GameCanvas2.musicSlot = (loop ? slot : -1);

		if (!musicEnabled) {
			return;
		}

		try {
			stopMusic();
			// Track n is read from the resource "/n.mid". Any failure while loading or starting is
			// swallowed after stopMusic has closed the old player, so ensureMusic then finds no
			// started player.
			InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/" + slot + ".mid");
			musicPlayer = Manager.createPlayer(is, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(loop ? -1 : 1);
			musicPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static final void stopMusic() {
		try {
			if (musicPlayer != null) {

				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	public final void hideNotify() {
		GameCanvas2.suspended = true;
		GameCanvas2.pauseMenuRequested = true;
		GameCanvas2.pauseRequested = true;

		stopMusic();

		GameCanvas2.clearKeys();
	}

	public final void showNotify() {
		GameCanvas2.clearKeys();
		GameCanvas2.suspended = false;
		GameCanvas2.restartMusic = true;
	}

	public final int keyToAction(int keyCode) {

		// Checks run in order: two raw codes first, then the number keys, then the device's
		// game-action mapping. Each result is a single bit, and 32 means the key is unmapped.
		if (keyCode == -4) {
			return 256;
		}
		if (keyCode == -1) {
			return 128;
		}

		if (keyCode == KEY_NUM5) {
			return 64;
		}

		if (keyCode == KEY_NUM2) {
			return 2; // up
		}
		else if (keyCode == KEY_NUM8) {
			return 4; // down
		}
		else if (keyCode == KEY_NUM4) {
			return 8; // left
		}
		else if (keyCode == KEY_NUM6) {
			return 16; // right
		}

		else if (keyCode == KEY_NUM1) {
			return 512;
		}
		else if (keyCode == KEY_NUM3) {
			return 1024;
		}
		else if (keyCode == KEY_NUM7) {
			return 2048;
		}
		else if (keyCode == KEY_NUM9) {
			return 4096;
		}

		switch (getGameAction(keyCode)) {
			case RIGHT:
				return 16;

			case LEFT:
				return 8;

			case DOWN:
				return 4;

			case UP:
				return 2;

			case FIRE:
				return 64;
		}

		return 32;

	}

}
