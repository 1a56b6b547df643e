/*
 * Edits one entry of the parent list form's channelinfo array, chosen by index. The constructor
 * copies that entry into public fields with loadchannelinfo. It then builds text fields and choice
 * groups from those fields, labelled in Chinese or English by the main canvas's nLanguage.
 * Switching the connection type rebuilds the form with either a CloudSEE ID field or an address
 * and port pair. On a command the item values are read back by position. Only OK splits the ID
 * into group and number, writes the fields back with savechannelinfo and refreshes that list row,
 * and every command returns to the list form.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * 功能：设备设置类
 */
public class SettingForm extends Form implements CommandListener,ItemStateListener {

    /**
     * Position in parentlistform.channelinfo that loadchannelinfo reads and savechannelinfo
     * writes; it is also passed to refreshlst after OK.
     */
    private int					nIndex = 0;

	private final AboutCanvas 	parentCanvas;
    private final Display     	display;
    private final ListForm 		parentlistform;

    private Command        		okCommand = null,
                    			backCommand = null;



	/**
	 * These values are defaults only until loadchannelinfo, called in the constructor, overwrites
	 * them from the chosen channel entry.
	 */
	public String 	SvrAddr ="127.0.0.1";
	public int		SvrPort = 9101;
	public String 	User = "abc";
	public String 	Pswd = "123";
	public boolean	IsSv = true;
	public int		Chnl=1;
	public boolean	Flsh = false;

	/**
	 * Raw CloudSEE ID text as typed; on OK it is split into Group, the leading part up to the last
	 * letter, and Ystno, the number after it.
	 */
	public String ystno = "A0";
	private ChoiceGroup cgtype = null;
	public boolean useystno = true;
	public boolean IsYST = true;
	public String  Group="A";
	public int     Ystno = 0;

	/**
	 * Labels indexed by meaning: 0 is the connection-type label, which itemStateChanged also uses
	 * to recognise cgtype; 1 and 2 are the command labels; 3 to 13 label the choices and fields.
	 * Only the first 14 slots are filled.
	 */
	public String[] strMSG = new String[20];
	public String strName = "0";

