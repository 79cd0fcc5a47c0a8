/*
 * Text form for entering a name. Pressing OK copies the entered text into editScreen's name field
 * and shows editScreen again, where paint displays the new name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form implements CommandListener
{
	private Graph graph;
	public final TextField nameField;
	/**
	 * Static, so every NameForm instance shares this one command object.
	 */
	private static Command okCommand = new Command("OK", Command.OK, 1);

	public NameForm(Graph graph)
	{
		super("Name");

		// Input is limited to 15 characters of any kind.
		nameField = new TextField("Имя", "", 15, TextField.ANY);

		this.graph = graph;

		append(nameField);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
			// Only OK is handled. The entered text is stored into editScreen's name before that
			// screen is shown.
			if (c == okCommand)
			{
				graph.editScreen.name = nameField.getString();
				Display.getDisplay(graph).setCurrent(graph.editScreen);
			}
	}
}
