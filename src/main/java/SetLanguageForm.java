/*
 * Lets the user pick Chinese or English for the main canvas, writing the choice into its nLanguage
 * field and then asking it to refresh its language. The form's own title and command labels follow
 * the current language, and either command returns to the canvas.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SetLanguageForm extends Form implements CommandListener{

	private final AboutCanvas m_main; 
	private final Display	m_Display;
	
	private Command 	okCommand = null,
						backCommand = null;
	
	private final ChoiceGroup cgtype = new ChoiceGroup("",Choice.EXCLUSIVE);
	
	public SetLanguageForm(AboutCanvas main, Display display){
		
		super("");
		m_main = main;
		m_Display = display;
		cgtype.append("中文",null);
		cgtype.append("English",null);
        append(cgtype);
        
        // nLanguage 0 means Chinese and preselects the first choice; any other value preselects
        // English.
        if(m_main.nLanguage == 0)
        {
        	cgtype.setSelectedIndex(0, true);
			setTitle("设置语言");
			okCommand = new Command("确定",Command.OK,1);
			backCommand = new Command("取消",Command.BACK,1);
		}
        else
        {
			cgtype.setSelectedIndex(1, true);
			setTitle("SetLanguage");
			okCommand = new Command("ok",Command.OK,1);
			backCommand = new Command("cancel",Command.BACK,1);
        }
        
		addCommand(okCommand);
		addCommand(backCommand);
		
		setCommandListener(this);
		
	}

	public void commandAction(Command c, Displayable d) {
		
        // Only OK changes the language, while Cancel goes straight back. nLanguage is set before
        // refreshlanguage is called, so the refresh sees the new value.
        if(c == okCommand)
        {
			if(cgtype.getSelectedIndex() == 0)
			{
				m_main.nLanguage = 0;
			}
			else
			{
				m_main.nLanguage = 1;
			}
			m_main.refreshlanguage();
        }
		
        m_Display.setCurrent(m_main);
		
	}
}
