/**
 * The host MainMenu is built for; it names the screen id of the help item.
 */
public interface MenuHost {
	int getHelpScreen();
}