    public SettingForm(AboutCanvas main, Display display, ListForm parentform, int index) {
        super(main.strSet);
        parentCanvas = main;
        this.display = display;
        parentlistform = parentform;
        nIndex = index;
        
        // nLanguage 0 selects the Chinese labels; any other value selects English.
        if(parentCanvas.nLanguage == 0)
        {
        	strMSG[0] = "连接方式:";
        	strMSG[1] = "确定";
        	strMSG[2] = "取消";
        	strMSG[3] = "使用云视通";
        	strMSG[4] = "使用IP";
        	strMSG[5] = "云视通号码";
        	strMSG[6] = "目的IP地址";
        	strMSG[7] = "目的端口";
        	strMSG[8] = "通道号";
        	strMSG[9] = "用户名";
        	strMSG[10] = "密码";
        	strMSG[11] = "保存密码";
        	strMSG[12] = "背景灯";
        	strMSG[13] = "视频源名称";
        	
        }
        else
        {
        	strMSG[0] = "Connect Type:";
        	strMSG[1] = "OK";
        	strMSG[2] = "Cancel";
        	strMSG[3] = "Use CloudSEE";
        	strMSG[4] = "Use IP and Port";
        	strMSG[5] = "CloudSEE ID";
        	strMSG[6] = "Source Address";
        	strMSG[7] = "Port";
        	strMSG[8] = "Channel";
        	strMSG[9] = "User";
        	strMSG[10] = "Password";
        	strMSG[11] = "Sava Password";
        	strMSG[12] = "Back Light";
        	strMSG[13] = "Video Source Name";
        }

		// cgtype is kept as a field because itemStateChanged and commandAction read its selection
		// after the constructor returns.
		cgtype = new ChoiceGroup(strMSG[0],Choice.EXCLUSIVE);
		okCommand = new Command(strMSG[1],Command.OK,1);
		backCommand = new Command(strMSG[2],Command.BACK,1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);

		setItemStateListener(this);
		// Must run before the items below are built, since their initial contents come from the
		// fields it fills.
		loadchannelinfo();

		TextField nameField = new TextField(strMSG[13],strName,256,TextField.ANY);
		append(nameField);

		// Raises a text field to at least 16 pixels tall when its preferred height is smaller; the
		// same check follows each field below.
		if(16 > nameField.getPreferredHeight())
			nameField.setPreferredSize(nameField.getPreferredWidth(),16);

		cgtype.append(strMSG[3],null);
		cgtype.append(strMSG[4],null);
		append(cgtype);
		
		if(IsYST)
			cgtype.setSelectedIndex(0, true);
		else
			cgtype.setSelectedIndex(1, true);
		
		// Item order decides the indices commandAction reads: 0 name, 1 cgtype, then for CloudSEE
		// 2 ID, 3 channel, 4 user, 5 password, 6 save-password, 7 back light; for IP 2 address, 3
		// port, 4 channel, 5 user, 6 password, 7 and 8 the two check boxes.
		if (cgtype.getSelectedIndex() == 0)
		{
			TextField svrField = new TextField(strMSG[5],ystno,256,TextField.ANY );
			append(svrField);
			if(16 > svrField.getPreferredHeight())  
				svrField.setPreferredSize(svrField.getPreferredWidth(),16);
		}
		else
		{

			TextField svrField = new TextField(strMSG[6],SvrAddr,256, TextField.URL);
			append(svrField);
			if(16 > svrField.getPreferredHeight())  
				svrField.setPreferredSize(svrField.getPreferredWidth(),16);

			// NUMERIC with a maximum of five characters, so the port text holds at most five
			// digits, such as 65535.
			TextField svrField1 = new TextField(strMSG[7],String.valueOf(SvrPort),5, TextField.NUMERIC);
			append(svrField1);
			if(16 > svrField1.getPreferredHeight())  
				svrField1.setPreferredSize(svrField1.getPreferredWidth(),16);
		}
		
		// The channel text is limited to two characters, so values up to 99 fit.
		TextField chnlField = new TextField(strMSG[8],String.valueOf(Chnl),2,TextField.NUMERIC);
		append(chnlField);
		if(16 > chnlField.getPreferredHeight())  
			chnlField.setPreferredSize(chnlField.getPreferredWidth(),16);
		
		TextField userField = new TextField(strMSG[9],User,256,TextField.ANY );
		append(userField);
		if(16 > userField.getPreferredHeight())  
			userField.setPreferredSize(userField.getPreferredWidth(),16);
		
		TextField pswdField = new TextField(strMSG[10],Pswd,256,TextField.PASSWORD);
		append(pswdField);
		if(16 > pswdField.getPreferredHeight())  
			pswdField.setPreferredSize(pswdField.getPreferredWidth(),16);

		// A MULTIPLE group with a single entry works as a check box, and commandAction reads it
		// back with isSelected(0).
		ChoiceGroup cgsv=new ChoiceGroup(null,Choice.MULTIPLE);
        cgsv.append(strMSG[11],null);
        cgsv.setSelectedIndex(0,IsSv);
        append(cgsv);
        
        
        
		ChoiceGroup cgflsh=new ChoiceGroup(null,Choice.MULTIPLE);
        cgflsh.append(strMSG[12],null);
        cgflsh.setSelectedIndex(0,Flsh);
        append(cgflsh);
	}

