/*
 * Shows a live camera picture on an MIDP Canvas and sends pan, tilt, zoom, focus and auto-mode
 * requests back over the same socket. The constructor loads the overlay icons, builds the soft
 * commands in the chosen language, shows the canvas and starts a worker thread running run(). For
 * an ID-based channel, run() fetches a server list over HTTP, asks each server in turn about the
 * device, and opens any relay it is given through a timed OpenConnThread; otherwise it connects
 * straight to the configured server. After logging in it loops: it sends the PTZ requests that
 * keyPressed and commandAction queued as flags, reads five-byte headers, handles status replies,
 * and decodes and scales frames into the shared image that paint() draws. The running, bpassed,
 * PTZ and auto fields are plain fields written by the UI callbacks and read by the worker.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one channel entry, chosen by nIndex. It is its own CommandListener and also
 * the Runnable that the constructor hands to the worker thread, so menu handling and streaming
 * share the fields declared at the bottom.
 */
public class VideoCanvas extends Canvas
    implements CommandListener, Runnable
{
    /**
     * Opens a socket on a separate thread so that run() can cap how long it waits for a relay
     * connection. The caller starts the thread, calls jointime with a limit, then reads getConn; a
     * null result means the open failed or had not finished in time.
     */
    public static class OpenConnThread extends Thread
    {

        public void run()
        {
            try
            {
                // Connector.open may block for a long time. An IOException is swallowed and leaves
                // conn null, which getConn then reports to the caller as a failed connect.
                conn = (SocketConnection)Connector.open(url);
            }
            catch(IOException ioexception) { }
        }

        /**
         * Returns whatever run has stored so far, so it is only meaningful after jointime has
         * returned; before the open completes it returns null.
         */
        public SocketConnection getConn()
        {
            return conn;
        }

        // Polls until the connection is open, then waits for this thread to end, or until the timeout has passed.
        public void jointime(long timeout)
            throws InterruptedException
        {
            // Elapsed time is measured from entry, and the loop spins without sleeping. Example
            // with timeout 5000: if conn is set after 1200 ms, join returns almost at once because
            // run ends right after the assignment. If the open throws, conn stays null and the
            // loop runs the full 5000 ms. On timeout the method returns while the thread may still
            // be inside Connector.open.
            long startTime = System.currentTimeMillis();
            do
            {
                long elapsed = System.currentTimeMillis() - startTime;
                if(conn != null)
                {
                    // join only waits for run to return, which follows the assignment of conn
                    // directly, so this wait is short.
                    join();
                    return;
                }
                if(elapsed >= timeout)
                {
                    // On timeout the measured wait is printed before the message, which shows how
                    // far past the limit the polling reached.
                    System.out.println(elapsed);
                    System.out.println("passtime out... ");
                    return;
                }
            } while(true);
        }

        /**
         * Set once, by run, and only when the open succeeds; it stays null on failure. It is
         * public, so callers can also read it without getConn.
         */
        public SocketConnection conn;
        private String url;

        /**
         * Only stores the socket URL; nothing is opened until start() runs run() on the new
         * thread.
         */
        public OpenConnThread(String url)
        {
            this.url = url;
        }
    }


    /**
     * Building the canvas also makes it the current screen and starts streaming, so the caller
     * does not call setCurrent for it. parentForm supplies the language choice and the channelinfo
     * array, which nIndex must index within bounds.
     */
    public VideoCanvas(ListForm parentForm, Display display, int nIndex)
    {
        info = "";
        // IMAGE_SIZE, 20480 bytes, sets the size of both byte buffers in run and the largest frame
        // that run will decode; longer frames are read and dropped.
        IMAGE_SIZE = 20480;
        this.parentForm = parentForm;
        this.display = display;
        this.nIndex = nIndex;
        // The icons load in order inside one try, so if one fails, the ones after it are not
        // loaded and stay null. paint catches the exception that drawing a null icon raises, which
        // ends that paint call.
        try
        {
            upimage = Image.createImage("/up.png");
            downimage = Image.createImage("/down.png");
            leftimage = Image.createImage("/left.png");
            rightimage = Image.createImage("/right.png");
            autoimage = Image.createImage("/auto.png");
            bbdimage = Image.createImage("/bbd.png");
            bbximage = Image.createImage("/bbx.png");
            bjdimage = Image.createImage("/bjd.png");
            bjximage = Image.createImage("/bjx.png");
        }
        catch(IOException ioexception) { }
        // nLanguage 0 selects the Chinese labels and any other value the English ones. The digit
        // in each label names the keypad key that keyPressed maps to the same action.
        if(this.parentForm.nLanguage == 0)
        {
            disCommand = new Command("断开连接", Command.SCREEN, 1);
            upPTZCommand = new Command("云台-向上 (2)", Command.SCREEN, 1);
            downPTZCommand = new Command("云台-向下 (8)", Command.SCREEN, 1);
            leftPTZCommand = new Command("云台-向左 (4)", Command.SCREEN, 1);
            rightPTZCommand = new Command("云台-向右 (6)", Command.SCREEN, 1);
            sautoPTZCommand = new Command("云台-开启自动 (5)", Command.SCREEN, 1);
            bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
            bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
            bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
            bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
        } else
        {
            disCommand = new Command("DisConnect", Command.SCREEN, 1);
            upPTZCommand = new Command("PTZ-UP (2)", Command.SCREEN, 1);
            downPTZCommand = new Command("PTZ-DOWN (8)", Command.SCREEN, 1);
            leftPTZCommand = new Command("PTZ-LEFT (4)", Command.SCREEN, 1);
            rightPTZCommand = new Command("PTZ-RIGHT (6)", Command.SCREEN, 1);
            sautoPTZCommand = new Command("PTZ-StartAUTO (5)", Command.SCREEN, 1);
            bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
            bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
            bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
            bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
        }
        // All ten commands start registered. Auto mode begins off, so the start-auto command is
        // shown; keyPressed and commandAction later swap it for the stop-auto command and back.
        addCommand(disCommand);
        addCommand(upPTZCommand);
        addCommand(downPTZCommand);
        addCommand(leftPTZCommand);
        addCommand(rightPTZCommand);
        addCommand(sautoPTZCommand);
        addCommand(bbdPTZCommand);
        addCommand(bbxPTZCommand);
        addCommand(bjdPTZCommand);
        addCommand(bjxPTZCommand);
        setCommandListener(this);
        // A blank mutable image the size of the canvas lets paint draw and lock on something
        // before the first frame arrives. run later replaces this object, so the lock object in
        // paint changes with each decoded frame.
        image = Image.createImage(getWidth(), getHeight());
        // running is set before the thread starts so the worker's loops see it true from their
        // first check; commandAction clears it to stop the worker.
        running = true;
        display.setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Key presses do nothing until the login has been accepted. Each key sets one request flag and
     * repaints so its overlay appears. The worker sends the matching message on its next pass and
     * clears the flag, and the overlay stays until the next repaint after that. Several presses of
     * one key before the worker runs collapse into a single request.
     */
    public void keyPressed(int keyCode)
    {
        if(!bpassed)
            return;
        switch(keyCode)
        {
        default:
            break;

        case KEY_NUM4:
            bLEFT = true;
            repaint();
            break;

        case KEY_NUM6:
            bRIGHT = true;
            repaint();
            break;

        case KEY_NUM2:
            bUP = true;
            repaint();
            break;

        case KEY_NUM8:
            bDOWN = true;
            repaint();
            break;

        case KEY_NUM7:
            bBJD = true;
            repaint();
            break;

        case KEY_NUM1:
            bBBD = true;
            repaint();
            break;

        case KEY_NUM9:
            bBJX = true;
            repaint();
            break;

        case KEY_NUM3:
            bBBX = true;
            repaint();
            break;

        // Key 5 toggles auto mode. The auto command is swapped, and the four zoom and focus
        // commands are removed and re-created along with it. nAUTO records the pending request (1
        // to start, 2 to stop), and the worker resets it to 0 once it has sent it.
        case KEY_NUM5:
            if(!bAUTO)
            {
                removeCommand(sautoPTZCommand);
                removeCommand(bbdPTZCommand);
                removeCommand(bbxPTZCommand);
                removeCommand(bjdPTZCommand);
                removeCommand(bjxPTZCommand);
                if(parentForm.nLanguage == 0)
                {
                    eautoPTZCommand = new Command("云台-停止自动 (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
                } else
                {
                    eautoPTZCommand = new Command("PTZ-StopAUTO (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
                }
                addCommand(eautoPTZCommand);
                addCommand(bbdPTZCommand);
                addCommand(bbxPTZCommand);
                addCommand(bjdPTZCommand);
                addCommand(bjxPTZCommand);
                // Setting nAUTO to 1 also makes paint draw the auto icon until the worker sends
                // the request and clears it.
                nAUTO = 1;
                bAUTO = true;
                // commandAction compares commands by identity, so the start command is nulled here
                // and eautoPTZCommand becomes the one it matches. The re-created zoom and focus
                // commands are stored back into their fields, so the identity checks still match
                // the registered objects.
                sautoPTZCommand = null;
                repaint();
            } else
            {
                // This branch mirrors the one above: the stop command is swapped back for the
                // start command and the zoom and focus commands are rebuilt. nAUTO 2 queues the
                // stop request, which paint does not show with an icon.
                removeCommand(eautoPTZCommand);
                removeCommand(bbdPTZCommand);
                removeCommand(bbxPTZCommand);
                removeCommand(bjdPTZCommand);
                removeCommand(bjxPTZCommand);
                if(parentForm.nLanguage == 0)
                {
                    sautoPTZCommand = new Command("云台-开启自动 (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
                } else
                {
                    sautoPTZCommand = new Command("PTZ-StartAUTO (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
                }
                addCommand(sautoPTZCommand);
                addCommand(bbdPTZCommand);
                addCommand(bbxPTZCommand);
                addCommand(bjdPTZCommand);
                addCommand(bjxPTZCommand);
                nAUTO = 2;
                bAUTO = false;
                eautoPTZCommand = null;
                repaint();
            }
            break;
        }
    }

    /**
     * Disconnect is handled even before login. Every other command needs bpassed and is matched by
     * identity against the current fields. The start-auto and stop-auto branches repeat the swap
     * that key 5 performs, so bAUTO and the registered commands stay in step whichever path is
     * used.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == disCommand)
        {
            // Clearing running makes the worker leave its wait or read loop on its next check,
            // send its closing message and close the socket on its own thread. The screen returns
            // to the parent at once, without waiting for that to happen.
            running = false;
            display.setCurrent(parentForm);
        } else
        if(bpassed)
            if(command == upPTZCommand)
            {
                bUP = true;
                repaint();
            } else
            if(command == downPTZCommand)
            {
                bDOWN = true;
                repaint();
            } else
            if(command == leftPTZCommand)
            {
                bLEFT = true;
                repaint();
            } else
            if(command == rightPTZCommand)
            {
                bRIGHT = true;
                repaint();
            } else
            if(command == sautoPTZCommand)
            {
                // Same state change as pressing key 5 while auto mode is off: nAUTO 1 is queued
                // and the stop command replaces the start command.
                removeCommand(sautoPTZCommand);
                removeCommand(bbdPTZCommand);
                removeCommand(bbxPTZCommand);
                removeCommand(bjdPTZCommand);
                removeCommand(bjxPTZCommand);
                if(parentForm.nLanguage == 0)
                {
                    eautoPTZCommand = new Command("云台-停止自动 (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
                } else
                {
                    eautoPTZCommand = new Command("PTZ-StopAUTO (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
                }
                addCommand(eautoPTZCommand);
                addCommand(bbdPTZCommand);
                addCommand(bbxPTZCommand);
                addCommand(bjdPTZCommand);
                addCommand(bjxPTZCommand);
                nAUTO = 1;
                bAUTO = true;
                sautoPTZCommand = null;
                repaint();
            } else
            if(command == eautoPTZCommand)
            {
                // Same state change as pressing key 5 while auto mode is on: nAUTO 2 is queued and
                // the start command returns.
                removeCommand(eautoPTZCommand);
                removeCommand(bbdPTZCommand);
                removeCommand(bbxPTZCommand);
                removeCommand(bjdPTZCommand);
                removeCommand(bjxPTZCommand);
                if(parentForm.nLanguage == 0)
                {
                    sautoPTZCommand = new Command("云台-开启自动 (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
                } else
                {
                    sautoPTZCommand = new Command("PTZ-StartAUTO (5)", Command.SCREEN, 1);
                    bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                    bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                    bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                    bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
                }
                addCommand(sautoPTZCommand);
                addCommand(bbdPTZCommand);
                addCommand(bbxPTZCommand);
                addCommand(bjdPTZCommand);
                addCommand(bjxPTZCommand);
                nAUTO = 2;
                bAUTO = false;
                eautoPTZCommand = null;
                repaint();
            } else
            if(command == bbdPTZCommand)
            {
                bBBD = true;
                repaint();
            } else
            if(command == bbxPTZCommand)
            {
                bBBX = true;
                repaint();
            } else
            if(command == bjdPTZCommand)
            {
                bBJD = true;
                repaint();
            } else
            if(command == bjxPTZCommand)
            {
                bBJX = true;
                repaint();
            }
    }

    /**
     * Locks the current image object, which is the same lock the worker holds while it builds a
     * replacement frame, so a half-finished swap is never drawn. The screen is cleared to black
     * and info is drawn in yellow at top left (the constructor sets it to an empty string). The
     * frame is then centred: on a 240x320 canvas a 240x240 frame is drawn at (0, 40).
     */
    public void paint(Graphics g)
    {
        synchronized(image)
        {
            try
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(255, 255, 0);
                g.drawString(info, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                if(bUP)
                {
                	// The up icon is placed one icon height below the top edge rather than at y 0.
                	// The down, left and right icons sit flush against their edges, each centred
                	// along that edge.
                	g.drawImage(upimage, (getWidth() - upimage.getWidth()) / 2, upimage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                if(bDOWN)
                {
                    g.drawImage(downimage, (getWidth() - downimage.getWidth()) / 2, getHeight() - downimage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                if(bLEFT)
                {
                    g.drawImage(leftimage, 0, (getHeight() - leftimage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if(bRIGHT)
                {
                    g.drawImage(rightimage, getWidth() - rightimage.getWidth(), (getHeight() - rightimage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                // The auto, zoom and focus icons are all centred on the canvas and overlap when
                // more than one request is pending. Each shows only while its flag is set, up to
                // the repaint after the worker clears it.
                if(nAUTO == 1)
                {
                    g.drawImage(autoimage, (getWidth() - autoimage.getWidth()) / 2, (getHeight() - autoimage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if(bBBD)
                {
                    g.drawImage(bbdimage, (getWidth() - bbdimage.getWidth()) / 2, (getHeight() - bbdimage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if(bBBX)
                {
                    g.drawImage(bbximage, (getWidth() - bbximage.getWidth()) / 2, (getHeight() - bbximage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if(bBJD)
                {
                    g.drawImage(bjdimage, (getWidth() - bjdimage.getWidth()) / 2, (getHeight() - bjdimage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if(bBJX)
                {
                    g.drawImage(bjximage, (getWidth() - bjximage.getWidth()) / 2, (getHeight() - bjximage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Worker body, run once per canvas. It finds or opens a connection, logs in, then runs the
     * stream loop until running is cleared, a status reply ends it, or I/O fails. Every exit that
     * reaches the end waits two seconds so the last alert stays visible, then shows the parent
     * form again. The return paths taken after a denied network permission switch screens
     * themselves.
     */
    public void run()
    {
        // Up to ten servers parsed from the downloaded list, kept as parallel arrays of host text
        // and port.
        String serverAddrs[] = new String[10];
        int serverPorts[] = new int[10];
        int serverCount = 0;
        int viaRelay = 0;
        int sessionKey = 0;
        Random random = new Random();
        // streamType 3 is sent in the lookup request and in both login variants.
        int streamType = 3;
        // connected becomes 1 once a streaming socket is open. ystState is 0 if no server gave a
        // known reply, 1 if a server replied 136, and 2 once a relay reply (141) was seen. Only
        // ystState 1 selects the not-online alert at the end.
        int connected = 0;
        int ystState = 0;
        int networkForbidden = 0;
        bpassed = false;
        // packet is reused for every outgoing message and every incoming header and frame, so each
        // message built in it must be written before the next one is built or read. chunk is the
        // staging buffer for frame reads.
        byte chunk[] = new byte[IMAGE_SIZE];
        byte packet[] = new byte[IMAGE_SIZE];
        // The Flsh option keeps the backlight on for up to 3600000 ms (one hour); the end of run
        // turns it back off with 0.
        if(parentForm.channelinfo[nIndex].Flsh)
            display.flashBacklight(3600000);
        SocketConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try
        {
            // ID-based channels go through the list download and server lookup; other channels
            // connect directly to SvrAddr and SvrPort.
            if(parentForm.channelinfo[nIndex].IsYST)
            {
                try
                {
                    // A device number of zero or below is refused before any network use. The
                    // alert is shown, the thread spins for 2000 ms so it can be read, then running
                    // is cleared and the parent form returns.
                    if(parentForm.channelinfo[nIndex].Ystno <= 0)
                    {
                        if(parentForm.nLanguage == 0)
                            display.setCurrent(new Alert("提示", "云视通号码无效", null, AlertType.INFO));
                        else
                            display.setCurrent(new Alert("info", "CloudSEE ID is invalid", null, AlertType.INFO));
                        long startTime = System.currentTimeMillis();
                        do
                        {
                            long elapsed = System.currentTimeMillis() - startTime;
                            if(elapsed >= 2000L)
                            {
                                System.out.println("passtime out... ");
                                running = false;
                                display.setCurrent(parentForm);
                                return;
                            }
                        } while(true);
                    }
                }
                catch(Exception e)
                {
                    // Any exception while reading the channel entry also shows the invalid-ID
                    // alert; here running is cleared and the method returns at once, without the
                    // two-second wait.
                    if(parentForm.nLanguage == 0)
                        display.setCurrent(new Alert("提示", "云视通号码无效", null, AlertType.INFO));
                    else
                        display.setCurrent(new Alert("info", "CloudSEE ID is invalid", null, AlertType.INFO));
                    running = false;
                    return;
                }
                // The list file is chosen by the channel's Group value.
                String listUrl = "http://www.vendor.example/down/YST/" + parentForm.channelinfo[nIndex].Group + "/yst.txt";
                HttpConnection httpconnection = null;
                InputStream inputstream = null;
                try
                {
                    // Waits up to 3000 ms for available() to turn non-zero, then reads in one call
                    // at most 300 bytes. Example: available 120 reads 120 bytes and available 450
                    // reads 300. If nothing arrives, readCount stays 0, nothing is parsed and the
                    // built-in servers below are used.
                    httpconnection = (HttpConnection)Connector.open(listUrl);
                    if(httpconnection != null)
                    {
                        inputstream = httpconnection.openInputStream();
                        int readCount = 0;
                        int available = 0;
                        long startTime = System.currentTimeMillis();
                        do
                        {
                            if(available != 0)
                                break;
                            long elapsed = System.currentTimeMillis() - startTime;
                            if(!running || elapsed >= 3000L)
                                break;
                            available = inputstream.available();
                        } while(true);
                        if(available > 0 && available < 300)
                            readCount = inputstream.read(packet, 0, available);
                        else
                        if(available >= 300)
                            readCount = inputstream.read(packet, 0, 300);
                        // Hosts are cut out of this String using byte positions from packet as
                        // char positions, which holds only while each byte decodes to exactly one
                        // char.
                        String text = new String(packet);
                        char hostChars[] = new char[50];
                        char portChars[] = new char[50];
                        for(int pos = 0; pos < readCount; pos++)
                        {
                            for(int c = 0; c < 50; c++)
                            {
                                hostChars[c] = 0;
                                portChars[c] = 0;
                            }

                            // server entries are written as "IP:<host>:<port>"
                            if(packet[pos] == 73 && packet[pos + 1] == 80 && packet[pos + 2] == 58)
                            {
                                // The host runs from just after the marker to the next colon, and
                                // the port is the run of digits after that colon, ending at the
                                // first non-digit or at the end of the read data. Example
                                // "IP:hostA:9010\n": hostStart 3, colon at 8, portStart 9, newline
                                // at 13 so portEnd 13; host "hostA", port 9010.
                                int hostStart = pos + 3;
                                int portStart = hostStart;
                                int portEnd = portStart;
                                for(int p = hostStart; p < readCount; p++)
                                {
                                    if(packet[p] != 58)
                                        continue;
                                    portStart = p + 1;
                                    portEnd = portStart;
                                    for(int q = portStart; q < readCount; q++)
                                    {
                                        if(packet[q] < 48 || packet[q] > 57)
                                        {
                                            portEnd = q;
                                            break;
                                        }
                                        // A port that runs to the last byte read has no
                                        // terminating non-digit, so its end is set one past that
                                        // byte.
                                        if(q == readCount - 1)
                                            portEnd = q + 1;
                                    }

                                    break;
                                }

                                serverAddrs[serverCount] = text.substring(hostStart, portStart - 1);
                                serverPorts[serverCount] = Integer.parseInt(text.substring(portStart, portEnd));
                                // Only positive ports are kept; an entry with port 0 is left in
                                // the slot and overwritten by the next entry.
                                if(serverPorts[serverCount] > 0)
                                    serverCount++;
                                // Parsing stops at ten entries to stay within the arrays.
                                if(serverCount >= 10)
                                    break;
                                // Scanning resumes after the port's terminator; with the loop's
                                // own increment, the next byte tested in the example above is
                                // index 15.
                                pos = portEnd + 1;
                                continue;
                            }
                            // A zero byte ends the scan early, before readCount is reached.
                            if(packet[pos] == 0)
                                break;
                        }

                    }
                }
                catch(SecurityException e)
                {
                    // A SecurityException here means the platform refused network access. The flag
                    // makes the finally block below wait two seconds and return to the parent.
                    if(parentForm.nLanguage == 0)
                        display.setCurrent(new Alert("提示", "禁用了网络，需重启软件", null, AlertType.INFO));
                    else
                        display.setCurrent(new Alert("info", "ForbidNetwork error,please restart software", null, AlertType.INFO));
                    networkForbidden = 1;
                }
                catch(ConnectionNotFoundException e)
                {
                    System.out.println("conn ex[http]----");
                }
                catch(IOException e)
                {
                    System.out.println("io ex[http]------");
                }
                catch(Exception e)
                {
                    System.out.println("ex[http]------");
                }
                finally
                {
                    // The HTTP connection and its stream are closed whether or not the download
                    // worked, and a garbage collection is requested before the socket work begins.
                    if(httpconnection != null)
                        httpconnection.close();
                    if(inputstream != null)
                    {
                        inputstream.close();
                        inputstream = null;
                    }
                    System.gc();
                    if(networkForbidden != 0)
                    {
                        long startTime = System.currentTimeMillis();
                        do
                        {
                            long elapsed = System.currentTimeMillis() - startTime;
                            if(elapsed >= 2000L)
                            {
                                System.out.println("passtime out... ");
                                running = false;
                                display.setCurrent(parentForm);
                                return;
                            }
                        } while(true);
                    }
                }
                // When the list gave no usable entry, two built-in servers, both on port 9010, are
                // tried instead.
                if(serverCount <= 0)
                {
                    serverCount = 2;
                    serverAddrs[0] = "203.0.113.1";
                    serverPorts[0] = 9010;
                    serverAddrs[1] = "203.0.113.2";
                    serverPorts[1] = 9010;
                }
                if(connected == 0)
                {
                    // One random session key is drawn per run. It goes into every lookup request
                    // and again into the relay login.
                    sessionKey = random.nextInt();
                    // Servers are tried in list order, and the loop stops at the first one whose
                    // relay reply leads to an open relay socket. A server that fails or does not
                    // answer is closed and the next one is tried.
                    for(int n = 0; n < serverCount; n++)
                    {
                        OutputStream serverOutput = null;
                        SocketConnection serverConnection = null;
                        InputStream serverInput = null;
                        try
                        {
                            System.out.println("S:");
                            System.out.println(serverAddrs[n]);
                            connected = 0;
                            String serverUrl = "socket://" + serverAddrs[n] + ":" + serverPorts[n];
                            // The third argument asks Connector to raise timeout exceptions, which
                            // reach the IOException handler below and move on to the next server.
                            serverConnection = (SocketConnection)Connector.open(serverUrl, Connector.READ_WRITE, true);
                            serverInput = serverConnection.openInputStream();
                            serverOutput = serverConnection.openOutputStream();
                            // lookup request: command, device number, channel, stream type, session key
                            int command = 142;
                            // Each int field is written little-endian, low byte first, for 20
                            // bytes in all. Example: Chnl 2 puts 02 00 00 00 into bytes 8 to 11.
                            packet[0] = (byte)command;
                            packet[1] = (byte)(command >> 8 & 0xff);
                            packet[2] = (byte)(command >> 16 & 0xff);
                            packet[3] = (byte)(command >> 24 & 0xff);
                            packet[4] = (byte)parentForm.channelinfo[nIndex].Ystno;
                            packet[5] = (byte)(parentForm.channelinfo[nIndex].Ystno >> 8 & 0xff);
                            packet[6] = (byte)(parentForm.channelinfo[nIndex].Ystno >> 16 & 0xff);
                            packet[7] = (byte)(parentForm.channelinfo[nIndex].Ystno >> 24 & 0xff);
                            packet[8] = (byte)parentForm.channelinfo[nIndex].Chnl;
                            packet[9] = (byte)(parentForm.channelinfo[nIndex].Chnl >> 8 & 0xff);
                            packet[10] = (byte)(parentForm.channelinfo[nIndex].Chnl >> 16 & 0xff);
                            packet[11] = (byte)(parentForm.channelinfo[nIndex].Chnl >> 24 & 0xff);
                            packet[12] = (byte)streamType;
                            packet[13] = (byte)(streamType >> 8 & 0xff);
                            packet[14] = (byte)(streamType >> 16 & 0xff);
                            packet[15] = (byte)(streamType >> 24 & 0xff);
                            packet[16] = (byte)sessionKey;
                            packet[17] = (byte)(sessionKey >> 8 & 0xff);
                            packet[18] = (byte)(sessionKey >> 16 & 0xff);
                            packet[19] = (byte)(sessionKey >> 24 & 0xff);
                            serverOutput.write(packet, 0, 20);
                            serverOutput.flush();
                            // Waits up to 3000 ms for the server to send anything, stopping early
                            // if running is cleared.
                            int available = 0;
                            long startTime = System.currentTimeMillis();
                            do
                            {
                                if(available != 0)
                                    break;
                                long elapsed = System.currentTimeMillis() - startTime;
                                if(!running || elapsed >= 3000L)
                                    break;
                                available = serverInput.available();
                            } while(true);
                            // Three cases on the byte count: 1 to 99 reads exactly that many; 0
                            // (nothing arrived) or exactly 100 closes this server and moves on;
                            // more than 100 reads only the first 28 bytes. The reply code is then
                            // taken from the first four bytes of packet.
                            if(available <= 0 || available >= 100)
                            {
                                if(available <= 100)
                                {
                                    if(serverInput != null)
                                    {
                                        serverInput.close();
                                        serverInput = null;
                                    }
                                    serverOutput.close();
                                    serverOutput = null;
                                    serverConnection.close();
                                    serverConnection = null;
                                    System.out.println("conn read null----");
                                    continue;
                                }
                                serverInput.read(packet, 0, 28);
                            } else
                            {
                                serverInput.read(packet, 0, available);
                            }
                        }
                        catch(SecurityException e)
                        {
                            // A permission refusal stops the whole search: resources are closed,
                            // the alert stays for two seconds, and the method returns to the
                            // parent form.
                            if(parentForm.nLanguage == 0)
                                display.setCurrent(new Alert("提示", "禁用了网络，需重启软件", null, AlertType.INFO));
                            else
                                display.setCurrent(new Alert("info", "ForbidNetwork error,please restart software", null, AlertType.INFO));
                            if(serverInput != null)
                            {
                                serverInput.close();
                                serverInput = null;
                            }
                            if(serverOutput != null)
                            {
                                serverOutput.close();
                                serverOutput = null;
                            }
                            if(serverConnection != null)
                            {
                                serverConnection.close();
                                serverConnection = null;
                            }
                            long startTime = System.currentTimeMillis();
                            do
                            {
                                long elapsed = System.currentTimeMillis() - startTime;
                                if(elapsed >= 2000L)
                                {
                                    System.out.println("passtime out... ");
                                    running = false;
                                    display.setCurrent(parentForm);
                                    return;
                                }
                            } while(true);
                        }
                        catch(ConnectionNotFoundException e)
                        {
                            // A host that cannot be reached is closed and skipped, and the loop
                            // goes on to the next server.
                            if(serverInput != null)
                            {
                                serverInput.close();
                                serverInput = null;
                            }
                            if(serverOutput != null)
                            {
                                serverOutput.close();
                                serverOutput = null;
                            }
                            if(serverConnection != null)
                            {
                                serverConnection.close();
                                serverConnection = null;
                            }
                            System.out.println("conn ex[S]----");
                            continue;
                        }
                        catch(IOException e)
                        {
                            // Any other I/O error, including a timeout from the open above, is
                            // handled the same way: close, log, next server.
                            if(serverInput != null)
                            {
                                serverInput.close();
                                serverInput = null;
                            }
                            if(serverOutput != null)
                            {
                                serverOutput.close();
                                serverOutput = null;
                            }
                            if(serverConnection != null)
                            {
                                serverConnection.close();
                                serverConnection = null;
                            }
                            System.out.println("io ex1");
                            continue;
                        }
                        // The reply code is read little-endian from the first four bytes of
                        // whatever was just read into packet.
                        int reply = packet[0] & 0xff | (packet[1] & 0xff) << 8 | (packet[2] & 0xff) << 16 | (packet[3] & 0xff) << 24;
                        if(reply == 141)
                        {
                            // relay found: port follows, then the address as text
                            ystState = 2;
                            // The relay port is taken from bytes 4 to 7, and the relay address as
                            // text from the 20 bytes at offsets 8 to 27.
                            int relayPort = packet[4] & 0xff | (packet[5] & 0xff) << 8 | (packet[6] & 0xff) << 16 | (packet[7] & 0xff) << 24;
                            String relayText = new String(packet, 8, 20);
                            // The first loop scans down from index 19 and keeps the lowest index
                            // whose character is neither a digit nor a dot, leaving 19 if every
                            // character qualifies. The second loop then backs up to the last digit
                            // at or before that index. Example: nine digit and dot characters
                            // followed by zero bytes give 9, then 8, so substring(0, 9) keeps all
                            // nine. With no digit at all, end reaches -1 and the address is empty.
                            int end = 19;
                            for(int p = 19; p >= 0; p--)
                            {
                                char c = relayText.charAt(p);
                                if((c < '0' || c > '9') && c != '.')
                                    end = p;
                            }

                            for(; end >= 0; end--)
                            {
                                char c = relayText.charAt(end);
                                if(c >= '0' && c <= '9')
                                    break;
                            }

                            String relayAddr = relayText.substring(0, end + 1);
                            System.out.println("TS:");
                            System.out.println(relayAddr);
                            try
                            {
                                connection = null;
                                String relayUrl = "socket://" + relayAddr + ":" + relayPort;
                                // The relay is opened on a helper thread and waited for at most
                                // 5000 ms, so an unreachable relay cannot stall this loop past
                                // that limit.
                                OpenConnThread openconnthread = new OpenConnThread(relayUrl);
                                openconnthread.start();
                                try
                                {
                                    openconnthread.jointime(5000L);
                                }
                                catch(InterruptedException e) { }
                                connection = openconnthread.getConn();
                                System.gc();
                                // On success the lookup socket is closed, and the break leaves the
                                // server loop with connection holding the relay socket for
                                // streaming.
                                if(connection != null)
                                {
                                    connected = 1;
                                    viaRelay = 1;
                                    serverInput.close();
                                    serverInput = null;
                                    serverOutput.close();
                                    serverOutput = null;
                                    serverConnection.close();
                                    serverConnection = null;
                                    break;
                                }
                            }
                            catch(ConnectionNotFoundException e) { }
                            catch(IOException e) { }
                        } else
                        if(reply == 136)
                        {
                            // A reply of 136 marks ystState 1 unless a relay reply was already
                            // seen, and the search goes on to the next server.
                            if(ystState != 2)
                                ystState = 1;
                            System.out.println(reply);
                        }
                        // Reached for every server whose reply did not end in an open relay
                        // socket, so its lookup socket is closed before the next attempt.
                        if(serverInput != null)
                        {
                            serverInput.close();
                            serverInput = null;
                        }
                        if(serverOutput != null)
                        {
                            serverOutput.close();
                            serverOutput = null;
                        }
                        serverConnection.close();
                        serverConnection = null;
                    }

                }
            } else
            {
                try
                {
                    // Direct mode makes one plain connect with no timeout helper. If it fails
                    // without a SecurityException, connected stays 0 and the timeout alert is
                    // shown below.
                    String serverUrl = "socket://" + parentForm.channelinfo[nIndex].SvrAddr + ":" + parentForm.channelinfo[nIndex].SvrPort;
                    connection = (SocketConnection)Connector.open(serverUrl);
                    connected = 1;
                }
                catch(SecurityException e)
                {
                    // As in the lookup path, a refused network permission shows its alert, waits
                    // two seconds and returns to the parent form.
                    if(parentForm.nLanguage == 0)
                        display.setCurrent(new Alert("提示", "禁用了网络，需重启软件", null, AlertType.INFO));
                    else
                        display.setCurrent(new Alert("info", "ForbidNetwork error,please restart software", null, AlertType.INFO));
                    long startTime = System.currentTimeMillis();
                    do
                    {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if(elapsed >= 2000L)
                        {
                            System.out.println("passtime out... ");
                            running = false;
                            display.setCurrent(parentForm);
                            return;
                        }
                    } while(true);
                }
                catch(ConnectionNotFoundException e) { }
                catch(IOException e) { }
            }
            if(connected != 0)
            {
                // The same two streams serve the login, the PTZ messages and the frame reads for
                // the rest of the session.
                input = connection.openInputStream();
                output = connection.openOutputStream();
                if(viaRelay != 0)
                {
                    // relay login: command, device number, stream type, session key, user and password
                    int command = 143;
                    // A 24-byte header of little-endian ints is followed by the user and password
                    // bytes, with lengths from getBytes() in the platform's default encoding.
                    // Example: a 5-byte user and a 4-byte password give 24 + 5 + 4 = 33 bytes,
                    // with the user at 24 to 28 and the password at 29 to 32.
                    packet[0] = (byte)command;
                    packet[1] = (byte)(command >> 8 & 0xff);
                    packet[2] = (byte)(command >> 16 & 0xff);
                    packet[3] = (byte)(command >> 24 & 0xff);
                    packet[4] = (byte)parentForm.channelinfo[nIndex].Ystno;
                    packet[5] = (byte)(parentForm.channelinfo[nIndex].Ystno >> 8 & 0xff);
                    packet[6] = (byte)(parentForm.channelinfo[nIndex].Ystno >> 16 & 0xff);
                    packet[7] = (byte)(parentForm.channelinfo[nIndex].Ystno >> 24 & 0xff);
                    packet[8] = (byte)streamType;
                    packet[9] = (byte)(streamType >> 8 & 0xff);
                    packet[10] = (byte)(streamType >> 16 & 0xff);
                    packet[11] = (byte)(streamType >> 24 & 0xff);
                    packet[12] = (byte)sessionKey;
                    packet[13] = (byte)(sessionKey >> 8 & 0xff);
                    packet[14] = (byte)(sessionKey >> 16 & 0xff);
                    packet[15] = (byte)(sessionKey >> 24 & 0xff);
                    int userLength = parentForm.channelinfo[nIndex].User.getBytes().length;
                    int pswdLength = parentForm.channelinfo[nIndex].Pswd.getBytes().length;
                    packet[16] = (byte)userLength;
                    packet[17] = (byte)(userLength >> 8 & 0xff);
                    packet[18] = (byte)(userLength >> 16 & 0xff);
                    packet[19] = (byte)(userLength >> 24 & 0xff);
                    packet[20] = (byte)pswdLength;
                    packet[21] = (byte)(pswdLength >> 8 & 0xff);
                    packet[22] = (byte)(pswdLength >> 16 & 0xff);
                    packet[23] = (byte)(pswdLength >> 24 & 0xff);
                    System.arraycopy(parentForm.channelinfo[nIndex].User.getBytes(), 0, packet, 24, userLength);
                    System.arraycopy(parentForm.channelinfo[nIndex].Pswd.getBytes(), 0, packet, 24 + userLength, pswdLength);
                    output.write(packet, 0, 24 + userLength + pswdLength);
                    output.flush();
                } else
                {
                    // Direct mode sends two messages: first the channel and stream type as two
                    // little-endian ints (8 bytes), then a type byte 113 with the two lengths and
                    // the credentials. Example: a 5-byte user and a 4-byte password make the
                    // second message 9 + 5 + 4 = 18 bytes.
                    packet[0] = (byte)parentForm.channelinfo[nIndex].Chnl;
                    packet[1] = (byte)(parentForm.channelinfo[nIndex].Chnl >> 8 & 0xff);
                    packet[2] = (byte)(parentForm.channelinfo[nIndex].Chnl >> 16 & 0xff);
                    packet[3] = (byte)(parentForm.channelinfo[nIndex].Chnl >> 24 & 0xff);
                    packet[4] = (byte)streamType;
                    packet[5] = (byte)(streamType >> 8 & 0xff);
                    packet[6] = (byte)(streamType >> 16 & 0xff);
                    packet[7] = (byte)(streamType >> 24 & 0xff);
                    output.write(packet, 0, 8);
                    output.flush();
                    int userLength = parentForm.channelinfo[nIndex].User.getBytes().length;
                    int pswdLength = parentForm.channelinfo[nIndex].Pswd.getBytes().length;
                    packet[0] = 113;
                    packet[1] = (byte)userLength;
                    packet[2] = (byte)(userLength >> 8 & 0xff);
                    packet[3] = (byte)(userLength >> 16 & 0xff);
                    packet[4] = (byte)(userLength >> 24 & 0xff);
                    packet[5] = (byte)pswdLength;
                    packet[6] = (byte)(pswdLength >> 8 & 0xff);
                    packet[7] = (byte)(pswdLength >> 16 & 0xff);
                    packet[8] = (byte)(pswdLength >> 24 & 0xff);
                    System.arraycopy(parentForm.channelinfo[nIndex].User.getBytes(), 0, packet, 9, userLength);
                    System.arraycopy(parentForm.channelinfo[nIndex].Pswd.getBytes(), 0, packet, 9 + userLength, pswdLength);
                    output.write(packet, 0, 9 + userLength + pswdLength);
                    output.flush();
                }
                // startTime set here is the reference for the 25-second limit on getting the login
                // accepted.
                long startTime = System.currentTimeMillis();
                // Frames are scaled to the canvas width and to the smaller of width and height,
                // whatever the source aspect ratio. Example: 240x320 gives 240x240, and 320x240
                // gives 320x240.
                int width = getWidth();
                int height = getHeight();
                int scaledWidth = width;
                int scaledHeight;
                if(width < height)
                    scaledHeight = width;
                else
                    scaledHeight = height;
                // Each pass sends any queued PTZ requests, waits for incoming data, reads a
                // five-byte header (a type byte and a little-endian int), then acts on its type.
                // PTZ requests made during the wait are sent only on the next pass, after the next
                // header has arrived.
                do
                {
                    if(!running)
                        break;
                    try
                    {
                        if(bUP || bDOWN || bLEFT || bRIGHT || nAUTO != 0 || bBBD || bBBX || bBJD || bBJX)
                        {
                            // PTZ control: 4-byte payload with the action code
                            packet[0] = 96;
                            // Every PTZ message is 9 bytes: type byte 96, a little-endian length
                            // of 4, then a little-endian action code. Each direction, zoom or
                            // focus request sends two messages, with the second code 20 above the
                            // first (1 then 21 for up). packet[0] is set once and is never
                            // overwritten between the writes.
                            int payloadLength = 4;
                            int ptzCode = 1;
                            if(bUP)
                            {
                                ptzCode = 1;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 21;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                // Each flag is cleared only after both of its messages have been
                                // written. If a write throws, the flag stays set, but the catch
                                // below ends the session.
                                bUP = false;
                            }
                            if(bDOWN)
                            {
                                ptzCode = 2;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 22;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bDOWN = false;
                            }
                            if(bLEFT)
                            {
                                ptzCode = 3;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 23;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bLEFT = false;
                            }
                            if(bRIGHT)
                            {
                                ptzCode = 4;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 24;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bRIGHT = false;
                            }
                            // Auto start sends only code 5 and auto stop only code 25; nAUTO goes
                            // back to 0 either way. The requests are sent in a fixed order
                            // (directions, auto, zoom, focus) whatever order the keys were pressed
                            // in.
                            if(nAUTO == 1)
                            {
                                ptzCode = 5;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                nAUTO = 0;
                            } else
                            if(nAUTO == 2)
                            {
                                ptzCode = 25;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                nAUTO = 0;
                            }
                            if(bBBD)
                            {
                                ptzCode = 10;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 30;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bBBD = false;
                            }
                            if(bBBX)
                            {
                                ptzCode = 11;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 31;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bBBX = false;
                            }
                            if(bBJD)
                            {
                                ptzCode = 8;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 28;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bBJD = false;
                            }
                            if(bBJX)
                            {
                                ptzCode = 9;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                ptzCode = 29;
                                packet[1] = (byte)payloadLength;
                                packet[2] = (byte)(payloadLength >> 8 & 0xff);
                                packet[3] = (byte)(payloadLength >> 16 & 0xff);
                                packet[4] = (byte)(payloadLength >> 24 & 0xff);
                                packet[5] = (byte)ptzCode;
                                packet[6] = (byte)(ptzCode >> 8 & 0xff);
                                packet[7] = (byte)(ptzCode >> 16 & 0xff);
                                packet[8] = (byte)(ptzCode >> 24 & 0xff);
                                output.write(packet, 0, 9);
                                output.flush();
                                bBJX = false;
                            }
                        }
                    }
                    catch(Exception e) { break; }
                    // Waits until data is available, running is cleared, or, while the login has
                    // not yet been accepted, 25000 ms pass after the login was sent. Once bpassed
                    // is true there is no time limit here.
                    int available = 0;
                    int readCount;
                    try
                    {
                        do
                        {
                            if(available != 0)
                                break;
                            if(!running)
                                break;
                            long elapsed = System.currentTimeMillis() - startTime;
                            if(!bpassed && elapsed > 25000L)
                            {
                                if(parentForm.nLanguage == 0)
                                    display.setCurrent(new Alert("提示", "连接超时", null, AlertType.INFO));
                                else
                                    display.setCurrent(new Alert("info", "connect timeout", null, AlertType.INFO));
                                running = false;
                                break;
                            }
                            available = input.available();
                        } while(true);
                        // available is still 0 only when running was cleared or the login timed
                        // out, so the session ends.
                        if(available <= 0)
                            break;
                        // The header is always 5 bytes. Short reads are topped up until 5 bytes
                        // have arrived or the stream ends; an incomplete header is skipped.
                        readCount = input.read(packet, 0, 5);
                        while(readCount > 0 && readCount < 5)
                        {
                            int headerRead = input.read(packet, readCount, 5 - readCount);
                            if(headerRead == -1)
                                break;
                            readCount += headerRead;
                        }
                    }
                    catch(Exception e)
                    {
                        break;
                    }
                    if(readCount != 5)
                        continue;
                    if(packet[0] == 114)
                    {
                        // login accepted
                        int value = packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16 | (packet[4] & 0xff) << 24;
                        // Only a zero value counts. The client answers with a 5-byte type-112
                        // message of zeros, and bpassed then enables the keys and commands and
                        // turns off the login timeout.
                        if(value == 0)
                        {
                            packet[0] = 112;
                            packet[1] = 0;
                            packet[2] = 0;
                            packet[3] = 0;
                            packet[4] = 0;
                            output.write(packet, 0, 5);
                            output.flush();
                            bpassed = true;
                        }
                        continue;
                    }
                    if(packet[0] == 115)
                    {
                        // Type 115 with value 0 is treated as rejected credentials: the alert is
                        // shown and the session ends. A non-zero value is ignored.
                        int value = packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16 | (packet[4] & 0xff) << 24;
                        if(value != 0)
                            continue;
                        if(parentForm.nLanguage == 0)
                            display.setCurrent(new Alert("提示", "连接失败，用户名密码有误", null, AlertType.INFO));
                        else
                            display.setCurrent(new Alert("info", "user or pswd is wrong", null, AlertType.INFO));
                        break;
                    }
                    if(packet[0] == 116)
                    {
                        // Types 116, 122 and -128 follow the same pattern: value 0 shows the
                        // matching alert and ends the session, and any other value is ignored.
                        // -128 is the signed form of byte 0x80.
                        int value = packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16 | (packet[4] & 0xff) << 24;
                        if(value != 0)
                            continue;
                        if(parentForm.nLanguage == 0)
                            display.setCurrent(new Alert("提示", "连接失败,无该通道服务", null, AlertType.INFO));
                        else
                            display.setCurrent(new Alert("info", "channel is not open", null, AlertType.INFO));
                        break;
                    }
                    if(packet[0] == 122)
                    {
                        int value = packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16 | (packet[4] & 0xff) << 24;
                        if(value != 0)
                            continue;
                        if(parentForm.nLanguage == 0)
                            display.setCurrent(new Alert("提示", "网络错误，请重试", null, AlertType.INFO));
                        else
                            display.setCurrent(new Alert("info", "Network error,please restart software", null, AlertType.INFO));
                        break;
                    }
                    if(packet[0] == -128)
                    {
                        int value = packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16 | (packet[4] & 0xff) << 24;
                        if(value != 0)
                            continue;
                        if(parentForm.nLanguage == 0)
                            display.setCurrent(new Alert("提示", "服务已关闭", null, AlertType.INFO));
                        else
                            display.setCurrent(new Alert("info", "server closed", null, AlertType.INFO));
                        break;
                    }
                    // Headers of any other type are skipped after their 5 bytes; only type 1
                    // carries a frame length.
                    if(packet[0] != 1)
                        continue;
                    // JPEG frame of the given length
                    int frameLength = packet[1] & 0xff | (packet[2] & 0xff) << 8 | (packet[3] & 0xff) << 16 | (packet[4] & 0xff) << 24;
                    // Accepts 1 to IMAGE_SIZE bytes. Each read asks for only the bytes still
                    // missing, into chunk, and copies them to packet at the running offset.
                    // Example: a 5000-byte frame arriving as 3000 then 2000 fills packet[0..2999]
                    // and then packet[3000..4999].
                    if(frameLength != 0 && frameLength <= IMAGE_SIZE)
                    {
                        int received = 0;
                        while(received < frameLength)
                        {
                            try
                            {
                                int chunkRead = input.read(chunk, 0, frameLength - received);
                                if(chunkRead != -1)
                                {
                                    System.arraycopy(chunk, 0, packet, received, chunkRead);
                                    received += chunkRead;
                                    continue;
                                }
                            }
                            catch(Exception e) { }
                            break;
                        }

                        // The frame is dropped unless all of it arrived and it begins with 0xFF
                        // 0xD8, the JPEG start-of-image marker.
                        if(received != frameLength || (packet[0] & 0xff) != 255 || (packet[1] & 0xff) != 216)
                            continue;
                        // Holds the lock on the image that paint uses while the new frame is
                        // built. After image is swapped, later paint calls lock the new object.
                        synchronized(image)
                        {
                            try
                            {
                                System.gc();
                                // After a collection, the frame is skipped unless free memory is
                                // at least twice IMAGE_SIZE, 40960 bytes. Example: 30000 bytes
                                // free gives 15000, which is below 20480, so continue moves on to
                                // the next pass without decoding.
                                freeSize = (int)Runtime.getRuntime().freeMemory();
                                if(IMAGE_SIZE > freeSize / 2)
                                    continue;
                                imagetemp = Image.createImage(packet, 0, frameLength);
                                scalsrcW = imagetemp.getWidth();
                                scalsrcH = imagetemp.getHeight();
                                // scale column by column, then row by row
                                scaltmp = Image.createImage(scaledWidth, scalsrcH);
                                scalg = scaltmp.getGraphics();
                                // First pass, nearest-neighbour by column: each destination column
                                // x is clipped and the whole source is shifted so that source
                                // column x*srcW/scaledWidth falls on x. Example: srcW 352,
                                // scaledWidth 240, x 120 gives source column 176, drawn at offset
                                // 120 - 176 = -56.
                                for(int x = 0; x < scaledWidth; x++)
                                {
                                    scalg.setClip(x, 0, 1, scalsrcH);
                                    scalg.drawImage(imagetemp, x - (x * scalsrcW) / scaledWidth, 0, Graphics.TOP | Graphics.LEFT);
                                }

                                scaldst = Image.createImage(scaledWidth, scaledHeight);
                                scalg = scaldst.getGraphics();
                                // Second pass does the same by rows on the column-scaled image.
                                // Example: srcH 288, scaledHeight 240, y 100 gives source row
                                // 100*288/240 = 120.
                                for(int y = 0; y < scaledHeight; y++)
                                {
                                    scalg.setClip(0, y, scaledWidth, 1);
                                    scalg.drawImage(scaltmp, 0, y - (y * scalsrcH) / scaledHeight, Graphics.TOP | Graphics.LEFT);
                                }

                                // The finished frame replaces image and a repaint is requested.
                                // The scratch references are then cleared so the decoded and
                                // intermediate images can be collected before the next frame.
                                image = scaldst;
                                repaint();
                                imagetemp = null;
                                scaltmp = null;
                                scaldst = null;
                                scalg = null;
                            }
                            catch(Exception e) { }
                        }
                        continue;
                    }
                    // A frame of length 0 or longer than IMAGE_SIZE is read and discarded in
                    // pieces of at most IMAGE_SIZE, which keeps the next header aligned. Example:
                    // 50000 bytes are read as 20480, 20480 and 9040. For length 0 nothing is read.
                    try
                    {
                        int received = 0;
                        while(received < frameLength)
                        {
                            int chunkRead = input.read(packet, 0, frameLength - received < IMAGE_SIZE ? frameLength - received : IMAGE_SIZE);
                            if(chunkRead == -1)
                                break;
                            received += chunkRead;
                        }
                    }
                    catch(Exception e) { }
                    continue;
                } while(true);
                // On leaving the loop a 5-byte message of type 0x80 with zero value is sent, then
                // the streams and the socket are closed. The fields are nulled so the finally
                // block does not close them a second time.
                if(output != null && connection != null)
                {
                    packet[0] = -128;
                    packet[1] = 0;
                    packet[2] = 0;
                    packet[3] = 0;
                    packet[4] = 0;
                    output.write(packet, 0, 5);
                    output.flush();
                }
                if(input != null)
                {
                    input.close();
                    input = null;
                }
                output.close();
                output = null;
                if(connection != null)
                {
                    connection.close();
                    connection = null;
                }
                System.gc();
            } else
            if(parentForm.nLanguage == 0)
            {
                // No connection was made. ystState 1 (a 136 reply was seen) selects the not-online
                // alert and every other state the timeout alert; direct mode always leaves
                // ystState at 0.
                if(ystState == 1)
                    display.setCurrent(new Alert("提示", "云视通号码未上线", null, AlertType.INFO));
                else
                    display.setCurrent(new Alert("提示", "连接超时", null, AlertType.INFO));
            } else
            if(ystState == 1)
                display.setCurrent(new Alert("info", "CloudSEE ID not online", null, AlertType.INFO));
            else
                display.setCurrent(new Alert("info", "connect timeout", null, AlertType.INFO));
        }
        catch(ConnectionNotFoundException e)
        {
            // Uncaught failures anywhere above end up here, and the exception text is shown in an
            // alert before the common ending.
            display.setCurrent(new Alert("endinfo", e.toString(), null, AlertType.INFO));
            System.out.println("0-------------");
        }
        catch(IOException e)
        {
            display.setCurrent(new Alert("endinfo", e.toString(), null, AlertType.INFO));
            System.out.println("1-------------");
        }
        catch(Exception e)
        {
            display.setCurrent(new Alert("endinfo", e.toString(), null, AlertType.INFO));
            System.out.println("2-------------");
        }
        finally
        {
            // Closes whatever an exception left open; on the normal path these are already null.
            try
            {
                if(input != null)
                    input.close();
                if(output != null)
                    output.close();
                if(connection != null)
                    connection.close();
            }
            catch(IOException e) { }
        }
        // Turns off the backlight that was held on at the start of run.
        if(parentForm.channelinfo[nIndex].Flsh)
        {
            display.flashBacklight(0);
            System.out.println("3-------------");
        }
        // Spins for 2000 ms so the last alert can be read, then shows the parent form.
        long startTime = System.currentTimeMillis();
        do
        {
            long elapsed = System.currentTimeMillis() - startTime;
            if(elapsed >= 2000L)
            {
                System.out.println("passtime out... ");
                display.setCurrent(parentForm);
                return;
            }
        } while(true);
    }

    /**
     * Index into parentForm.channelinfo; it picks the address, device number, channel, credentials
     * and options for this session.
     */
    private int nIndex;
    private final ListForm parentForm;
    private final Display display;
    private Command disCommand;
    private Command upPTZCommand;
    private Command downPTZCommand;
    private Command leftPTZCommand;
    private Command rightPTZCommand;
    private Command sautoPTZCommand;
    private Command eautoPTZCommand;
    private Command bbdPTZCommand;
    private Command bbxPTZCommand;
    private Command bjdPTZCommand;
    private Command bjxPTZCommand;
    /**
     * False until the server accepts the login. It gates the keys and the non-disconnect commands,
     * and decides whether the 25-second wait limit applies.
     */
    private boolean bpassed;
    /**
     * Request flags for the direction, zoom and focus keys. The UI sets them, the worker clears
     * them after sending, and paint shows an icon for each one that is set.
     */
    private boolean bUP;
    private boolean bDOWN;
    private boolean bLEFT;
    private boolean bRIGHT;
    /**
     * Pending auto request: 0 none, 1 start, 2 stop. The worker resets it to 0 after sending.
     */
    private int nAUTO;
    /**
     * Current auto mode as the UI last toggled it; it decides which of the two auto commands is
     * registered.
     */
    private boolean bAUTO;
    private boolean bBBD;
    private boolean bBBX;
    private boolean bBJD;
    private boolean bBJX;
    private Image upimage;
    private Image downimage;
    private Image leftimage;
    private Image rightimage;
    private Image autoimage;
    private Image bbdimage;
    private Image bbximage;
    private Image bjdimage;
    private Image bjximage;
    private Thread thread;
    /**
     * Set by the constructor and cleared by disconnect, by the login timeout and by early exits.
     * Every wait loop and the stream loop in run check it.
     */
    private boolean running;
    /**
     * Text drawn at the top left of the canvas; it is set to an empty string in the constructor.
     */
    private String info;
    /**
     * Free memory measured before the last decode, used for the skip test.
     */
    private int freeSize;
    /**
     * Buffer size and frame limit in bytes, set once in the constructor.
     */
    private final int IMAGE_SIZE;
    /**
     * Latest scaled frame. It is also the lock object shared by paint and the decoder, and it
     * changes with each decoded frame.
     */
    private Image image;
    /**
     * Scratch state for decoding and scaling one frame, kept in fields and nulled after each
     * successful frame.
     */
    private Image imagetemp;
    private int scalsrcW;
    private int scalsrcH;
    private Image scaltmp;
    private Image scaldst;
    private Graphics scalg;
}
