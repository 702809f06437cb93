/*
 * Implicit-list main menu that sends each selection to the game, top score, instructions, about or
 * quit actions of the Rapids app. It is also the command listener for the Instructions and About
 * forms it builds. Entries are rebuilt from menuItems according to the expired flag, so a
 * selection is mapped back to its fixed index by its text rather than by its list position. The
 * Back command on either form returns through app.showMenu().
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener
{
    private Rapids app;
    private Display display;

    Command backCommand = new Command("Back", Command.BACK, 0);

    /**
     * Labels are indexed by the INDEX_ constants, so their order must match those values;
     * buildMenu and commandAction both look entries up by index.
     */
    String[] menuItems =
    {
      "Start", "Top Score", "Instructions", "About", "Quit", "Expired"  
    };
        
    public static final int INDEX_START = 0;
    public static final int INDEX_TOP_SCORE = 1;
    public static final int INDEX_INSTRUCTIONS = 2;
    public static final int INDEX_ABOUT = 3;
    public static final int INDEX_QUIT = 4;
    public static final int INDEX_EXPIRED = 5;
    
    /**
     * When true, the menu offers only the Expired and Quit entries.
     */
    private boolean expired = false;
   
    public MainMenu(Rapids app, Display display)
    {
      super("Main Menu", List.IMPLICIT);
      
      this.display = display;
      this.app = app;

      buildMenu();
           
      setCommandListener(this);
    }
    
    /**
     * Changing the flag rebuilds the visible entries straight away, so the list never shows items
     * from the previous mode.
     */
    public void setExpired(boolean b)
    {
      expired = b;     
      
      buildMenu();
    }
    
    public void showInstructions()
    {
        Form instructions = new Form("Instructions");
      
        instructions.append("As you ride down the river you must guide your rubber tube through a series of gates in the fastest time to score maximum points.\n" +
        "Steer clear of the sharks and broken bottles to avoid puncturing your tube and collect beach balls to gain extra time.\n" +
        "To paddle left use keys 1 & 4. To paddle right use keys 3 & 6.");
        
        instructions.addCommand(backCommand);
        instructions.setCommandListener(this);
        
        display.setCurrent(instructions);
    }
    
	public void showAbout()
	{
        Form about = new Form("About");
        
        about.append(app.appName + " (" + app.version + ")\n");
      
        // A null licensee selects the non-commercial notice; otherwise the licensee's name is
        // appended to the distribution notice.
        if (app.licensee == null)
          about.append("Copyright Northwind Studio 2002. All rights reserved. For non-commercial use only. info@northwind.example");
        else  
          about.append("Copyright Northwind Studio 2002. All rights reserved. Distributed under licence by " + app.licensee + ".");
        
        about.addCommand(backCommand);
        about.setCommandListener(this);
        
        display.setCurrent(about);
	}
	  
    /**
     * Appends labels in menu order. In expired mode, for example, position 0 is Expired and
     * position 1 is Quit, which is why list positions cannot be used as INDEX_ values.
     */
    private void buildMenu()
    {
      // Clear any previous entries before rebuilding
      while (size() > 0)
        delete(0);

      if (expired)
      {
        append(menuItems[INDEX_EXPIRED], null);
        append(menuItems[INDEX_QUIT], null);
      } 
      else 
      {
        append(menuItems[INDEX_START], null);
        append(menuItems[INDEX_TOP_SCORE], null);
        append(menuItems[INDEX_INSTRUCTIONS], null);
        append(menuItems[INDEX_ABOUT], null);
        append(menuItems[INDEX_QUIT], null);      
      }
    }
  
    /**
     * Back from a form goes to the menu. Any other command, including the list's implicit select,
     * is treated as choosing the highlighted entry.
     */
    public void commandAction(Command command, Displayable screen)
    {
      if (command == backCommand)
      {
        app.showMenu();
      }
      else
      {
        int index = this.getSelectedIndex();
          
        String item = this.getString(index);
        
        // Searches menuItems for the element that is the same String reference as the selected
        // entry and switches on its index. The loop has no bound of its own and leaves through the
        // break that follows the switch.
        for (int i = 0; ; i++)
        {
          if (menuItems[i] == item)
          {
            switch(i)
            {
              case INDEX_START:
                // The first Start creates the PlayCanvas; later ones reuse it and call
                // startLevel() before it is shown.
                if (app.game == null)
                  app.game = new PlayCanvas(app);
                else
                  app.game.startLevel();
                  
                display.setCurrent(app.game);
                
                System.gc();
                break;
                
              case INDEX_TOP_SCORE:
                app.showTopScore(app.menu, 2000);
                break;
                
              case INDEX_INSTRUCTIONS:
                showInstructions();
                break;
                  
              case INDEX_ABOUT:
                showAbout();
                break;              
                
              // Selecting Expired deliberately leaves the menu as it is; only Quit does anything
              // in expired mode.
              case INDEX_EXPIRED:
                // No action
                break;
                
              case INDEX_QUIT:
                
                app.exitSelected();
                break;                
            }
            break;
          }
        }         
      }
    }
}