	/**
	 * Rebuilds the whole form when the connection type changes, keeping the item order
	 * commandAction expects. The rebuilt fields are filled from the current field values, so text
	 * typed but not yet read back by commandAction is not carried over.
	 */
	public void itemStateChanged(Item item)
	{
   	 	String label = item.getLabel();
   	 	
		// Other items also report changes here; only the item whose label equals strMSG[0], that
		// is cgtype, triggers a rebuild, and a null label such as the check boxes' is skipped.
		if(label != null && label.equals(strMSG[0])) {
			
			if(cgtype.getSelectedIndex() == 0)
			{
				// deleteAll detaches cgtype too, so it is appended again in second position after
				// the name field.
				deleteAll();
				TextField nameField = new TextField(strMSG[13],strName,256,TextField.ANY);
				append(nameField);

				if(16 > nameField.getPreferredHeight())
					nameField.setPreferredSize(nameField.getPreferredWidth(),16);
				
				append(cgtype);
				
				TextField svrField = new TextField(strMSG[5],ystno,256,TextField.ANY );
				append(svrField);
				if(16 > svrField.getPreferredHeight())  
					svrField.setPreferredSize(svrField.getPreferredWidth(),16);
				
				TextField chnlField = new TextField(strMSG[8],String.valueOf(Chnl),2,TextField.NUMERIC);
				append(chnlField);
				if(16 > chnlField.getPreferredHeight())  
					chnlField.setPreferredSize(chnlField.getPreferredWidth(),16);

				
				TextField userField = new TextField(strMSG[9],User,256,TextField.ANY );
				append(userField);
				if(16 > userField.getPreferredHeight())  
					userField.setPreferredSize(userField.getPreferredWidth(),16);
				
				TextField pswdField = new TextField(strMSG[10],Pswd,256,TextField.PASSWORD);
				append(pswdField);
				if(16 > pswdField.getPreferredHeight())  
					pswdField.setPreferredSize(pswdField.getPreferredWidth(),16);

				ChoiceGroup cgsv=new ChoiceGroup(null,Choice.MULTIPLE);
		        cgsv.append(strMSG[11],null);
		        cgsv.setSelectedIndex(0,IsSv);
		        append(cgsv);
		        
				ChoiceGroup cgflsh=new ChoiceGroup(null,Choice.MULTIPLE);
		        cgflsh.append(strMSG[12],null);
		        cgflsh.setSelectedIndex(0,Flsh);
		        append(cgflsh);
			}
			else
			{
				deleteAll();
				TextField nameField = new TextField(strMSG[13],strName,256,TextField.ANY);
				append(nameField);

				if(16 > nameField.getPreferredHeight())
					nameField.setPreferredSize(nameField.getPreferredWidth(),16);
				
				append(cgtype);

				// Re-asserts the IP choice on cgtype after it has been appended again.
				cgtype.setSelectedIndex(1, true);
				
				TextField svrField = new TextField(strMSG[6],SvrAddr,256, TextField.URL);
				append(svrField);
				if(16 > svrField.getPreferredHeight())  
					svrField.setPreferredSize(svrField.getPreferredWidth(),16);

				TextField svrField1 = new TextField(strMSG[7],String.valueOf(SvrPort),5, TextField.NUMERIC);
				append(svrField1);
				if(16 > svrField1.getPreferredHeight())  
					svrField1.setPreferredSize(svrField1.getPreferredWidth(),16);
				
				TextField chnlField = new TextField(strMSG[8],String.valueOf(Chnl),2,TextField.NUMERIC);
				append(chnlField);
				if(16 > chnlField.getPreferredHeight())  
					chnlField.setPreferredSize(chnlField.getPreferredWidth(),16);
				
				TextField userField = new TextField(strMSG[9],User,256,TextField.ANY );
				append(userField);
				if(16 > userField.getPreferredHeight())  
					userField.setPreferredSize(userField.getPreferredWidth(),16);
				
				TextField pswdField = new TextField(strMSG[10],Pswd,256,TextField.PASSWORD);
				append(pswdField);
				if(16 > pswdField.getPreferredHeight())  
					pswdField.setPreferredSize(pswdField.getPreferredWidth(),16);

				ChoiceGroup cgsv=new ChoiceGroup(null,Choice.MULTIPLE);
		        cgsv.append(strMSG[11],null);
		        cgsv.setSelectedIndex(0,IsSv);
		        append(cgsv);
		        
				ChoiceGroup cgflsh=new ChoiceGroup(null,Choice.MULTIPLE);
		        cgflsh.append(strMSG[12],null);
		        cgflsh.setSelectedIndex(0,Flsh);
		        append(cgflsh);
	        
			}
		}
	}

