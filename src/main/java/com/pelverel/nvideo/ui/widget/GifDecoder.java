/*
 * Decodes a whole GIF stream into a list of full-screen RGB_565 bitmaps, each with its display
 * delay. decode resets state, reads the header and global colour table, then readContents walks
 * the blocks. Graphic control extensions set per-frame fields, and each image descriptor goes
 * through readFrame, which picks the colour table, LZW-decodes pixels with decodeImageData and
 * composes them in drawFrame over the previous frame. All reading goes through readByte, readShort
 * and readBlock, which record failures in status instead of throwing, and the block loops stop
 * once hasError is true. saveFrameState carries one frame's geometry and disposal into the next,
 * so frames must be read in stream order.
 */
package com.pelverel.nvideo.ui.widget;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

/**
 * Simple class to decode a GIF image.
 */
public class GifDecoder
{

    // error codes
    /** OK */
    private static final int STATUS_OK = 0;
    /** format error */
    private static final int STATUS_FORMAT_ERROR = 1;
    /** invalid parameter */
    private static final int STATUS_INVALY_PARAM = 2;

    /**
     * Bitmap of the last frame stored by saveFrameState; drawFrame copies it as the starting image
     * when the previous disposal method is non-zero, and disposal 3 replaces it with an older
     * frame first.
     */
    protected Bitmap previousFrame;

    /**
     * Decoded frame paired with its delay in milliseconds, taken from the graphic control
     * extension before it, or 0 when there was none.
     */
    static public class Frame
    {
        public Bitmap bitmap;
        public int delay;

        public Frame(final Bitmap bitmap, final int delay)
        {
            this.bitmap = bitmap;
            this.delay = delay;
        }
    } // Frame

    //==============================================================
    //==============================================================
    // fields
    //==============================================================
    //==============================================================

    /** status code. */
    protected int status;

    /** input data stream */
    protected InputStream input;

    /**
     * Frames in stream order; recreated by resetState, so getFrame and getFrames only see the
     * latest decode.
     */
    protected Vector<Frame> frames;

    /** number of frames */
    protected int frameCount;

    /** full image width */
    protected int width;
    /** full image height */
    protected int height;

    /**
     * Set from the top bit of the screen descriptor's packed byte; readHeader reads a global table
     * only when this is true.
     */
    protected boolean hasGlobalColorTable;

    /**
     * Entry count 2 << (packed & 7), so from 2 to 256; three bytes are read per entry.
     */
    protected int globalColorTableSize;

    /**
     * Repeat count from a NETSCAPE2.0 application block, little-endian; left unchanged when the
     * stream has none.
     */
    protected int loopCount = 1;

    protected int reserved = 0;

    /**
     * ARGB table of 256 entries from readColorTable; readFrame may zero its transparent entry
     * while one frame is drawn.
     */
    protected int[] globalColorTable;
    /** local color table */
    protected int[] localColorTable;
    /** active color table */
    protected int[] activeColorTable;

    /** background color index */
    protected int bgColorIndex;

    /** background color */
    protected int bgColor;

    /** previous background color */
    protected int previousBgColor;

    /**
     * Raw aspect byte from the logical screen descriptor, stored as read.
     */
    protected int pixelAspectRatio;

    // Frame read state

    /** current data block */
    protected byte[] blockBuffer = new byte[256];
    /** block size */
    protected int blockSize = 0;

    // Graphics Control Extension fields
    /** disposal method */
    protected int disposalMethod = 0;
    /** previous disposal method */
    protected int prevDisposalMethod = 0;
    /** has transparent color */
    protected boolean hasTransparency = false;
    /** delay time */
    protected int delayMs = 0;
    /** transparent color index */
    protected int transparentIndex;

    /** has local color table */
    protected boolean hasLocalColorTable;
    /** interlace flag */
    protected boolean interlaced;
    /** frame width */
    protected int frameWidth;
    /** frame height */
    protected int frameHeight;
    /** X position */
    protected int frameX;
    /** Y position */
    protected int frameY;

    /** previous frame left position */
    protected int prevX;
    /** previous frame top position */
    protected int prevY;
    /** previous frame width */
    protected int prevWidth;
    /** previous frame height */
    protected int prevHeight;
    /** local color table size */
    protected int localColorTableSize;

