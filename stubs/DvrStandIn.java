/*
 * Stand-in for a DVR (or IP camera) and for the CloudSEE servers, so that Jmvr can be tried here.
 * Not the vendor's code: written from what VideoCanvas.run sends and expects. JDK only, 127.0.0.1 only:
 *   9101  the device: login (113), then JPEG frames; prints each PTZ command and the close
 *   8080  the server list, GET /down/YST/<group>/yst.txt (asked in proxy form)
 *   9010  the lookup (142): this relay (141) for its own CloudSEE number, else "not online" (136)
 *   9011  the relay: login (143) with the session key of the last lookup, then as the device
 * java stubs/DvrStandIn.java [user [password [CloudSEE ID [channel]]]]    (defaults: abc 123 A361 1)
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public class DvrStandIn {

	static final int DEVICE = 0, LOOKUP = 1, RELAY = 2;
	static final String[] ACTIONS = {"", "up", "down", "left", "right", "auto", "", "", "focus+", "focus-", "zoom+", "zoom-"};

	static String user = "abc";
	static String pswd = "123";
	static String group;
	static int number;
	static int channel = 1;
	static volatile int lookupKey;
	static volatile int lookupChannel;

	public static void main(String[] args) throws IOException {
		if(args.length > 0) user = args[0];
		if(args.length > 1) pswd = args[1];
		String id = args.length > 2 ? args[2] : "A361";
		if(args.length > 3) channel = Integer.parseInt(args[3]);
		int j = id.length() - 1;
		while(j > 0 && Character.isDigit(id.charAt(j)))
			j--;
		group = id.substring(0, j + 1);
		number = Integer.parseInt(id.substring(j + 1));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/", exchange -> {
			byte[] list = "IP:127.0.0.1:9010".getBytes();
			boolean ours = exchange.getRequestURI().getPath().equals("/down/YST/" + group + "/yst.txt");
			exchange.sendResponseHeaders(ours ? 200 : 404, ours ? list.length : -1);
			if(ours)
				exchange.getResponseBody().write(list);
			exchange.close();
		});
		http.start();
		listen(9101, DEVICE);
		listen(9010, LOOKUP);
		listen(9011, RELAY);
		System.out.println("DVR on 9101, CloudSEE " + group + number + " on 8080, 9010, 9011; user " + user + ", channel " + channel);
	}

	static void listen(int port, int kind) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while(true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, kind)).start();
				} catch(IOException e) { }
			}
		}).start();
	}

	static void serve(Socket socket, int kind) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if(kind == LOOKUP) {
				int command = readInt(in);
				int ystno = readInt(in);
				int chnl = readInt(in);
				readInt(in);
				int key = readInt(in);
				ByteBuffer reply = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
				if(command == 142 && ystno == number) {
					lookupChannel = chnl;
					lookupKey = key;
					reply.putInt(141).putInt(9011).put(Arrays.copyOf("127.0.0.1".getBytes(), 20));
				} else {
					reply.putInt(136);
				}
				out.write(reply.array(), 0, reply.position());
				socket.close();
				return;
			}
			int chnl = lookupChannel;
			boolean keyOk = true;
			if(kind == DEVICE) {
				chnl = readInt(in);
				readInt(in);
				in.readByte();
			} else {
				int command = readInt(in);
				readInt(in);
				readInt(in);
				keyOk = readInt(in) == lookupKey && command == 143;
			}
			byte[] u = new byte[readInt(in)];
			byte[] p = new byte[readInt(in)];
			in.readFully(u);
			in.readFully(p);
			int login = 114;
			if(!keyOk)
				login = 122;
			else if(!new String(u).equals(user) || !new String(p).equals(pswd))
				login = 115;
			else if(chnl != channel)
				login = 116;
			out.write(packet(login, new byte[0]));
			while(true) {
				int type = in.read();
				if(type < 0)
					break;
				readInt(in);
				if(type == 112 && login == 114) {
					sendFrames(socket, out, chnl);
				} else if(type == 96) {
					int code = readInt(in);
					System.out.println("PTZ " + code + " " + (code > 20 ? ACTIONS[code - 20] + " stop" : ACTIONS[code]));
				} else if(type == 0x80) {
					System.out.println("close");
					break;
				}
			}
			socket.close();
		} catch(IOException e) { }
	}

	// A few frames a second, each drawn afresh, until the session ends
	static void sendFrames(Socket socket, OutputStream out, int chnl) {
		new Thread(() -> {
			try {
				for(int n = 1; !socket.isClosed(); n++) {
					BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(new Color(0, n * 16 % 256, 128));
					g.fillRect(0, 0, 160, 120);
					g.setColor(Color.WHITE);
					g.drawString("channel " + chnl, 20, 50);
					g.drawString("frame " + n, 20, 80);
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					ImageIO.write(image, "jpg", jpeg);
					out.write(packet(1, jpeg.toByteArray()));
					Thread.sleep(250);
				}
			} catch(Exception e) { }
		}).start();
	}

	// A byte, then an int: the data's length, or 0
	static byte[] packet(int type, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte)type).putInt(data.length).put(data);
		return b.array();
	}

	static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}
}
