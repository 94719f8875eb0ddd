/*
 * Main menu screen, built as an implicit List whose entries come from the current language's
 * Strings, with one cached instance reused until Strings.language changes. Choosing an entry
 * matches its label text against the Strings values and asks MenuNavigator to show a screen; the
 * exit entry or exit command goes back.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener
{
    /**
     * Cached menu; title stores the language it was built for, not the displayed title.
     */
    private static MainMenu instance = null;
    private String title = "";
    private MenuHost listener = null;

    public static MainMenu getInstance(MenuHost l)
    {
        // A language change rebuilds the menu so labels and commands use the new strings.
        // Otherwise the existing instance and its first host are kept, and the l passed in now is
        // not used.
        if((instance == null) || (instance.title.compareTo(Strings.language) != 0))
        {
            instance = new MainMenu(l);
        }
        
        instance.title = Strings.language;
        return instance;
    }
    
    private MainMenu(MenuHost hostView)
    {
        super(Strings.appTitle, Choice.IMPLICIT);
        this.listener = hostView;
        appendItems();
        Command c = new Command(Strings.exit, Command.EXIT, 1);
        addCommand(c);
        // The OK command is also the select command, so choosing an entry reaches commandAction as
        // Command.OK.
        c = new Command(Strings.select, Command.OK, 1);     
        addCommand(c);
        setSelectCommand(c);
        setCommandListener(this);
    }
    
    private void appendItems()
    {
        String[] items =
        new String[]{Strings.newGame, Strings.resume,
                Strings.extras, Strings.exit};
        
        // Null labels are skipped, so entries missing in a language leave no gap.
        for(int i=0; i<items.length; i++)
            if(items[i] != null)
                append(items[i], null);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        int cType = c.getCommandType();
        if(cType == Command.ITEM || cType == Command.SCREEN ||
                cType == Command.OK)
        {
            //Item, make selection
            String action =
                    getString(getSelectedIndex());
            // Labels are compared by text in this order, so if two Strings values are equal the
            // earlier branch wins. The help branch asks the host which screen to show.
            if(action.compareTo(Strings.newGame) == 0)
            {
                MenuNavigator.show(3);
            }
            else if(action.compareTo(Strings.resume) == 0)
            {
                MenuNavigator.show(8);
            }
            else if(action.compareTo(Strings.cheats)
                    == 0)
            {
                MenuNavigator.show(3);
            }
            else if(action.compareTo(Strings.highScores) == 0)
            {
                MenuNavigator.show(11);
            }
            else if(action.compareTo(Strings.options) ==
                    0)
            {
                MenuNavigator.show(13);
            }
            else if(action.compareTo(Strings.help) ==
                    0)
            {
                MenuNavigator.show(this.listener.getHelpScreen());
            }
            else if(action.compareTo(Strings.extras) == 0)
            {
                MenuNavigator.show(18);
            }
            else if(action.compareTo(Strings.exit) ==
                    0)
            {
                MenuNavigator.back();
            }
        }
        else if(cType == Command.EXIT)
        {
            // The exit command returns to the previous screen, like the exit entry.
            MenuNavigator.back();
        }
    }
}