    // decoder fields
    /** current decoding image block */
    protected Bitmap currentBitmap;
    /**
     * Colour indices of the current frame, frameWidth * frameHeight bytes, row by row in stream
     * order; reused between frames and only reallocated when a larger frame needs more room.
     */
    protected byte[] pixels;
    /**
     * LZW table: for each code, the code of its prefix string and its last byte; 4096 is the most
     * a 12-bit code can address.
     */
    protected short[] codePrefix;
    protected byte[] codeSuffix;
    /**
     * Bytes of one decoded string, pushed last-first and popped into pixels; sized one above the
     * code table.
     */
    protected byte[] pixelStack;

    private long pendingTime;

    //==============================================================
    //==============================================================
    // methods
    //==============================================================
    //==============================================================

    // Gif images are composed of multiple frames

    /**
     * Decodes the GIF data.
     *
     * @param input
     *            Data input stream. Assumes the GIF format.
     * @return status code
     */
    public int decode(final InputStream input)
    {
        // Clears status, frame count, frame list and colour tables before anything is read.
        this.resetState();
        if (input != null) {
            this.input = input;
            this.readHeader();
            if (!this.hasError()) {
                this.readContents();
                if (this.frameCount < 0) {
                    this.status = STATUS_FORMAT_ERROR;
                }
            }
        } else {
            this.status = STATUS_INVALY_PARAM;
        }

        // The stream is closed whatever the outcome, so the caller must not use it after decode
        // returns.
        try {
            input.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return this.status;
    }

    /**
     * Gets the image at the specified index.
     *
     * @param n
     *            Zero-based image index.
     * @return Frame bitmap or null
     */
    public Bitmap getFrame(final int n)
    {
        Bitmap bitmap = null;

        // Out-of-range indices, including any index before frames are stored, return null rather
        // than throw.
        if (n >= 0 && n < this.frameCount) {
            bitmap = this.frames.elementAt(n).bitmap;
        }

        return bitmap;
    }

    // Creates new frame image from current data (and previous
    // frame image if specified).

    protected void drawFrame()
    {

        // The canvas covers the whole logical screen, not just the frame rectangle; every entry
        // starts as 0.
        final int[] dest = new int[this.width * this.height];

        // fill in starting image contents based on last image's dispose code
        if (this.prevDisposalMethod > 0) {
            // Disposal 3 swaps in an earlier frame: frameCount already counts the frame being
            // drawn, so index frameCount - 3 is used, and when frameCount is 2 or less no image is
            // restored and the canvas stays 0.
            if (this.prevDisposalMethod == 3) {
                // use image before last
                int n = this.frameCount - 2;
                if (n > 0) {
                    this.previousFrame = this.getFrame(n - 1);
                } else {
                    this.previousFrame = null;
                }
            }

            // Disposal 1, which also stands in for disposal 0 (see readGraphicControl), keeps the
            // previous frame unchanged as the start.
            if (this.previousFrame != null) {
                this.previousFrame.getPixels(dest, 0, this.width, 0, 0, this.width, this.height);

                // copy pixels
                if (this.prevDisposalMethod == 2) {
                    // fill last image rect area with background color
                    // clear depending on last image's disposal method
                    int color = 0;
                    // The fill follows the current frame's transparency flag: with one, the old
                    // rectangle becomes 0; otherwise it gets the background colour saved with the
                    // previous frame.
                    if (!this.hasTransparency) {
                        color = this.previousBgColor;
                    }

                    // The fill is clipped to the screen: rows past height stop the loop and each
                    // run is cut at its row end, e.g. width 100, prevX 90, prevWidth 20 clears
                    // only columns 90 to 99.
                    for (int i = 0; i < this.prevHeight; i++) {
                        final int y = this.prevY + i;
                        if (y >= this.height) {
                            break;
                        }
                        int n1 = y * this.width + this.prevX;
                        int n2 = n1 + this.prevWidth;
                        final int rowEnd = (y + 1) * this.width;
                        if (n2 > rowEnd) {
                            n2 = rowEnd;
                        }
                        while (n1 < n2) {
                            dest[n1] = color;
                            ++n1;
                        }
                    }
                }
            }
        }

        // copy each source line to the appropriate place in the destination

        int pass = 1;
        int inc = 8;
        int iline = 0;
        // Source row i lands on screen row frameY + line. With interlacing, line follows passes
        // starting at rows 0, 4, 2, 1 with steps 8, 8, 4, 2; for frameHeight 3 the order is 0, 2,
        // 1, because after row 0 pass 2 would start at 4, so pass 3 starts at 2 and pass 4 at 1.
        for (int i = 0; i < this.frameHeight; i++) {
            int line = i;
            if (this.interlaced) {
                // A pass whose first row lies below a short frame holds no rows: go on to the next.
                while (iline >= this.frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;

                        case 3:
                            iline = 2;
                            inc = 4;
                            break;

                        case 4:
                            iline = 1;
                            inc = 2;
                            break;

                        default:
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }

            line += this.frameY;
            // Rows below the screen are dropped and columns past the right edge are cut, e.g.
            // width 10, frameX 8, frameWidth 5 draws two pixels, while sx still starts at i *
            // frameWidth.
            if (line < this.height) {
                final int k = line * this.width;
                int dx = k + this.frameX; // start of line in dest
                int dlim = dx + this.frameWidth; // end of dest line
                if (k + this.width < dlim) {
                    dlim = k + this.width; // past dest edge
                }
                int sx = i * this.frameWidth; // start of line in source
                while (dx < dlim) {
                    // map color and insert in destination
                    final int index = this.pixels[sx++] & 0xff;
                    final int c = this.activeColorTable[index];
                    // A 0 entry is skipped so the pixel underneath stays: readFrame zeroes the
                    // transparent index, table entries past the colour count are 0 too, and real
                    // colours always carry alpha 0xff.
                    if (c != 0) {
                        dest[dx] = c;
                    }
                    dx++;
                }
            }
        }

        try {
            // Builds the frame from the ARGB canvas; on failure currentBitmap becomes null, and
            // readFrame stores that null in the frame list.
            this.currentBitmap = Bitmap.createBitmap(dest, this.width, this.height, Bitmap.Config.RGB_565);
        } catch (final Exception ex) {
            this.currentBitmap = null;
            ex.printStackTrace();
        }
    }

    // Reads color table as 256 RGB integer values

    protected int[] readColorTable(final int ncolors)
    {
        int nbytes;
        nbytes = 3 * ncolors;
        int[] tab = null;
        int read;
        final byte[] c = new byte[nbytes];
        try {
            read = this.input.read(c);
        } catch (final Exception ex) {
            read = 0;
            ex.printStackTrace();
        }
        // A read returning fewer than nbytes sets a format error, and null is returned.
        if (read < nbytes) {
            this.status = STATUS_FORMAT_ERROR;
        } else {
            // Entries past ncolors remain 0, which drawFrame treats like the transparent colour.
            tab = new int[256]; // max size to avoid bounds checks
            int i = 0;
            int j = 0;
            while (i < ncolors) {
                final int r = c[j++] & 0xff;
                final int g = c[j++] & 0xff;
                final int b = c[j++] & 0xff;
                final int a = 0xff;
                // Packs opaque ARGB, e.g. bytes 255, 128, 0 give 0xFFFF8000.
                tab[i++] = (a << 24 | r << 16 | g << 8 | b);
            }
        }
        return tab;
    }

    // Returns all decoded frames.

    public Frame[] getFrames()
    {
        // Returns the list as an array in stream order; null only if decode has never run.
        return this.frames != null ? this.frames.toArray(new Frame[0]) : null;
    }

    // Decodes LZW image data into pixel array.
    protected void decodeImageData()
    {
        final int NullCode = -1;
        // Expected pixel count; decoding stops once it is reached even if codes remain, and
        // readFrame skips the leftover sub-blocks.
        final int npix = this.frameWidth * this.frameHeight;
        int available;
        int clear;
        int codeMask;
        int codeSize;
        int endOfInformation;
        int inCode;
        int oldCode;
        int bits;
        int code;
        int count;
        int i;
        int datum;
        int dataSize;
        int first;
        int top;
        int bi;
        int pi;
        if (this.pixels == null || this.pixels.length < npix) {
            // allocate new pixel array
            this.pixels = new byte[npix];
        }
        if (this.codePrefix == null) {
            this.codePrefix = new short[4096];
        }
        if (this.codeSuffix == null) {
            this.codeSuffix = new byte[4096];
        }
        if (this.pixelStack == null) {
            this.pixelStack = new byte[1 + 4096];
        }

        // Initialize GIF data stream decoder.
        dataSize = this.readByte();
        // The minimum code size must be 0 to 12; -1 means the stream has ended.
        if (dataSize < 0 || dataSize > 12) {
            this.status = STATUS_FORMAT_ERROR;
            return;
        }
        // Example: dataSize 8 gives clear 256, end code 257, first free code 258, and 9-bit codes
        // with mask 0x1FF.
        clear = 1 << dataSize;
        endOfInformation = clear + 1;
        available = clear + 2;
        oldCode = NullCode;
        codeSize = dataSize + 1;
        codeMask = (1 << codeSize) - 1;
        // Codes below clear stand for the single byte of their own value.
        for (code = 0; code < clear; code++) {
            this.codePrefix[code] = 0;
            this.codeSuffix[code] = (byte) code;
        }

        // Decode GIF pixel stream.
        datum = bits = count = first = top = pi = bi = 0;
        for (i = 0; i < npix;) {
            if (top == 0) {
                if (bits < codeSize) {
                    // Load bytes until there are enough bits for a code.
                    if (count == 0) {
                        // Read a new data block.
                        count = this.readBlock();
                        // End of data, either a zero-length block or end of stream, ends the frame
                        // early; the unfilled pixels are zeroed below.
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    // Bits are gathered LSB first: each new byte is placed above the bits still
                    // pending in datum.
                    datum += (this.blockBuffer[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // Get the next code.
                code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // Interpret the code
                if ((code > available) || (code == endOfInformation)) {
                    break;
                }
                if (code == clear) {
                    // Reset decoder.
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = NullCode;
                    continue;
                }
                // The first code after a clear is output as is and seeds oldCode and first.
                if (oldCode == NullCode) {
                    this.pixelStack[top++] = this.codeSuffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                inCode = code;
                // A code equal to the next free one is not in the table yet: its string is
                // oldCode's string plus that string's first byte, so first is pushed and oldCode
                // is unwound.
                if (code == available) {
                    this.pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Unwinds the string through its prefix chain, pushing bytes last-first until a
                // single-byte code remains.
                while (code > clear) {
                    this.pixelStack[top++] = this.codeSuffix[code];
                    code = this.codePrefix[code];
                }
                first = this.codeSuffix[code] & 0xff;

                // Add a new string to the string table,

                if (available >= 4096) {
                    break;
                }
                this.pixelStack[top++] = (byte) first;
                this.codePrefix[available] = (short) oldCode;
                this.codeSuffix[available] = (byte) first;
                available++;
                // Codes widen when the next free code reaches a power of two, e.g. available 512
                // with mask 511 gives 10-bit codes and mask 1023; width never goes past 12 bits.
                if (((available & codeMask) == 0) && (available < 4096)) {
                    codeSize++;
                    codeMask += available;
                }
                oldCode = inCode;
            }

            // Pop a pixel off the pixel stack.
            top--;
            this.pixels[pi++] = this.pixelStack[top];
            i++;
        }

        for (i = pi; i < npix; i++) {
            this.pixels[i] = 0; // clear missing pixels
        }
    }

    // checks for errors
    protected boolean hasError()
    {
        // Any status other than STATUS_OK counts as an error; readContents, skipBlocks and
        // readNetscapeExtension stop once this is true.
        return (this.status != STATUS_OK);
    }

    // initializes or re-initializes reader
    protected void resetState()
    {
        this.status = STATUS_OK;
        this.frameCount = 0;

        this.frames = new Vector<Frame>();
        this.globalColorTable = null;
        this.localColorTable = null;
    }

    /**
     * Returns the next byte from 0 to 255, or -1 at end of stream without setting an error; an
     * exception sets a format error and yields 0.
     */
    protected int readByte()
    {
        int curByte = 0;
        try {
            curByte = this.input.read();
        } catch (final Exception ex) {
            this.status = STATUS_FORMAT_ERROR;
        }
        return curByte;
    }

    /**
     * Reads one size-prefixed sub-block into blockBuffer and returns the bytes read. A size byte
     * of 0 (terminator) or -1 (end of stream) reads nothing and returns 0. Reads repeat because
     * one read may return fewer bytes, and a short block sets a format error.
     */
    protected int readBlock()
    {
        this.blockSize = this.readByte();
        int n = 0;
        if (this.blockSize > 0) {
            try {
                int count;
                while (n < this.blockSize) {
                    count = this.input.read(this.blockBuffer, n, this.blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            if (n < this.blockSize) {
                this.status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }

    // Main file parser. Reads GIF content blocks.
    protected void readContents()
    {
        boolean done = false;
        // Dispatches on each block introducer until the trailer byte or an error.
        while (!(done || this.hasError())) {
            final int code = this.readByte();
            switch (code) {
                case 0x3b: // gif terminator
                    done = true;
                    break;

                case 0x21: // extension
                    // The extension label byte follows 0x21; each handler consumes sub-blocks up
                    // to and including the terminator.
                    switch (this.readByte()) {
                        case 0xf9: // graphics control extension
                            this.readGraphicControl();
                            break;

                        case 0xff: // application extension
                            // The first sub-block holds the application identifier, compared on
                            // its first 11 bytes.
                            this.readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app += (char) this.blockBuffer[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                this.readNetscapeExtension();
                            } else {
                                this.skipBlocks(); // don't care
                            }
                            break;

                        default: // uninteresting extension
                            this.skipBlocks();
                            break;
                    }
                    break;

                case 0x2c: // image separator

                    if (0 == this.pendingTime) {
                    }

                    this.readFrame();
                    break;

                case 0x00: // empty block
                    break;

                // Any other introducer, including -1 at end of stream, is a format error, which
                // ends the loop.
                default:
                    this.status = STATUS_FORMAT_ERROR;
                    break;
            }
        }
    }

    /**
     * Reads the fixed graphic control body: a size byte (ignored), packed flags, delay in
     * hundredths of a second, transparent index and terminator. These fields apply to the next
     * image and are cleared by saveFrameState after it.
     */
    protected void readGraphicControl()
    {
        // read GraphicControlExtension block
        this.readByte();

        final int packed = this.readByte();
        // Bits 2 to 4 give the disposal method, e.g. packed 0x09 gives disposal 2 with
        // transparency.
        this.disposalMethod = (packed & 0x1c) >> 2; // disposal method
        if (this.disposalMethod == 0) {
            this.disposalMethod = 1; // elect to keep old image if discretionary
        }
        this.hasTransparency = ((packed & 1) != 0);
        // Example: a stored 5 becomes 50 ms.
        this.delayMs = this.readShort() * 10; // delay in milliseconds
        this.transparentIndex = this.readByte();

        // read block terminator
        this.readByte();
    }

    protected void readHeader()
    {
        // Reads the 6-byte signature and version; only the GIF prefix is checked, ignoring case.
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) this.readByte();
        }
        if (!id.toUpperCase().startsWith("GIF")) {
            // bad header
            this.status = STATUS_FORMAT_ERROR;
            return;
        }

        this.readLogicalScreenDescriptor(); // logical screen descriptor

        // The global table comes right after the screen descriptor; bgColor is set only when the
        // index falls inside it.
        if (this.hasGlobalColorTable && !this.hasError()) {
            // read global color table
            this.globalColorTable = this.readColorTable(this.globalColorTableSize);
            if (this.globalColorTable != null && this.bgColorIndex >= 0
                    && this.bgColorIndex < this.globalColorTable.length) {
                this.bgColor = this.globalColorTable[this.bgColorIndex];
            }
        }
    }

    /**
     * Reads one image: descriptor, optional local table and LZW data, then composes and stores the
     * frame. The transparent entry is zeroed in the active table for drawing and put back
     * afterwards, since the global table is shared by later frames.
     */
    protected void readFrame()
    {
        int savedColor = 0;

        this.frameX = this.readShort(); // (sub)image position & size
        this.frameY = this.readShort();
        this.frameWidth = this.readShort();
        this.frameHeight = this.readShort();

        // readShort gives a negative value at end of stream, so negatives mean a truncated
        // descriptor; the product check keeps frameWidth * frameHeight within int.
        if (this.frameX < 0 || this.frameY < 0 || this.frameWidth < 0 || this.frameHeight < 0
                || (long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE) {
            this.status = STATUS_FORMAT_ERROR;
            return;
        }

        final int packed = this.readByte();
        this.hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
        this.interlaced = (packed & 0x40) != 0; // 2 - interlace flag
        // 3 - sort flag
        // 4-5 - reserved
        this.localColorTableSize = 2 << (packed & 7); // 6-8 - local color table size

        if (this.hasLocalColorTable) {
            // read table
            this.localColorTable = this.readColorTable(this.localColorTableSize);
            this.activeColorTable = this.localColorTable;
        } else {
            this.activeColorTable = this.globalColorTable;
            // Without a local table, a background index equal to the transparent index makes the
            // background 0, which disposal 2 then uses for clearing.
            if (this.bgColorIndex == this.transparentIndex) {
                this.bgColor = 0;
            }
        }

        if (this.activeColorTable == null) {
            this.status = STATUS_FORMAT_ERROR; // no color table defined
        } else if (this.hasTransparency) {
            // save color table if there is a transparent color
            if (this.transparentIndex < 0 || this.transparentIndex >= this.activeColorTable.length) {
                this.status = STATUS_FORMAT_ERROR;
            } else {
                savedColor = this.activeColorTable[this.transparentIndex];
                this.activeColorTable[this.transparentIndex] = 0;
            }
        }

        if (this.hasError()) {
            return;
        }

        this.decodeImageData(); // decode pixel data
        // Consumes the rest of the image data sub-blocks through the zero terminator, whether or
        // not decoding used them all.
        this.skipBlocks();

        if (this.hasError()) {
            return;
        }

        // Counted before drawFrame, which relies on this value for disposal 3.
        this.frameCount++;

        this.currentBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
        this.drawFrame();
        this.frames.addElement(new Frame(this.currentBitmap, this.delayMs));

        // set transparent color if specified
        if (this.hasTransparency) {
            this.activeColorTable[this.transparentIndex] = savedColor;
        }

        // Must run after the frame is stored, so the next frame sees this one's geometry, disposal
        // and bitmap.
        this.saveFrameState();
    }

    protected void readLogicalScreenDescriptor()
    {
        // logical screen size
        this.width = this.readShort();
        this.height = this.readShort();
        if (this.width <= 0 || this.height <= 0
                || (long) this.width * this.height > Integer.MAX_VALUE) {
            this.status = STATUS_FORMAT_ERROR;
        }

        // packed fields
        final int packed = this.readByte();
        this.hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        this.globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        this.bgColorIndex = this.readByte(); // background color index
        this.pixelAspectRatio = this.readByte(); // pixel aspect ratio
    }

    /**
     * Reads sub-blocks up to the terminator; a sub-block whose first byte is 1 carries the loop
     * count in its next two bytes, e.g. 0x05 0x00 gives 5.
     */
    protected void readNetscapeExtension()
    {
        do {
            this.readBlock();
            if (this.blockBuffer[0] == 1) {
                // loop count sub-block
                final int b1 = this.blockBuffer[1] & 0xff;
                final int b2 = this.blockBuffer[2] & 0xff;
                this.loopCount = b1 | (b2 << 8);
            }
        } while ((this.blockSize > 0) && !this.hasError());
    }

    /**
     * Little-endian: bytes 0x40, 0x01 give 320. A byte of -1 from end of stream makes the result
     * negative, e.g. -1 | (-1 << 8) is -1, which the callers reject.
     */
    protected int readShort()
    {
        // read 16-bit value, LSB first
        return this.readByte() | (this.readByte() << 8);
    }

    // Resets frame state for reading next image.
    protected void saveFrameState()
    {
        // Copies this frame's settings into the prev fields that drawFrame reads for the next
        // frame, then clears the graphic control fields, so a frame without its own extension gets
        // disposal 0, no transparency and no delay.
        this.prevDisposalMethod = this.disposalMethod;
        this.prevX = this.frameX;
        this.prevY = this.frameY;
        this.prevWidth = this.frameWidth;
        this.prevHeight = this.frameHeight;

        this.previousFrame = this.currentBitmap;
        this.previousBgColor = this.bgColor;

        this.disposalMethod = 0;
        this.hasTransparency = false;
        this.delayMs = 0;
        this.localColorTable = null;

    }

    /**
     * Reads and discards sub-blocks until a zero-length one, end of stream or an error.
     */
    protected void skipBlocks()
    {
        do {
            this.readBlock();
        } while ((this.blockSize > 0) && !this.hasError());
    }

}
