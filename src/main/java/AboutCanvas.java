/*
 * Shows the app's start screen, a logo centred on a white canvas, with Next, Language, About and
 * Exit commands whose labels are Chinese when nLanguage is 0 and English otherwise. The language
 * choice is kept as one decimal-text record in the "LanguageRS" record store. The constructor
 * calls loadRecord before it builds the labels, and refreshlanguage saves the value with
 * saveRecord and then rebuilds the commands. commandAction opens a new ListForm or SetLanguageForm
 * (each given this canvas), shows a version alert, or shuts the MIDlet down. It uses
 * midlet.display, which startApp assigns.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AboutCanvas extends Canvas implements CommandListener {
	
	private final JmvrMIDlet midlet;
	private Command nextCommand = null;
	private Command languageCommand = null;
	private Command verCommand = null;
	private Command exitCommand = null;
	private ListForm listForm;
	private SetLanguageForm setLanguageForm;
	private Image image;
	/**
	 * 0 selects Chinese labels and any other value English; ListForm copies it when it is built.
	 */
	public int nLanguage = 0;
	/**
	 * Decimal text of nLanguage, in the form stored in record 1.
	 */
	public String strLanguage="0";
	/**
	 * Localized word for settings, kept in step with the command labels.
	 */
	public String strSet="Setting";
	
	public AboutCanvas(JmvrMIDlet midlet) {
		super();
		this.midlet = midlet;
		// Must run before the label choice below, because it sets nLanguage.
		loadRecord();
		
		if(nLanguage==0){
			nextCommand = new Command("下一步",Command.SCREEN, 1);
			languageCommand  = new Command("语言/Language", Command.SCREEN, 1);
			verCommand = new Command("关于",Command.SCREEN, 1);
			exitCommand  = new Command("退出", Command.SCREEN, 1);
			strSet="设置";
		}else{
			nextCommand = new Command("Next",Command.SCREEN, 1);
			languageCommand  = new Command("Language/语言", Command.SCREEN, 1);
			verCommand = new Command("About",Command.SCREEN, 1);
			exitCommand  = new Command("Exit", Command.SCREEN, 1);
			strSet="Setting";
		}
		addCommand(nextCommand);
		addCommand(languageCommand);
		addCommand(verCommand);
		addCommand(exitCommand);
		this.setCommandListener(this);
		
		// A failed load is swallowed, so construction still finishes and image stays null.
		try { 
			image = Image.createImage("/LOGO.png");
		} catch (IOException e) { }
	}
	
	/**
	 * Commands are matched by identity, and refreshlanguage replaces them, so these fields must
	 * always hold the commands currently added.
	 */
	public void commandAction(Command c, Displayable d) {
		if( c == nextCommand) {
			// A new ListForm is built on every press, so it reloads the channel list from storage
			// each time.
			listForm = new ListForm(this, this.midlet.display);
			this.midlet.display.setCurrent(listForm);

		} else if(c == languageCommand) {
			setLanguageForm=new SetLanguageForm(this, this.midlet.display);
			this.midlet.display.setCurrent(setLanguageForm);

		} else if(c == verCommand) {
			this.midlet.display.setCurrent(new Alert(" ", "Version 2.5", null, AlertType.INFO));

		} else if(c == exitCommand) {
			exitMIDlet();
		}
	}

	
	public void paint(Graphics g) {
		//屏幕底色
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0,this.getWidth(),this.getHeight());
		// 画logo(x,y)
		g.drawImage(image, (this.getWidth()-image.getWidth())/2, (this.getHeight()-image.getHeight())/2, Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * Resets to "0", then reads record 1 only when the store holds exactly one record; on a
	 * record-store error nLanguage keeps its previous value.
	 */
	public void loadRecord(){
	    try{
	    	strLanguage="0";
	    	RecordStore db = RecordStore.openRecordStore("LanguageRS", true);	
	    	int nNum = db.getNumRecords();
	    	if(nNum == 1){
	    		strLanguage = new String(db.getRecord(1));
	    	}
	    	db.closeRecordStore();
	    	nLanguage=Integer.parseInt(strLanguage);
	    } 
	    catch(RecordStoreException e){ }
	}
	/**
	 * Keeps the store at exactly one record. It overwrites record 1 if there is one, deletes and
	 * recreates the store if there are several, and adds a record if there are none. For example,
	 * nLanguage 1 is written as the single byte of "1".
	 */
	public void saveRecord(){ 
		try {
			strLanguage=String.valueOf(nLanguage);
			RecordStore database = RecordStore.openRecordStore("LanguageRS", true);
			if(database.getNumRecords()==1)
				database.setRecord(1,strLanguage.getBytes(),0,strLanguage.length());
			else{
				if(database.getNumRecords()>0){
					database.closeRecordStore();
					RecordStore.deleteRecordStore("LanguageRS");
					database = RecordStore.openRecordStore("LanguageRS", true);
				}
				database.addRecord(strLanguage.getBytes(), 0, strLanguage.length());
			}
			database.closeRecordStore();
		} catch (RecordStoreException e) {}
	}
	
	/**
	 * Saves first, then removes the old commands before adding the new ones, because the Command
	 * objects are recreated and the old ones would otherwise stay on screen.
	 */
	public void refreshlanguage(){//刷新显示语言
		saveRecord();
		this.removeCommand(nextCommand);
		this.removeCommand(languageCommand);
		this.removeCommand(verCommand);
		this.removeCommand(exitCommand);
		
		if(nLanguage==0){
			nextCommand = new Command("下一步",Command.SCREEN, 1);
			languageCommand  = new Command("语言/Language", Command.SCREEN, 1);
			verCommand = new Command("关于",Command.SCREEN, 1);
			exitCommand  = new Command("退出", Command.SCREEN, 1);
			strSet="设置";
		}else{
			nextCommand = new Command("Next",Command.SCREEN, 1);
			languageCommand  = new Command("Language/语言", Command.SCREEN, 1);
			verCommand = new Command("About",Command.SCREEN, 1);
			exitCommand  = new Command("Exit", Command.SCREEN, 1);
			strSet="Setting";
		}
		this.addCommand(nextCommand);
		this.addCommand(languageCommand);
		this.addCommand(verCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
		
		try { 
			image = Image.createImage("/LOGO.png");
		} catch (IOException e) { }
		
	}
	
	public void exit(){
		exitMIDlet();
	}
	
	/**
	 * Runs the MIDlet's destroyApp before notifyDestroyed tells the platform the MIDlet has ended.
	 */
	private void exitMIDlet() {
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}
}
