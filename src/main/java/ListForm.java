/*
 * Manages up to 25 saved connection entries, shown as an exclusive choice list whose row i always
 * mirrors channelinfo[i]. The constructor copies the parent's language, fills every slot with
 * defaults, and restores the count and entries from record stores, creating one default entry if
 * none exist. Add and Delete change the ChoiceGroup and shift the array in step. Connect parses
 * the selected entry's ystno before building a VideoCanvas, and Set opens a SettingForm for the
 * selected index. Edits stay in memory until Back or Exit call saveRecord, which writes the count
 * to "ChannelCountRS" and each entry as ten records in "ChannelInfoRS" plus its index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ListForm extends Form implements CommandListener { 
	private final AboutCanvas parentCanvas;
	private final Display display;
	private VideoCanvas videoCanvas;
	private SettingForm settingForm;
	/**
	 * Row i shows channelinfo[i].strName, so inserts and deletes here must be matched by
	 * AddChannel and DeleteChannel.
	 */
	private final ChoiceGroup lst=new ChoiceGroup("",ChoiceGroup.EXCLUSIVE);
	private Command connCommand=null;
	private Command setCommand=null;
	private Command addCommand=null;
	private Command delCommand=null;
	private Command exitCommand=null;
	private Command backCommand=null;
	/**
	 * Caps both the array size and the count, on load and on add.
	 */
	private int nMAX=25;
	/**
	 * Number of valid leading slots; slots past it hold defaults or leftover copies.
	 */
	private int nChannelCount=0;
	public ChannelInfo[] channelinfo; //通道信息
	public int nLanguage=0;

	public ListForm(AboutCanvas parent, Display d) {
		super("");
		parentCanvas=parent;
		display=d;
		nLanguage=parentCanvas.nLanguage;
		//读取通道信息
		channelinfo=new ChannelInfo[nMAX];
		// Every slot is pre-filled so that the field copying in AddChannel and DeleteChannel never
		// meets null.
		for(int i=0;i<nMAX;i++){
			channelinfo[i]=new ChannelInfo();
		}
		loadRecord();
		
		Image image = null;
		try { 
			image = Image.createImage("/camera.png");
		} catch (Exception e) {
		}
		
		if(nChannelCount>=1){
			for(int i=0;i<nChannelCount;i++){
				lst.append(channelinfo[i].strName, image);
			}
			this.append(lst);
		}else{
			// With nothing stored, AddChannel(0) sees a count of 0, fills slot 0 with defaults
			// named "1" and raises the count to 1.
			lst.append("1", image);
			this.append(lst);
			AddChannel(0);
			nChannelCount=1;
		}
		
		if(nLanguage==0){
			connCommand=new Command("连接",Command.SCREEN, 1);
			setCommand=new Command("设置",Command.SCREEN, 1);
			addCommand=new Command("添加源",Command.SCREEN, 1);
			delCommand=new Command("删除源",Command.SCREEN, 1);
			backCommand=new Command("上一步",Command.SCREEN, 1);
			exitCommand=new Command("退出",Command.SCREEN, 1);
		}else{
			connCommand=new Command("Connect",Command.SCREEN, 1);
			setCommand=new Command("Set",Command.SCREEN, 1);
			addCommand=new Command("Add",Command.SCREEN, 1);
			delCommand=new Command("Delete",Command.SCREEN, 1);
			backCommand=new Command("Back",Command.SCREEN, 1);
			exitCommand=new Command("Exit",Command.SCREEN, 1);
		}
		this.addCommand(connCommand);
		this.addCommand(setCommand);
		this.addCommand(addCommand);
		this.addCommand(delCommand);
		this.addCommand(backCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if(c == connCommand) {//连接
			// Splits ystno at its last byte in the range 'A'..'z' (which also covers the six
			// punctuation bytes between 'Z' and 'a'). "A0" gives m=0, Group "A" and Ystno 0, while
			// "AB123" gives Group "AB" and Ystno 123. With no such byte, m=-1, Group becomes ""
			// and the whole string is parsed. A parse failure leaves both fields unchanged.
			if(channelinfo[lst.getSelectedIndex()].ystno.length()>0){///获取监控点
				int m=-1;
				byte[] ascstr=channelinfo[lst.getSelectedIndex()].ystno.getBytes();
				for(int i=0;i<channelinfo[lst.getSelectedIndex()].ystno.length();i++){
					if((ascstr[i]>='A'&&ascstr[i]<='z'))
						m=i;
				}
				try{
					channelinfo[lst.getSelectedIndex()].Ystno=Integer.parseInt(channelinfo[lst.getSelectedIndex()].ystno.substring(m+1));
					channelinfo[lst.getSelectedIndex()].Group=channelinfo[lst.getSelectedIndex()].ystno.substring(0,m+1);
				}
				catch(Exception e){}  
			}
			// The VideoCanvas receives this form, the display and the selected index, so the
			// parsed Group and Ystno must be set before it is built.
			videoCanvas=new VideoCanvas(this,display,lst.getSelectedIndex());
		}
		if(c == setCommand) {//设置
			settingForm=new SettingForm(parentCanvas, display, this, lst.getSelectedIndex());
			display.setCurrent(settingForm);
		}else if(c == addCommand) {////添加源
			// No free slot is left once the count reaches nMAX.
			if(nChannelCount>=nMAX){
				if(nLanguage==0){
					display.setCurrent(new Alert("提示:", "不能再添加", null, AlertType.INFO));
				}else{
					display.setCurrent(new Alert("Info:", "Limit", null, AlertType.INFO));
				}
			}
			else{
				int nIndex;//记住已经选择的源
				nIndex=lst.getSelectedIndex(); 
				Image image = null;
				try { 
					image = Image.createImage("/camera.png");
				} catch (Exception e) {
				}
				// Inserts after the selection, labelled count+1. With three rows and row 1
				// selected, a row "4" appears at index 2 and becomes the selection.
				lst.insert(nIndex+1, String.valueOf(nChannelCount+1), image);
				lst.setSelectedIndex(nIndex, false);
				lst.setSelectedIndex(nIndex+1, true);
				AddChannel(nIndex);
			}
		}else if(c == delCommand) {////删除源
			System.out.println(nChannelCount);
			// At least one entry must always remain.
			if(nChannelCount<=1){
				if(nLanguage==0){
					display.setCurrent(new Alert("提示:", "最后一个不能删除", null, AlertType.INFO));
				}else{
					display.setCurrent(new Alert("Info:", "can't delete the last one", null, AlertType.INFO));
				}
			}
			else{
				int nIndex;//记住已经选择的源
				nIndex=lst.getSelectedIndex();
				// After deleting, the previous row is selected, or row 0 when the first row was
				// removed.
				lst.delete(nIndex);
				if(nIndex==0){
					lst.setSelectedIndex(nIndex, true);
				}
				else{
					lst.setSelectedIndex(nIndex-1, true);
				}
				DeleteChannel(nIndex);
			}
		}else if(c==backCommand){//上一步
			saveRecord();
			display.setCurrent(parentCanvas);
		}else if(c==exitCommand){//退出
			saveRecord();
			parentCanvas.exit();
		}
	}
	
	/**
	 * The count is the first byte of record 1 in "ChannelCountRS"; key starts zeroed, so a missing
	 * record gives 0. The byte is signed, so stored values above 127 read as negative and also
	 * give 0, and values above 25 are clamped to nMAX.
	 */
	public void loadRecord(){
	    try{
	    	byte[] key=new byte[4];
	    	RecordStore db = RecordStore.openRecordStore("ChannelCountRS", true);	
	    	int nNum = db.getNumRecords();
	    	if(nNum==1){						
	    		key=db.getRecord(1);
	    	}
	    	db.closeRecordStore();
	    	nChannelCount=key[0];
	    	if(nChannelCount>nMAX)
	    		nChannelCount=nMAX;
	    	if(nChannelCount>0){
		    	for(int i=0;i<nChannelCount;i++){
		    		db = RecordStore.openRecordStore("ChannelInfoRS"+String.valueOf(i), true);	
			    	nNum = db.getNumRecords();
			    	// An entry loads only from a store holding exactly ten records; otherwise its
			    	// slot keeps the ChannelInfo defaults.
			    	if(nNum==10){
			    		// The name uses writeUTF framing, while the other strings are raw bytes in
			    		// the platform default encoding.
			    		channelinfo[i].strName=BytesToString(db.getRecord(1));//名称
			    		channelinfo[i].ystno=db.getRecordSize(2)>0?new String(db.getRecord(2)):"";//监控点
			    		channelinfo[i].SvrAddr=db.getRecordSize(3)>0?new String(db.getRecord(3)):"";//IP或域名
			    		key=db.getRecord(4);
			    		// The port is stored low byte first: bytes 0x8D, 0x23 give 0x238D = 9101.
			    		channelinfo[i].SvrPort=(key[0]&0xff)|((key[1]&0xff)<<8);//端口
			    		channelinfo[i].User=db.getRecordSize(5)>0?new String(db.getRecord(5)):"";//用户名
			    		
			    		// The password is restored only when the flag byte in record 7 is 1;
			    		// otherwise it is cleared.
			    		if(db.getRecord(7)[0]==1){//是否SV
			    			channelinfo[i].IsSv=true;
			    			channelinfo[i].Pswd=db.getRecordSize(6)>0?new String(db.getRecord(6)):"";//密码
			    		}else{
			    			channelinfo[i].IsSv=false;
			    			channelinfo[i].Pswd="";
			    		}
			    		key=db.getRecord(8);
			    		channelinfo[i].Chnl=key[0]&0xff;//通道
			    		if(db.getRecord(9)[0]==1){//是否闪光
			    			channelinfo[i].Flsh=true;
			    		}else{
			    			channelinfo[i].Flsh=false;
			    		}
			    		if(db.getRecord(10)[0]==1){//是否使用YST
			    			channelinfo[i].IsYST=true;
			    		}else{
			    			channelinfo[i].IsYST=false;
			    		}
			    	}
			    	db.closeRecordStore();
		    	}
	    	}
	    	else{
	    		nChannelCount=0;
	    	}
	    } 
	    catch(RecordStoreException e){ }
	}
	
	/**
	 * Writes the count as a single byte, replacing the store if it does not hold exactly one
	 * record.
	 */
	public void saveRecord(){
		try{
			byte[] key=new byte[4];
			key[0]=(byte)nChannelCount;
			RecordStore db = RecordStore.openRecordStore("ChannelCountRS", true);
			if(db.getNumRecords()==1){
				db.setRecord(1, key, 0, 1);
			}else{		
				if(db.getNumRecords()>0){
					db.closeRecordStore();
					RecordStore.deleteRecordStore("ChannelCountRS");
					db = RecordStore.openRecordStore("ChannelCountRS", true);
				}
				db.addRecord(key, 0, 1);
			}
			db.closeRecordStore();			
			
			// Only the first nChannelCount stores are written. Stores for higher indices stay on
			// the device, and loadRecord ignores them because of the count.
			for(int i=0;i<nChannelCount;i++){
				// A per-entry catch means that one failing store does not stop the rest from being
				// saved.
				try{
					db = RecordStore.openRecordStore("ChannelInfoRS"+String.valueOf(i), true);	
					byte[] ByteName=StringtoBytes(channelinfo[i].strName);//名称
					// Record ids 1-10 have fixed meanings. A store with exactly ten records is
					// updated in place; any other store is emptied by delete-and-recreate and
					// refilled in id order.
					if(db.getNumRecords()==10){
						db.setRecord(1, ByteName, 0, ByteName.length);
						db.setRecord(2, channelinfo[i].ystno.getBytes(), 0, channelinfo[i].ystno.length());
						db.setRecord(3, channelinfo[i].SvrAddr.getBytes(), 0, channelinfo[i].SvrAddr.length());
						// Low byte first, matching the decoding in loadRecord.
						key[0]=(byte)(channelinfo[i].SvrPort);
						key[1]=(byte)(channelinfo[i].SvrPort>>8);
						db.setRecord(4, key, 0, 2);
						db.setRecord(5, channelinfo[i].User.getBytes(), 0, channelinfo[i].User.getBytes().length);
						db.setRecord(6, channelinfo[i].Pswd.getBytes(), 0, channelinfo[i].Pswd.getBytes().length);
						if(channelinfo[i].IsSv)
							key[0]=1;
						else
							key[0]=0;
						db.setRecord(7, key, 0, 1);
						key[0]=(byte)(channelinfo[i].Chnl);
						db.setRecord(8, key, 0, 1);
						if(channelinfo[i].Flsh)
							key[0]=1;
						else
							key[0]=0;
						db.setRecord(9, key, 0, 1);
						if(channelinfo[i].IsYST)
							key[0]=1;
						else
							key[0]=0;
						db.setRecord(10, key, 0, 1);
					}
					else{
						if(db.getNumRecords()>0){
							db.closeRecordStore();
							RecordStore.deleteRecordStore("ChannelInfoRS"+String.valueOf(i));
							db = RecordStore.openRecordStore("ChannelInfoRS"+String.valueOf(i), true);	
						}
				
						db.addRecord(ByteName, 0, ByteName.length);//名称
						db.addRecord(channelinfo[i].ystno.getBytes(), 0, channelinfo[i].ystno.length());//监控点
						db.addRecord(channelinfo[i].SvrAddr.getBytes(), 0, channelinfo[i].SvrAddr.length());//IP或域名
						key[0]=(byte)(channelinfo[i].SvrPort);
						key[1]=(byte)(channelinfo[i].SvrPort>>8);
						db.addRecord(key, 0, 2);//端口
						db.addRecord(channelinfo[i].User.getBytes(), 0, channelinfo[i].User.getBytes().length);//用户名
						db.addRecord(channelinfo[i].Pswd.getBytes(), 0, channelinfo[i].Pswd.getBytes().length);//密码
						if(channelinfo[i].IsSv)
							key[0]=1;
						else
							key[0]=0;
						db.addRecord(key, 0, 1);//是否SV
						
						key[0]=(byte)(channelinfo[i].Chnl);
						db.addRecord(key, 0, 1);//通道
						if(channelinfo[i].Flsh)
							key[0]=1;
						else
							key[0]=0;
						db.addRecord(key, 0, 1);//是否闪光
						if(channelinfo[i].IsYST)
							key[0]=1;
						else
							key[0]=0;
						db.addRecord(key, 0, 1);
					}
					db.closeRecordStore();
				} 
				catch(RecordStoreException e){ }
			}
		}
		catch(RecordStoreException e){ }
	}
	
	/**
	 * Copies fields from the top down, so slot i takes slot i-1 before i-1 is overwritten; each
	 * slot keeps its own object. With count 3 and nIndex 0, slot 3 takes slot 2, slot 2 takes slot
	 * 1, and slot 1 gets defaults named "4". Slot nChannelCount must exist, which the caller's
	 * nMAX check ensures.
	 */
	public void AddChannel(int nIndex){//添加通道
		if(nChannelCount>=1){
			for(int i=nChannelCount;i>nIndex;i--){
				channelinfo[i].strName=channelinfo[i-1].strName;
				channelinfo[i].SvrAddr=channelinfo[i-1].SvrAddr;
				channelinfo[i].SvrPort=channelinfo[i-1].SvrPort;
				channelinfo[i].User=channelinfo[i-1].User;
				channelinfo[i].Pswd=channelinfo[i-1].Pswd;
				channelinfo[i].IsSv=channelinfo[i-1].IsSv;
				channelinfo[i].Chnl=channelinfo[i-1].Chnl;
				channelinfo[i].Flsh=channelinfo[i-1].Flsh;
				channelinfo[i].ystno=channelinfo[i-1].ystno;
				channelinfo[i].useystno=channelinfo[i-1].useystno;
				channelinfo[i].IsYST=channelinfo[i-1].IsYST;
				channelinfo[i].Group=channelinfo[i-1].Group;
				channelinfo[i].Ystno=channelinfo[i-1].Ystno;
			}
			channelinfo[nIndex+1].strName=String.valueOf(nChannelCount+1);
			channelinfo[nIndex+1].SvrAddr="127.0.0.1";
			channelinfo[nIndex+1].SvrPort=9101;
			channelinfo[nIndex+1].User="abc";
			channelinfo[nIndex+1].Pswd="123";
			channelinfo[nIndex+1].IsSv=true;
			channelinfo[nIndex+1].Chnl=1;
			channelinfo[nIndex+1].Flsh=false;
			channelinfo[nIndex+1].ystno="A0";
			channelinfo[nIndex+1].useystno=true;
			channelinfo[nIndex+1].IsYST=true;
			channelinfo[nIndex+1].Group="A";
			channelinfo[nIndex+1].Ystno=0;
		}else{
			// With no entries yet, the defaults go into slot nIndex itself, not the slot after it.
			channelinfo[nIndex].strName=String.valueOf(nChannelCount+1);
			channelinfo[nIndex].SvrAddr="127.0.0.1";
			channelinfo[nIndex].SvrPort=9101;
			channelinfo[nIndex].User="abc";
			channelinfo[nIndex].Pswd="123";
			channelinfo[nIndex].IsSv=true;
			channelinfo[nIndex].Chnl=1;
			channelinfo[nIndex].Flsh=false;
			channelinfo[nIndex].ystno="A0";
			channelinfo[nIndex].useystno=true;
			channelinfo[nIndex].IsYST=true;
			channelinfo[nIndex].Group="A";
			channelinfo[nIndex].Ystno=0;
		}
		nChannelCount++;
	}
	
	/**
	 * Shifts later entries down one. With count 3 and nIndex 0, slot 0 takes slot 1 and slot 1
	 * takes slot 2. The count becomes 2, and slot 2 keeps a leftover copy.
	 */
	public void DeleteChannel(int nIndex){//删除通道
		for(int i=nIndex;i+1<nChannelCount;i++){
			channelinfo[i].strName=channelinfo[i+1].strName;
			channelinfo[i].SvrAddr=channelinfo[i+1].SvrAddr;
			channelinfo[i].SvrPort=channelinfo[i+1].SvrPort;
			channelinfo[i].User=channelinfo[i+1].User;
			channelinfo[i].Pswd=channelinfo[i+1].Pswd;
			channelinfo[i].IsSv=channelinfo[i+1].IsSv;
			channelinfo[i].Chnl=channelinfo[i+1].Chnl;
			channelinfo[i].Flsh=channelinfo[i+1].Flsh;
			channelinfo[i].ystno=channelinfo[i+1].ystno;
			channelinfo[i].useystno=channelinfo[i+1].useystno;
			channelinfo[i].IsYST=channelinfo[i+1].IsYST;
			channelinfo[i].Group=channelinfo[i+1].Group;
			channelinfo[i].Ystno=channelinfo[i+1].Ystno;
		}
		nChannelCount--;
	}
	
	
	/**
	 * Relabels one row from its entry's current name, keeping the row's image.
	 */
	public void refreshlst(int nIndex){//刷新列表
		Image image = null;
		try { 
			image = Image.createImage("/camera.png");
		} catch (Exception e) {
		}
		lst.set(nIndex, channelinfo[nIndex].strName, image);
	}
	
    /**
     * writeUTF prefixes a two-byte big-endian length, so "12" becomes 00 02 31 32. The method
     * returns null if writing fails.
     */
    public byte[] StringtoBytes(String str) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        byte[] bytes = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(str);
            bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
 
    /**
     * Reads the writeUTF framing produced by StringtoBytes, and returns "" if reading fails.
     */
    public String BytesToString(byte[] bytes) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        String str = "";
        try {
            str = dataInputStream.readUTF();
            byteArrayInputStream.close();
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
	
	/**
	 * Inner class holding one entry. Its defaults match those AddChannel assigns, except the empty
	 * name.
	 */
	public class ChannelInfo{
		//通道信息
		public String strName="";//名称
		public String SvrAddr="127.0.0.1";//IP地址
		public int SvrPort=9101;//端口
		public String User="abc";//用户名
		public String Pswd="123";//密码
		public boolean IsSv=true;//是否SV
		public int Chnl=1;//通道
		public boolean Flsh=false;//是否闪光
		public String ystno="A0";//监控点
		/**
		 * This flag is not persisted by saveRecord; it lives only in memory and is copied when
		 * entries shift.
		 */
		public boolean useystno=true;//是否使用监控点
		public boolean IsYST=true;//是否使用YST
		/**
		 * Group and Ystno are not persisted by saveRecord; Connect derives them from ystno.
		 */
		public String Group="A";//监控组
		public int Ystno=0;//监控点
	}
}
