/**
 * The canvas as Scene reaches it: key mapping (NameEntryCanvas.mapKey) and the key lock of play.
 */
public abstract class GameCanvas extends NameEntryCanvas {
	/** While locked a pressed key stays latched until the stage consumes it. */
	public final void setLocked(boolean locked) {
		this.keyLocked = locked;
	}
}
