/*
 * A full-screen game canvas that runs the game loop on its own thread. The loop creates a back
 * buffer and calls app.onInit once, then every frame it waits out the frame delay, sends finished
 * key presses to app.onKeyPressed, runs the current resource load for a while, and calls
 * app.onTick with the elapsed time. It asks for a repaint only when the painter holds dirty
 * rectangles. paint has app.onPaint draw into the back buffer, copies that to the screen, and adds
 * the soft key bar. Key bits are shared between the UI event thread and the loop. resume must be
 * called once to start the thread, and it also manages the table of sound players.
 */
package unnamed;

import age.AGE_App;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * frameDelay is the target frame time in ms; maxStep caps the delta given to onTick.
     */
    public int frameDelay = 33, maxStep = 200;
    private AGE_App app;
    /**
     * Small, medium and large system fonts, by font index; the small one also sizes the soft key
     * bar.
     */
    public Font fonts[] = new Font[3];
    /**
     * The one load in progress, or null when idle; startLoading refuses a second load while this
     * is set.
     */
    private ResourceBank loadingBank;
    private int loadingSlot = -1;
    private boolean justStarted;
    /**
     * One bit per key number from mapKeyCode. pressedNext is filled by keyPressed and merged into
     * pressedKeys each frame. Keys released after the merge go to releasedKeys. Keys released
     * before it go to pendingReleased, which lasts one more frame so a quick tap still counts.
     */
    private int pressedKeys, pressedNext, releasedKeys,  pendingReleased;
    /**
     * Height of the soft key bar at the bottom; 0 hides the bar and gives the game the full
     * height.
     */
    private int softkeyHeight;
    private String leftLabel = "",  rightLabel = "";
    private long lastTime;

    private boolean threadNotStarted;

    public ScreenPainter painter;
    private boolean paused;
    private boolean stopRequested;

    /**
     * players holds the Player for each sound id returned by loadSound. playerIndex is the last
     * sound started. playbackRemaining is the time in ms during which playSound refuses a new
     * sound.
     */
    private Vector players = new Vector();
    private int playerIndex = -1;
    private int playbackRemaining = 0;
    private Graphics backGraphics;
    private Image backBuffer;
    private boolean needsBackBuffer;

    public GameScreen(AGE_App app)
    {
    	// false keeps key events coming to keyPressed and keyReleased.
    	super(false);
    	this.app = app;
        pressedKeys = 0;
        pressedNext =  0;
        releasedKeys = 0;
        pendingReleased  = 0;

        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        setFullScreenMode(true);
        softkeyHeight = fonts[0].getHeight() + 2;
        stopRequested = false;
        threadNotStarted = true;
        needsBackBuffer = true;
        lastTime = System.currentTimeMillis();

    }

    public final void run()
    {
        // Done on the loop thread before the first frame, so onInit runs once with the back buffer
        // ready.
        if(needsBackBuffer)
        {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
            app.onInit();
            needsBackBuffer = false;
        }
        do
        {
            if(!paused)
            {
                long spent;
                long now = System.currentTimeMillis();
                // Sleeps the rest of the frame, but never less than 10 ms: with a 33 ms delay, 12
                // ms spent sleeps 21 and 25 ms spent sleeps 10.
                if((spent = (now - lastTime)) + 10 < frameDelay)
                    {
                    	try
                    	{Thread.sleep(frameDelay - spent);}catch (Exception _e){}
					}
                else
                    {
                    	try
                    	{Thread.sleep(10);}catch (Exception _e){}
					}
                now = System.currentTimeMillis();
                long delta = now - lastTime;
                int key;
                lastTime = now;
                // Locks against keyPressed, so no press that arrives during the merge is lost.
                synchronized(this)
                {
                    pressedKeys |= pressedNext;
                    pressedNext = 0;
                }
                // A key fires only once it is both pressed and released, so actions happen on
                // release. Bit 0, for unmapped keys, is skipped. While errorCode is set, only key
                // 13 acts, and it exits the app.
                for(key = 1; key < 20; key++)
                    if((pressedKeys & (releasedKeys | pendingReleased) & 1 << key) != 0)
                        if(AGE_App.errorCode == 0)
                            app.onKeyPressed(key);
                        else
                        if(key == 13)
                            app.exit();

                // Clears released keys after they fire, so each press fires once.
                pressedKeys &= ~releasedKeys;
                releasedKeys = 0;
                // Checked after key dispatch; returning ends the loop thread for good.
                if(stopRequested)
                    return;
                pollLoader();
                // The sound's blocking window counts down by real frame time.
                if(playbackRemaining > 0)
                    playbackRemaining = (int)(playbackRemaining - delta);
                painter.viewport[3] = getHeight();
                // onTick gets at most maxStep: a 500 ms stall passes 200. In the error state, the
                // whole game area is marked dirty so the error screen is redrawn every frame.
                if(AGE_App.errorCode == 0)
                    app.onTick(Math.min((int)delta, maxStep));
                else
                    painter.mergeClipRect(0, 0, getScreenWidth(), getGameHeight());
                if(painter.clipCount > 0)
                    repaint();
                // Bits released before the merge are dropped after their one frame, together with
                // their pressed state.
                pressedKeys &= ~pendingReleased;
                pendingReleased = 0;
            }
            // Runs even while paused and waits for any pending paint to finish before the next
            // frame.
            serviceRepaints();
        } while(true);
    }

    public final int getScreenWidth()
    {
        return getWidth();
    }

    public final int getGameHeight()
    {
        return getHeight() - softkeyHeight;
    }

    public final void setSoftkeys(String left, String right)
    {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Returns 5 for a negative index. Returns 1 while an earlier sound's duration has not run out,
     * or when anything throws, including a bad index. Returns 0 once the sound starts. duration is
     * in ms and blocks other sounds until it runs out or playerUpdate sees the player stop.
     */
    public final int playSound(int index, int duration)
    {
        if(index < 0)
            return 5;
        if(playbackRemaining <= 0)
        {
            try
            {
                Player p = (Player)players.elementAt(index);
                // Switching to another sound stops and releases the previous player first.
                if(index != playerIndex && playerIndex != -1)
                    stopSound();
                // Each play rewinds to the start.
                p.prefetch();
                p.setMediaTime(0L);
                p.start();
                // Set only once this sound runs, so stopping the previous one cannot clear it.
                playbackRemaining = duration;
                playerIndex = index;
            }
            catch(Exception e)
            {
                return 1;
            }
        }
        else
        {
            return 1;
        }
        return 0;
    }

    /**
     * Always returns 0 and swallows errors. If stop or deallocate throws, playerIndex keeps its
     * old value.
     */
    public final int stopSound()
    {
        if(playerIndex != -1)
            try
            {
                playbackRemaining = 0;
                ((Player)players.elementAt(playerIndex)).stop();
                ((Player)players.elementAt(playerIndex)).deallocate();
                playerIndex = -1;
            }
            catch(Exception e) {}
        return 0;
    }

    /**
     * Picks the MIME type from the file extension and realizes the player. Returns null for any
     * other extension or when creating or realizing fails. Volume is set to 87 on the 0 to 100
     * VolumeControl scale.
     */
    public final Player createPlayer(String path, byte[] rawData)
    {
        Player player = null;
        try
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawData);
            // The .amr check stands alone; the .wav/.mid chain after it matches neither case, so
            // an .amr player is kept.
            if(path.endsWith(".amr"))
                player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
            if(path.endsWith(".wav"))
                player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
            else
            if(path.endsWith(".mid"))
                player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            if(player == null)
                return null;
            player.realize();
        }
        catch(Exception e)
        {
            if(player != null)
                player.close();
            return null;
        }
        player.addPlayerListener(this);
        VolumeControl volumeControl;
        if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
            volumeControl.setLevel(87);
        return player;
    }

    /**
     * Reuses the first empty slot, otherwise appends, and returns that slot's index. Returns -1
     * for an unsupported extension or a missing resource. A null from createPlayer is still
     * stored, and its index returned.
     */
    public final int loadSound(String path)
    {
        boolean matched = false;
        int index = -1;

        if(path.endsWith(".amr") || path.endsWith(".wav") || path.endsWith(".mid"))
            matched = true;

        byte[] rawData;
        if(matched && (rawData = ResourceBank.readResource(path)) != null)
        {
            for(int slot = 0; slot < players.size(); slot++)
            {
                if(players.elementAt(slot) == null)
                {
                    index = slot;
                    break;
                }
            }

            if(index == -1)
            {
                players.addElement(createPlayer(path, rawData));
                index = players.size() - 1;
            }
            else
            {
                players.setElementAt(createPlayer(path, rawData), index);
            }
        }
        return index;
    }

    /**
     * Called by the media system when the player's state changes; stop or end of media ends the
     * blocking window early.
     */
    public final void playerUpdate(Player p, String event, Object eventData)
    {
        if(event.equals("stopped") || event.equals("endOfMedia"))
            playbackRemaining = 0;
    }

    /**
     * The screen clip is the game area, and the painter draws into the back buffer. When drawError
     * returns true, that buffer is shown as it is and onPaint is skipped.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, getScreenWidth(), getGameHeight());
        painter.setGraphics(backGraphics);
        if(app.drawError())
        {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        app.onPaint();
        // With the bar hidden, the painter is detached and the buffer copied straight to the
        // screen.
        if(softkeyHeight == 0)
        {
            painter.setGraphics(null);
            if(backBuffer != null)
            	g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        if(leftLabel.length() <= 0 && rightLabel.length() <= 0)
        {
            if(backBuffer != null)
            	g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            painter.setGraphics(null);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The bar is black with white small-font text, one label at each bottom corner.
            g.setClip(0, getGameHeight(), getScreenWidth(), softkeyHeight);
            g.setColor(0);
            g.fillRect(0, getGameHeight(), getScreenWidth(), softkeyHeight);
            g.setColor(0xff, 0xff, 0xff);
            g.setFont(fonts[0]);

            // Each label is drawn on the side whose key codes it gates in mapKeyCode.
            if(rightLabel.length() > 0)
            	g.drawString(rightLabel, 1, getGameHeight() + 1, Graphics.TOP | Graphics.LEFT);
            if(leftLabel.length() > 0)
            	g.drawString(leftLabel, getScreenWidth() - 1, getGameHeight() + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Maps device key codes to key numbers. Digits 1 to 9 map to themselves, 0 to 10, # to 11 and
     * * to 12. The listed raw codes map to 13 and 14, and -204 to 19. Other codes go by game
     * action: up 15, down 16, left 17, right 18 and fire 13. Anything else is 0.
     */
    private int mapKeyCode(int keyCode, boolean isRelease)
    {
        int k = 0;
        switch(keyCode)
        {
        case Canvas.KEY_STAR:
            k = 12;
            break;

        case Canvas.KEY_POUND:
            k = 11;
            break;

        case Canvas.KEY_NUM0:
            k = 10;
            break;

        case Canvas.KEY_NUM1:
            k = 1;
            break;

        case Canvas.KEY_NUM2:
            k = 2;
            break;

        case Canvas.KEY_NUM3:
            k = 3;
            break;

        case Canvas.KEY_NUM4:
            k = 4;
            break;

        case Canvas.KEY_NUM5:
            k = 5;
            break;

        case Canvas.KEY_NUM6:
            k = 6;
            break;

        case Canvas.KEY_NUM7:
            k = 7;
            break;

        case Canvas.KEY_NUM8:
            k = 8;
            break;

        case Canvas.KEY_NUM9:
            k = 9;
            break;

        case -203:
        case -22:
        case -7:
        case 22:
            // a press only counts while the matching label is shown
            if(!isRelease && leftLabel.length() <= 0)
                k = 0;
            else
                k = 13;
            break;

        case -202:
        case -21:
        case -6:
        case 21:
            if(!isRelease && rightLabel.length() <= 0)
                k = 0;
            else
                k = 14;
            break;

        default:
            // Codes with no match above go by their game action.
            switch(getGameAction(keyCode))
            {
            case Canvas.DOWN:
                k = 16;
                break;

            case Canvas.UP:
                k = 15;
                break;

            case Canvas.LEFT:
                k = 17;
                break;

            case Canvas.FIRE:
                k = 13;
                break;

            case Canvas.RIGHT:
                k = 18;
                break;

            default:
                k = 0;
                break;
            }
            break;

        case -204:
            k = 19;
            break;

        }
        return k;
    }

    /**
     * Runs on the UI event thread; the bit is picked up at the loop's next merge.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        int bit = mapKeyCode(keyCode, false);
        pressedNext |= 1 << bit;
    }

    /**
     * A key already merged into pressedKeys fires at the next frame. Otherwise the release waits
     * in pendingReleased, and the press is merged and fired in the same frame.
     */
    public final void keyReleased(int keyCode)
    {
        int bit = mapKeyCode(keyCode, true);
        if((pressedKeys & 1 << bit) != 0)
            releasedKeys |= 1 << bit;
        else
            pendingReleased |= 1 << bit;
    }

    /**
     * Starts a load only when no other load is running and the slot is below 100%. Returns whether
     * it started.
     */
    public final boolean startLoading(ResourceBank bank, int slot)
    {
        boolean started = false;
        if(loadingBank == null && bank.getLoadProgress(slot) < 100)
        {
            started = true;
            justStarted = true;
            loadingBank = bank;
            loadingSlot = slot;
        }
        return started;
    }

    /**
     * Percent done of the current load, or 100 when none is running.
     */
    public final int getLoadProgress()
    {
        if(loadingBank != null)
            return loadingBank.getLoadProgress(loadingSlot);
        else return 100;
    }

    public final void requestStop()
    {
        stopRequested = true;
    }

    public final void pause()
    {
        paused = true;
    }

    /**
     * The first call starts the loop thread. Every call makes this the current screen, clears all
     * key state and resets lastTime, so time spent paused does not reach onTick.
     */
    public final void resume()
    {
        if(threadNotStarted)
        {
            threadNotStarted = false;
            needsBackBuffer = true;
            (new Thread(this)).start();
        }
        Display.getDisplay(app).setCurrent(this);
        pressedKeys = 0;
        pressedNext = 0;
        releasedKeys = 0;
        pendingReleased = 0;
        paused = false;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Skips the first frame after startLoading. After that it calls loadStep at least once a frame
     * and keeps going for up to 100 ms, or until the slot reaches 100% or the game pauses. On
     * completion it calls app.onLoaded with the slot.
     */
    private void pollLoader()
    {
        if(loadingBank != null)
        {
            if(justStarted)
            {
                justStarted = false;
                return;
            }
            
            long start = System.currentTimeMillis();
            do
                loadingBank.loadStep(loadingSlot);

            while(loadingBank.getLoadProgress(loadingSlot) != 100 && System.currentTimeMillis() - start < 100L && !paused);
            if(loadingBank.getLoadProgress(loadingSlot) == 100)
            {
                int slot = loadingSlot;
                // Cleared before onLoaded, so onLoaded may start the next load.
                loadingBank = null;
                loadingSlot = -1;
                app.onLoaded(slot);
            }
            return;
        }
        else
        {
            return;
        }
    }

    public final boolean setSoftkeysVisible(boolean visible)
    {
        // false sets the height to 0, giving the whole screen to the game area. Always returns
        // true.
        if(visible)
            softkeyHeight = fonts[0].getHeight() + 2;
        else
            softkeyHeight = 0;
        return true;
    }
}