	public void commandAction(Command c, Displayable d) {

		// Reads every item back into the fields for both commands, casting by position, so these
		// indices must match the layout built by the constructor and itemStateChanged.
		strName = ((TextField) this.get(0)).getString();	
	    if(cgtype.getSelectedIndex() == 0)
	    {
			ystno = ((TextField) this.get(2)).getString();	
			try{
				// A channel or port that fails to parse, including an empty field, leaves the
				// previous value unchanged.
				Chnl = Integer.parseInt(((TextField) this.get(3)).getString());
			}catch(NumberFormatException e){}
			User = ((TextField)this.get(4)).getString();	
			Pswd = ((TextField) this.get(5)).getString();
	    	IsSv = ((ChoiceGroup)this.get(6)).isSelected(0);	
	    	Flsh = ((ChoiceGroup)this.get(7)).isSelected(0);	
	    }
	    else
	    {
			SvrAddr = ((TextField) this.get(2)).getString();
			try{
				SvrPort = Integer.parseInt(((TextField) this.get(3)).getString());
			}catch(NumberFormatException e){}
			try{
				Chnl = Integer.parseInt(((TextField) this.get(4)).getString());
			}catch(NumberFormatException e){}
			User = ((TextField)this.get(5)).getString();	
			Pswd = ((TextField) this.get(6)).getString();
	    	IsSv = ((ChoiceGroup)this.get(7)).isSelected(0);	
	    	Flsh = ((ChoiceGroup)this.get(8)).isSelected(0);	

	    }

	    // Only OK commits: Cancel still updates this form's own fields above but never calls
	    // savechannelinfo, so the channel entry is left as it was.
	    if (c == okCommand) {
	    	
	    	if(cgtype.getSelectedIndex() == 0)
	    	{
	    		IsYST = true;
	    		// An empty ID resets Ystno to 0 and leaves Group as it was.
	    		if(ystno.length() > 0)
	    		{
	    			byte tmp[] = ystno.getBytes();
	    			int i = 0,j=-1;
	    			// the group prefix ends at the last letter in the number
	    			for(i = 0;i < ystno.length();i++)
	    			{
	    				if(tmp[i] >= 65 && tmp[i] <= 122)
	    					j = i;
	    			}
	    			
	    			try{
	    				// Example: "AB123" gives j = 1, so Ystno = 123 and Group = "AB"; "A0"
	    				// gives Ystno 0 and Group "A". With no letter, j stays -1, Group becomes
	    				// empty and the whole text is parsed. If the text ends in a letter,
	    				// parsing the empty tail throws before Group is set, so Ystno becomes 0
	    				// and Group keeps its old value.
	    				Ystno = Integer.parseInt(ystno.substring(j+1));
	    				Group = ystno.substring(0,j+1);
	    			}
	    			catch(Exception e)
	    			{
	    				Ystno = 0;
	    			}
	    		}
	    		else
	    			Ystno = 0;
	    	}
	    	else
	    	{
	    		IsYST = false;
	    	}
	    	
	        // The entry is saved before refreshlst is called with the same index.
	        savechannelinfo();
	        parentlistform.refreshlst(nIndex);
	    }

	    // Every command returns to the list form, whether or not anything was saved.
	    display.setCurrent(parentlistform);
	}

    /**
     * Copies the channel entry at nIndex into this form's fields; useystno is carried through
     * unchanged by this class.
     */
    public void loadchannelinfo() {

		strName = parentlistform.channelinfo[nIndex].strName;
		SvrAddr = parentlistform.channelinfo[nIndex].SvrAddr;
		SvrPort = parentlistform.channelinfo[nIndex].SvrPort;
		User = parentlistform.channelinfo[nIndex].User;
		Pswd = parentlistform.channelinfo[nIndex].Pswd;
		IsSv = parentlistform.channelinfo[nIndex].IsSv;
		Chnl = parentlistform.channelinfo[nIndex].Chnl;
		Flsh = parentlistform.channelinfo[nIndex].Flsh;

		ystno = parentlistform.channelinfo[nIndex].ystno;
		useystno = parentlistform.channelinfo[nIndex].useystno;
		IsYST = parentlistform.channelinfo[nIndex].IsYST;
		Group = parentlistform.channelinfo[nIndex].Group;
		Ystno = parentlistform.channelinfo[nIndex].Ystno;
    }

    /**
     * Mirror of loadchannelinfo: writes each field back into the same channelinfo entry.
     */
    public void savechannelinfo() {

		parentlistform.channelinfo[nIndex].strName = strName;
		parentlistform.channelinfo[nIndex].SvrAddr = SvrAddr;
		parentlistform.channelinfo[nIndex].SvrPort = SvrPort;
		parentlistform.channelinfo[nIndex].User = User;
		parentlistform.channelinfo[nIndex].Pswd = Pswd;
		parentlistform.channelinfo[nIndex].IsSv = IsSv;
		parentlistform.channelinfo[nIndex].Chnl = Chnl;
		parentlistform.channelinfo[nIndex].Flsh = Flsh;
		
		parentlistform.channelinfo[nIndex].ystno = ystno;
		parentlistform.channelinfo[nIndex].useystno = useystno;
		parentlistform.channelinfo[nIndex].IsYST = IsYST;
		parentlistform.channelinfo[nIndex].Group = Group;
		parentlistform.channelinfo[nIndex].Ystno = Ystno;

    }


}
