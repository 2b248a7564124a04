/*
 * Holds one game's images, sprite table, sounds and language strings, and loads images and sounds
 * in per-slot batches. The constructor reads the strings at once and turns column 2 of the sprite
 * table into a per-part height. setQueues gives a slot its lists of sprite rows and sound numbers.
 * Each loadStep then loads one item, images first and then sounds, and getLoadProgress reports the
 * percentage done. GameScreen drives the batches through startLoading and pollLoader.
 */
package unnamed;

import age.AGE_App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class ResourceBank
{
    private String[] soundPaths;
    private int langIndex = 0;
    private Image[] images;
    /**
     * Rows as used here: column 0 is the image file number, 1 the width, and 2 the height, which
     * the constructor divides by column 3.
     */
    private short spriteData[][];
    private String[] texts;
    private int[] soundIds;
    private GameScreen screen;
    /**
     * stopOnImageError true lets a failed image advance the queue; when false, the queue stays put
     * and errorCode becomes -3. stopOnSoundError does the same for sounds, with -4.
     */
    public boolean stopOnImageError = false,  stopOnSoundError = true;
    private int slotCount;
    /**
     * Per slot: image count, images done, sound count, sounds done.
     */
    private short slotState[][];
    private short imageQueues[][], soundQueues[][];

    public ResourceBank(GameScreen screen, short[][] sprites, String[] soundPaths, String[] languages, int textCount, int slotCount)
    {
        this.screen = screen;
        this.soundPaths = soundPaths;
        texts = new String[textCount];
        // Sound ids stay -1 until loaded.
        soundIds = new int[soundPaths.length];
        for(int i = 0; i < soundPaths.length; i++)
            soundIds[i] = -1;

        images = new Image[sprites.length];
        spriteData = sprites;
        // Changes the caller's array in place: a height of 64 with 4 in column 3 becomes 16.
        for(int k = 0; k < sprites.length; k++)
            spriteData[k][2] /= spriteData[k][3];

        this.slotCount = slotCount;
        slotState = new short[slotCount][4];
        imageQueues = new short[slotCount][];
        soundQueues = new short[slotCount][];

        loadLanguageText();
    }

    public final int getSpriteWidth(int i)
    {
        return spriteData[i][1];
    }

    public final int getSpriteHeight(int i)
    {
        return spriteData[i][2];
    }

    public final boolean isImageLoaded(int i)
    {
        if(images[i] != null)
            return true;
        else
            return false;
    }

    public final Image getImage(int i)
    {
        return images[i];
    }

    public final String getText(int i)
    {
        return texts[i];
    }

    public final int getSoundId(int i)
    {
        return soundIds[i];
    }

    /**
     * Reads the whole resource in 512-byte chunks. Returns null when it is missing or reading
     * fails.
     */
    public static final byte[] readResource(String resourcePath)
    {
        try
        {
            InputStream inputStream;
            if((inputStream = resourcePath.getClass().getResourceAsStream(resourcePath)) != null)
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bytebuffer = new byte[512];

                for(int bytesRead = inputStream.read(bytebuffer); bytesRead != -1; bytesRead = inputStream.read(bytebuffer))
                	byteArrayOutputStream.write(bytebuffer, 0, bytesRead);

                inputStream.close();
                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return data;
            }
            return null;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Loads "/<n>.png" for the row's file number, keeping an image already loaded. Returns 3 on
     * failure, 0 on success. The gc calls free memory around the decode.
     */
    public final int loadImage(int index)
    {
        System.gc();
        if(images[index] == null)
        	try
        	{
        		images[index] = Image.createImage((new StringBuffer("/")).append(spriteData[index][0]).append(".png").toString());
        		System.gc();
			}
        	catch(Exception e)
            {}
        if(images[index] == null)
            return 3;
        else
            return 0;
    }

    /**
     * index picks a path in soundPaths; the player slot from GameScreen becomes the sound id.
     * Returns 3 when no slot was given.
     */
    public final int loadSound(int index)
    {
        System.gc();
        soundIds[index] = screen.loadSound(soundPaths[index]);
        System.gc();
        if(soundIds[index] == -1)
            return 3;
        else
            return 0;
    }

    /**
     * Loads one queued item per call: images before sounds. Returns that load's result, or 0 when
     * nothing is left.
     */
    public final int loadStep(int index)
    {
        int result = 0;
        System.gc();
        if(slotState[index][1] < slotState[index][0])
        {
            // Queue entries are sprite rows; loadImage reads that row's column 0 as the file number.
            short spriteIndex = imageQueues[index][slotState[index][1]];
            result = loadImage(spriteIndex);
            if(stopOnImageError || result == 0)
                slotState[index][1]++;
            else
                AGE_App.errorCode = -3;
        }
        else
        if(slotState[index][3] < slotState[index][2])
        {
            result = loadSound(soundQueues[index][slotState[index][3]]);
            if(stopOnSoundError || result == 0)
                slotState[index][3]++;
            else
                AGE_App.errorCode = -4;
        }
        return result;
    }

    /**
     * Done items over total, as a whole percent: 3 of 4 images and 1 of 2 sounds give 400 / 6 =
     * 66. An empty slot reports 100.
     */
    public final int getLoadProgress(int index)
    {
        if((slotState[index][0] + slotState[index][2]) > 0)
            return ((slotState[index][1] + slotState[index][3]) * 100) / (slotState[index][0] + slotState[index][2]);
        else
            return 100;
    }

    /**
     * Reads "lang<langIndex>.txt", looked up relative to the runtime class's package. Each byte
     * becomes one character, '\r' is dropped, and '\n' starts the next string. A line beyond
     * textCount throws, and the outer catch stops reading.
     */
    private void loadLanguageText()
    {
        InputStream langStream;
        if((langStream = getClass().getResourceAsStream((new StringBuffer("lang")).append(langIndex).append(".txt").toString())) != null)
            try
            {
                int p = 0;
                texts[0] = new String();
                byte[] rawBuffer = new byte[512];
                int received = langStream.read(rawBuffer);
                while(received > 0) 
                {
                    ByteArrayInputStream langBuffer = new ByteArrayInputStream(rawBuffer, 0, received);
                    try
                    {
                        char ch;
                        int readValue;
                        while((readValue=langBuffer.read()) != -1)
                        {
                            if((ch = (char)readValue) == '\n')
                            {
                                p++;
                                texts[p] = new String();
                                continue;
                            }
                            if(ch != '\r')
                                texts[p] = (new StringBuffer(String.valueOf(texts[p]))).append(ch).toString();
                        }
                    }
                    catch(Exception _e){}
                    received = langStream.read(rawBuffer);
                }
                langStream.close();
            }
            catch(Exception _e) { }
    }

    /**
     * The counts may be smaller than the arrays, so only the first entries are loaded.
     */
    public final void setQueues(int index, short[] imageQueue, int imageCount, short[] soundQueue, int soundCount)
    {
        // The queue counts are cut to short, and progress restarts at 0.
        slotState[index][0] = (short)imageCount;
        slotState[index][1] = 0;
        slotState[index][2] = (short)soundCount;
        slotState[index][3] = 0;
        imageQueues[index] = imageQueue;
        soundQueues[index] = soundQueue;
    }
}
