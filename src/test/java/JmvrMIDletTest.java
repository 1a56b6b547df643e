/*
 * Drives JmvrMIDlet as a phone user would, by picking menu commands by label through each screen's
 * CommandListener and then waiting on the event thread with callSerially before reading the shown
 * screen. The DvrStandIn is started once for the whole class, and its println output is captured
 * into a shared buffer so tests can check which PTZ codes and close messages the device received.
 * A frame counts as shown once the VideoCanvas, painted offscreen, has a non-white centre pixel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Jmvr's jobs, worked as a user works them: JmvrMIDlet in MicroEmulator headless, each test with a fresh
 * MIDlet and an empty record store, and the stand-in for the DVR and the CloudSEE servers in-process.
 */
public class JmvrMIDletTest {

	static final StringBuffer printed = new StringBuffer();
	JmvrMIDlet midlet;

	@BeforeAll
	static void startStandIn() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8080");
		System.setOut(new PrintStream(System.out, true) {
			public void println(String line) {
				printed.append(line).append('\n');
				super.println(line);
			}
		});
		DvrStandIn.main(new String[0]);
	}

	@BeforeEach
	void startMidlet() throws Exception {
		// The cast on the next line needs the MIDlet loaded by the same class loader as this test.
		Headless.main(new String[] {"--usesystemclassloader", "JmvrMIDlet"});
		midlet = (JmvrMIDlet)MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.display != null && current() != null);
		// Drops startup output so later searches see only this test's lines.
		printed.setLength(0);
	}

	@AfterEach
	void disconnect() throws Exception {
		// Leaving a test on the video screen would keep its session open, so it is closed through
		// the menu.
		if(current() instanceof VideoCanvas)
			pick("断开连接");
	}

	Displayable current() {
		return midlet.display.getCurrent();
	}

	// Displayable.getCommands is package-private in MicroEmulator
	static List<Command> commands(Displayable screen) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return new ArrayList<Command>((List<Command>)getCommands.invoke(screen));
	}

	static List<String> labels(Displayable screen) throws Exception {
		List<String> labels = new ArrayList<String>();
		for(Command command : commands(screen))
			labels.add(command.getLabel());
		return labels;
	}

	// Picks the command of that label on the screen shown, as the phone's menu does
	Displayable pick(String label) throws Exception {
		Displayable screen = current();
		// A label not on the screen gives indexOf -1, and get(-1) then fails the test; both lists
		// come from the same getCommands call, so their indices match.
		Command command = commands(screen).get(labels(screen).indexOf(label));
		((CommandListener)screen).commandAction(command, screen);
		return shown();
	}

	// The screen shown once the phone's event thread has shown what was set
	Displayable shown() throws InterruptedException {
		// callSerially runs after the events already queued, so the latch opens once a setCurrent
		// made by the command has been handled; after 1 s the current screen is returned anyway.
		CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(done::countDown);
		done.await(1, TimeUnit.SECONDS);
		return current();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	String alert() throws Exception {
		waitFor(() -> current() instanceof Alert);
		return ((Alert)current()).getString();
	}

	static ChoiceGroup list(Displayable listForm) {
		return (ChoiceGroup)((Form)listForm).get(0);
	}

	static List<String> entries(Displayable listForm) {
		List<String> entries = new ArrayList<String>();
		for(int i = 0; i < list(listForm).size(); i++)
			entries.add(list(listForm).getString(i));
		return entries;
	}

	// Set on the source list, and the connect type switched to IP when asked
	SettingForm settings(boolean ip) throws Exception {
		SettingForm form = (SettingForm)pick("设置");
		if(ip)
			useIp(form);
		return form;
	}

	static void useIp(SettingForm form) {
		// Item 1 is the connect-type group, and index 1 selects IP; a programmatic selection does
		// not notify the ItemStateListener, so itemStateChanged is called by hand, which changes
		// the form from 8 items to 9.
		ChoiceGroup type = (ChoiceGroup)form.get(1);
		type.setSelectedIndex(1, true);
		form.itemStateChanged(type);
	}

	static void type(Form form, int field, String text) {
		((TextField)form.get(field)).setString(text);
	}

	// The centre of what the canvas paints: white until a frame is shown
	static int centre(VideoCanvas canvas) {
		// A mutable image starts white, so the centre stays 0xFFFFFF until paint draws a frame;
		// the mask on the read value drops the alpha byte.
		Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, shot.getWidth() / 2, shot.getHeight() / 2, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	VideoCanvas connectByIp() throws Exception {
		pick("下一步");
		settings(true);
		pick("确定");
		VideoCanvas canvas = (VideoCanvas)pick("连接");
		waitFor(() -> centre(canvas) != 0xFFFFFF);
		return canvas;
	}

	// Connects by IP to a device of the test's own, which takes the login, then writes each part a moment apart
	VideoCanvas connectTo(byte[]... parts) throws Exception {
		// Port 0 takes any free port on the loopback address.
		ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try(Socket socket = device.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// The login is 23 bytes: a 9-byte header (int, int, byte), two 4-byte lengths, and
				// the 3-byte user and password, for example "abc" and "123".
				in.readFully(new byte[8 + 9 + 3 + 3]);
				socket.getOutputStream().write(DvrStandIn.packet(114, new byte[0]));
				// This reads one 5-byte packet header, the MIDlet's request after the login reply,
				// before any parts are written.
				in.readFully(new byte[5]);
				for(byte[] part : parts) {
					socket.getOutputStream().write(part);
					Thread.sleep(200);
				}
				// Blocks until the MIDlet sends more or closes, so the socket stays open while
				// frames are being judged.
				in.read();
				device.close();
			} catch(Exception e) { }
		}).start();
		pick("下一步");
		// Field 3 of the IP form holds the port.
		type(settings(true), 3, String.valueOf(device.getLocalPort()));
		pick("确定");
		return (VideoCanvas)pick("连接");
	}

	@Test
	void startShowsTheSplashWithItsMenu() throws Exception {
		assertTrue(current() instanceof AboutCanvas);
		assertEquals(List.of("下一步", "语言/Language", "关于", "退出"), labels(current()));
	}

	@Test
	void languageRelabelsTheMenusAndIsKept() throws Exception {
		ChoiceGroup languages = (ChoiceGroup)((Form)pick("语言/Language")).get(0);
		languages.setSelectedIndex(1, true);
		// Cancel keeps Chinese even though English was selected.
		assertEquals("下一步", labels(pick("取消")).get(0));
		languages = (ChoiceGroup)((Form)pick("语言/Language")).get(0);
		languages.setSelectedIndex(1, true);
		assertEquals(List.of("Next", "Language/语言", "About", "Exit"), labels(pick("确定")));
		assertEquals("Connect", labels(pick("Next")).get(0));
		// A new AboutCanvas reads the kept choice back from storage.
		assertEquals(1, new AboutCanvas(midlet).nLanguage);
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		pick("关于");
		assertEquals("Version 2.5", alert());
	}

	@Test
	void exitFromTheListSavesTheSourcesAndEndsTheMidlet() throws Exception {
		pick("下一步");
		pick("添加源");
		pick("退出");
		assertNull(MIDletBridge.getMIDletContext(midlet));
		// After one add, the first byte of record 1 holds the source count, 2.
		assertEquals(2, RecordStore.openRecordStore("ChannelCountRS", false).getRecord(1)[0]);
	}

	@Test
	void sourceListStartsWithOneAndReadsBackWhatWasSaved() throws Exception {
		Displayable listForm = pick("下一步");
		assertEquals(List.of("1"), entries(listForm));
		pick("上一步");
		pick("下一步");
		type(settings(false), 4, "");
		pick("确定");
		pick("添加源");
		assertTrue(pick("上一步") instanceof AboutCanvas);
		listForm = pick("下一步");
		assertEquals(List.of("1", "2"), entries(listForm));
		// The field 4 emptied earlier comes back from the store as an empty User.
		assertEquals("", ((ListForm)listForm).channelinfo[0].User);
	}

	@Test
	void addInsertsAfterTheSelectedAndDeleteRemovesIt() throws Exception {
		Displayable listForm = pick("下一步");
		pick("添加源");
		list(listForm).setSelectedIndex(0, true);
		pick("添加源");
		// The new entry takes the next number, 3, is inserted after the selected index 0, and
		// becomes the selection.
		assertEquals(List.of("1", "3", "2"), entries(listForm));
		assertEquals(1, list(listForm).getSelectedIndex());
		pick("删除源");
		assertEquals(List.of("1", "2"), entries(listForm));
		assertEquals("2", ((ListForm)listForm).channelinfo[1].strName);
	}

	@Test
	void addStopsAt25AndTheLastCannotBeDeleted() throws Exception {
		Displayable listForm = pick("下一步");
		pick("删除源");
		assertEquals("最后一个不能删除", alert());
		// The alert replaced the list, so the list is shown again before adding.
		midlet.display.setCurrent(listForm);
		shown();
		// 24 adds from the first source reach 25.
		for(int i = 1; i < 25; i++)
			pick("添加源");
		assertEquals(25, entries(listForm).size());
		pick("添加源");
		assertEquals("不能再添加", alert());
		assertEquals(25, entries(listForm).size());
	}

	@Test
	void settingsAreKeptOnOkAndDroppedOnCancel() throws Exception {
		pick("下一步");
		pick("上一步");
		Displayable listForm = pick("下一步");
		SettingForm form = settings(false);
		assertEquals("云视通号码", form.get(2).getLabel());
		assertEquals(8, form.size());
		useIp(form);
		assertEquals("目的IP地址", form.get(2).getLabel());
		assertEquals(9, form.size());
		type(form, 0, "Gate");
		type(form, 3, "9102");
		pick("确定");
		assertEquals(List.of("Gate"), entries(listForm));
		form = settings(false);
		type(form, 0, "Yard");
		type(form, 3, "");
		pick("取消");
		assertEquals(List.of("Gate"), entries(listForm));
		type((Form)settings(false), 4, "");
		pick("确定");
		pick("上一步");
		listForm = pick("下一步");
		assertEquals(List.of("Gate"), entries(listForm));
		ListForm.ChannelInfo source = ((ListForm)listForm).channelinfo[0];
		assertEquals(9102, source.SvrPort);
		assertEquals(1, source.Chnl);
		assertEquals(false, source.IsYST);
	}

	@Test
	void connectByIpShowsFrames() throws Exception {
		assertNotEquals(0xFFFFFF, centre(connectByIp()));
	}

	@Test
	void aUserNamedInChineseLogsInAndIsKept() throws Exception {
		DvrStandIn.user = "张三";
		try {
			pick("下一步");
			type(settings(true), 5, "张三");
			pick("确定");
			VideoCanvas canvas = (VideoCanvas)pick("连接");
			waitFor(() -> centre(canvas) != 0xFFFFFF);
			pick("断开连接");
			pick("上一步");
			assertEquals("张三", ((ListForm)pick("下一步")).channelinfo[0].User);
		} finally {
			DvrStandIn.user = "abc";
		}
	}

	@Test
	void framesAreFoundAfterAnOverlongFrameAndASplitHeader() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] frame = DvrStandIn.packet(1, jpeg.toByteArray());
		// A type-1 header claiming 25001 zero bytes is followed by the real frame's first 2 bytes;
		// the remaining bytes arrive 200 ms later, so a frame header is split across the two
		// writes.
		byte[] overlong = Arrays.copyOf(DvrStandIn.packet(1, new byte[25001]), 5 + 25001 + 2);
		System.arraycopy(frame, 0, overlong, 5 + 25001, 2);
		VideoCanvas canvas = connectTo(overlong, Arrays.copyOfRange(frame, 2, frame.length));
		waitFor(() -> centre(canvas) != 0xFFFFFF);
	}

	@Test
	void relayOpenGivesUpAtItsTimeout() throws Exception {
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// These two connections fill the listen backlog of 1, so the thread's connect does not
		// complete.
		Socket[] queued = {new Socket("127.0.0.1", full.getLocalPort()), new Socket("127.0.0.1", full.getLocalPort())};
		VideoCanvas.OpenConnThread open = new VideoCanvas.OpenConnThread("socket://127.0.0.1:" + full.getLocalPort());
		open.start();
		// jointime(500) must return within 3 s and leave no connection.
		assertTimeoutPreemptively(Duration.ofSeconds(3), () -> open.jointime(500));
		assertNull(open.getConn());
		full.close();
	}

	@Test
	void connectByCloudSeeIdShowsFramesThroughTheRelay() throws Exception {
		pick("下一步");
		type(settings(false), 2, "A361");
		pick("确定");
		VideoCanvas canvas = (VideoCanvas)pick("连接");
		waitFor(() -> centre(canvas) != 0xFFFFFF);
	}

	@Test
	void ptzKeysSendStartAndStopCodes() throws Exception {
		VideoCanvas canvas = connectByIp();
		canvas.keyPressed(Canvas.KEY_NUM2);
		// Key 2 sends code 1 (up) followed by 21 (up stop); key 5 toggles auto, sending 5 and then
		// 25, and relabels its command each time.
		waitFor(() -> printed.indexOf("PTZ 1 up\nPTZ 21 up stop\n") >= 0);
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertTrue(labels(canvas).contains("云台-停止自动 (5)"));
		waitFor(() -> printed.indexOf("PTZ 5 auto\n") >= 0);
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertTrue(labels(canvas).contains("云台-开启自动 (5)"));
		waitFor(() -> printed.indexOf("PTZ 25 auto stop\n") >= 0);
	}

	@Test
	void disconnectSendsTheCloseAndReturnsToTheList() throws Exception {
		connectByIp();
		assertTrue(pick("断开连接") instanceof ListForm);
		waitFor(() -> printed.indexOf("close\n") >= 0);
	}

	@Test
	void loginIsRefusedForAWrongPasswordOrChannel() throws Exception {
		Displayable listForm = pick("下一步");
		type(settings(true), 6, "124");
		pick("确定");
		pick("连接");
		assertEquals("连接失败，用户名密码有误", alert());
		waitFor(() -> current() == listForm);
		SettingForm form = settings(true);
		type(form, 4, "2");
		type(form, 6, "123");
		pick("确定");
		pick("连接");
		assertEquals("连接失败,无该通道服务", alert());
	}

	@Test
	void cloudSeeIdMustBeValidAndOnline() throws Exception {
		Displayable listForm = pick("下一步");
		pick("连接");
		assertEquals("云视通号码无效", alert());
		waitFor(() -> current() == listForm);
		type(settings(false), 2, "A362");
		pick("确定");
		pick("连接");
		assertEquals("云视通号码未上线", alert());
		waitFor(() -> current() == listForm);
		// A trailing non-digit makes the ID invalid before any lookup.
		type(settings(false), 2, "A36x");
		pick("确定");
		pick("连接");
		assertEquals("云视通号码无效", alert());
		waitFor(() -> current() == listForm);
		type(settings(false), 2, "361");
		pick("确定");
		// An ID with no group letters is still stored, with 361 as its number.
		assertEquals(361, ((ListForm)listForm).channelinfo[0].Ystno);
	}
}
