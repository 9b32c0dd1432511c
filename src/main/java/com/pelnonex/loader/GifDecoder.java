package com.pelnonex.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) stream into full-size ARGB frames with their delays. Frames are
 * composed as a viewer shows them: each frame draws over the previous picture, honouring the
 * transparent colour and the disposal method of the frame before it. setTime picks the frame
 * shown at a time within one loop of the animation, and draw paints it.
 * <p/>
 * read never throws: a stream that cannot be read sets the status and keeps the exception for
 * getReadErrorException; a broken block keeps the frames decoded before it and its exception
 * for getReadBlockErrorException.
 */
public class GifDecoder {

    private static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    private static final int STATUS_OPEN_ERROR = 2;

    /** Delay used for frames that give none (or 1/100 s), as browsers do. */
    private static final int DEFAULT_FRAME_DELAY_MS = 100;
    private static final int MAX_STACK_SIZE = 4096;

    private static final int DISPOSAL_RESTORE_BACKGROUND = 2;
    private static final int DISPOSAL_RESTORE_PREVIOUS = 3;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private boolean mSingleFrameDecoding;
    private int mStatus = STATUS_OK;
    private Exception mReadErrorException;
    private Exception mReadBlockErrorException;

    private InputStream mIn;
    private int mWidth;
    private int mHeight;
    private int[] mGlobalColorTable;

    // graphic control extension of the next frame
    private int mDisposal;
    private boolean mTransparency;
    private int mTransparentIndex;
    private int mDelay;

    private int[] mImage;
    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();
    private int mDuration;
    private int mCurrentFrame;

    public GifDecoder() {
    }

    /**
     * With single frame decoding only the first picture is decoded, which saves time and memory
     * on slow devices; the content then shows as a still image.
     */
    public void setSingleFrameDecoding(boolean singleFrameDecoding) {
        mSingleFrameDecoding = singleFrameDecoding;
    }

    /**
     * Reads the whole GIF from the stream. The stream is not closed.
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
     */
    public int read(InputStream is) {
        recycle();
        mStatus = STATUS_OK;
        mReadErrorException = null;
        mReadBlockErrorException = null;
        if (is == null) {
            mStatus = STATUS_OPEN_ERROR;
            return mStatus;
        }
        // Wrap only when needed: readByte calls read() once per byte.
        mIn = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
        try {
            readHeader();
            readContents();
        } catch (BlockException e) {
            // BlockException is an IOException, so this catch must stay before the general one.
            // mStatus stays STATUS_OK, and the frames decoded before the broken one remain usable.
            mReadBlockErrorException = (Exception) e.getCause();
        } catch (Exception e) {
            // Data that ends early counts as a format error. Any other IOException counts as an
            // open error, including the ones readHeader and readContents throw themselves.
            mStatus = e instanceof IOException && !(e instanceof EOFException) ? STATUS_OPEN_ERROR : STATUS_FORMAT_ERROR;
            mReadErrorException = e;
        } catch (OutOfMemoryError e) {
            // Frames decoded before the allocation failed are kept.
            mStatus = STATUS_FORMAT_ERROR;
            mReadErrorException = new IllegalStateException("Out of memory decoding a " + mWidth + "x" + mHeight + " gif", e);
        } finally {
            // mImage is rebuilt by readHeader on the next read.
            mIn = null;
            mImage = null;
        }
        // A readable stream without any image counts as a format error. So does a first frame that
        // fails.
        if (mFrames.isEmpty() && mStatus == STATUS_OK) {
            mStatus = STATUS_FORMAT_ERROR;
        }
        return mStatus;
    }

    /**
     * @return the frame chosen by setTime (the first one until then), or null when nothing was
     *         decoded or the decoder was recycled
     */
    public Bitmap getBitmap() {
        return mFrames.isEmpty() ? null : mFrames.get(mCurrentFrame);
    }

    /**
     * @return length of one loop of the animation in milliseconds
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Chooses the frame shown at the given time (milliseconds) within one loop.
     */
    public void setTime(int time) {
        if (mFrames.isEmpty() || mDuration <= 0) {
            mCurrentFrame = 0;
            return;
        }
        // Delays 100, 200, 100 give a duration of 400. Time 450 gives t 50 and frame 0, and time
        // 250 gives frame 1. A time of -50 wraps to 350 and gives frame 2.
        int t = time % mDuration;
        if (t < 0) {
            t += mDuration;
        }
        int frame = 0;
        // The last frame takes whatever time remains, so the index never runs past the list.
        while (frame < mDelays.size() - 1 && t >= mDelays.get(frame)) {
            t -= mDelays.get(frame);
            frame++;
        }
        mCurrentFrame = frame;
    }

    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, mPaint);
        }
    }

    /**
     * Frees every frame; the decoder then holds nothing.
     */
    public void recycle() {
        // Bitmaps returned earlier by getBitmap become unusable.
        for (Bitmap frame : mFrames) {
            frame.recycle();
        }
        mFrames.clear();
        mDelays.clear();
        mDuration = 0;
        mCurrentFrame = 0;
    }

    /**
     * @return bytes held by the decoded frames
     */
    public int getMemorySize() {
        int size = 0;
        for (Bitmap frame : mFrames) {
            // A 100x50 ARGB_8888 frame gives 400 row bytes * 50 = 20000 bytes.
            size += frame.getRowBytes() * frame.getHeight();
        }
        return size;
    }

    public Exception getReadErrorException() {
        return mReadErrorException;
    }

    public Exception getReadBlockErrorException() {
        return mReadBlockErrorException;
    }

    public String getErrorDescription() {
        String status;
        switch (mStatus) {
            case STATUS_OK:
                status = "ok";
                break;
            case STATUS_FORMAT_ERROR:
                status = "format error";
                break;
            default:
                status = "open error";
                break;
        }
        StringBuilder sb = new StringBuilder(status);
        sb.append(", frames: ").append(mFrames.size());
        if (mReadErrorException != null) {
            sb.append(", read error: ").append(mReadErrorException);
        }
        if (mReadBlockErrorException != null) {
            sb.append(", block error: ").append(mReadBlockErrorException);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "GifDecoder{" + mWidth + "x" + mHeight + ", frames=" + mFrames.size() + ", duration=" + mDuration + "}";
    }

    // ---------------------------------------------------------------- reading

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        // Only the signature is checked; the version letters are not.
        if (!id.toString().startsWith("GIF")) {
            throw new IOException("Not a gif: " + id);
        }
        // logical screen descriptor
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        boolean globalColorTable = (packed & 0x80) != 0;
        // The size is 2^(n+1): low bits 7 give 256 colours, and 0 gives 2.
        int globalColorTableSize = 2 << (packed & 7);
        readByte(); // background colour index: disposed areas become transparent instead
        readByte(); // pixel aspect ratio
        if (mWidth <= 0 || mHeight <= 0) {
            throw new IOException("Illegal gif size " + mWidth + "x" + mHeight);
        }
        if (globalColorTable) {
            mGlobalColorTable = readColorTable(globalColorTableSize);
        }
        // Every frame draws onto this canvas, which starts fully transparent.
        mImage = new int[mWidth * mHeight];
    }

    private void readContents() throws IOException {
        while (true) {
            int code = readByte();
            switch (code) {
                case 0x2C: // image descriptor
                    try {
                        // Errors inside a frame are wrapped so read keeps the earlier frames.
                        // Errors between frames fail the whole read.
                        readFrame();
                    } catch (IOException e) {
                        throw new BlockException(e);
                    } catch (RuntimeException e) {
                        throw new BlockException(e);
                    }
                    // Decoding stops after the first frame and leaves the rest of the stream
                    // unread.
                    if (mSingleFrameDecoding) {
                        return;
                    }
                    break;
                case 0x21: // extension
                    if (readByte() == 0xF9) {
                        readGraphicControlExtension();
                    } else {
                        skipSubBlocks();
                    }
                    break;
                case 0x3B: // trailer
                    return;
                case 0x00: // stray padding
                    break;
                default:
                    throw new IOException("Unknown gif block 0x" + Integer.toHexString(code));
            }
        }
    }

    private void readGraphicControlExtension() throws IOException {
        readByte(); // block size
        int packed = readByte();
        // Disposal sits in bits 2 to 4. Values 0 and 1 leave the picture as drawn.
        mDisposal = (packed & 0x1C) >> 2;
        mTransparency = (packed & 1) != 0;
        // Delays are in hundredths of a second: 7 units give 70 ms, while 0 or 1 give the default.
        int delay = readShort() * 10;
        mDelay = delay < 20 ? DEFAULT_FRAME_DELAY_MS : delay;
        mTransparentIndex = readByte();
        readByte(); // block terminator
    }

    private void readFrame() throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean localColorTable = (packed & 0x80) != 0;
        boolean interlace = (packed & 0x40) != 0;
        int localColorTableSize = 2 << (packed & 7);

        // A local table applies only to this frame.
        int[] colorTable = localColorTable ? readColorTable(localColorTableSize) : mGlobalColorTable;
        if (colorTable == null) {
            throw new IOException("No color table");
        }
        // This gives one colour index per pixel in stream order; interlaced rows are placed below.
        byte[] pixels = decodeImageData(iw * ih);

        // This frame's disposal is applied only after its bitmap is taken.
        int disposal = mDisposal;
        // Restore-previous needs the picture as it was before this frame is drawn.
        int[] previous = disposal == DISPOSAL_RESTORE_PREVIOUS ? mImage.clone() : null;

        // draw the frame's pixels over the current picture
        int pass = 1;
        // Interlaced rows come in four passes. For height 10 the rows arrive as 0, 8, 4, 2, 6, 1,
        // 3, 5, 7, 9.
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlace) {
                if (iline >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        default:
                            iline = 1;
                            inc = 2;
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }
            int y = line + iy;
            // Parts of a frame outside the logical screen are clipped silently.
            if (y < 0 || y >= mHeight) {
                continue;
            }
            int rowStart = y * mWidth;
            for (int j = 0; j < iw; j++) {
                int x = j + ix;
                if (x < 0 || x >= mWidth) {
                    continue;
                }
                int index = pixels[i * iw + j] & 0xff;
                // Transparent pixels let the previous picture show through.
                if (mTransparency && index == mTransparentIndex) {
                    continue;
                }
                if (index < colorTable.length) {
                    mImage[rowStart + x] = colorTable[index];
                }
            }
        }

        // Each frame is a full-screen copy, so memory is frames * width * height * 4 bytes.
        mFrames.add(Bitmap.createBitmap(mImage, mWidth, mHeight, Bitmap.Config.ARGB_8888));
        // mDelay is reset after every frame, so a frame without a control extension gets the
        // default.
        int delay = mDelay > 0 ? mDelay : DEFAULT_FRAME_DELAY_MS;
        mDelays.add(delay);
        mDuration += delay;

        // dispose of this frame before the next one is drawn
        if (disposal == DISPOSAL_RESTORE_BACKGROUND) {
            // Only this frame's rectangle, clipped to the screen, is cleared, and it becomes
            // transparent.
            for (int y = Math.max(0, iy); y < Math.min(mHeight, iy + ih); y++) {
                for (int x = Math.max(0, ix); x < Math.min(mWidth, ix + iw); x++) {
                    mImage[y * mWidth + x] = 0;
                }
            }
        } else if (previous != null) {
            mImage = previous;
        }
        // Control-extension values apply to one frame only.
        mDisposal = 0;
        mTransparency = false;
        mDelay = 0;
    }

    /**
     * LZW decoding of one frame's image data into colour indices.
     */
    private byte[] decodeImageData(int npix) throws IOException {
        byte[] pixels = new byte[npix];
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];

        int dataSize = readByte();
        // Codes must stay within 12 bits, the 4096 table entries.
        if (dataSize < 1 || dataSize > 11) {
            throw new IOException("Illegal LZW code size " + dataSize);
        }
        // For dataSize 8, clear is 256 and end is 257, the first free entry is 258, and codes
        // start 9 bits wide.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        byte[] block = new byte[256];
        int blockSize = 0;
        int blockPos = 0;
        int datum = 0;
        int bits = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        boolean ended = false;

        while (pi < npix) {
            if (top == 0) {
                if (bits < codeSize) {
                    // load bytes until there are enough bits for a code
                    if (blockPos == blockSize) {
                        blockSize = readBlock(block);
                        blockPos = 0;
                        // The terminator is consumed here, and pixels not yet decoded stay at
                        // index 0.
                        if (blockSize <= 0) {
                            ended = true;
                            break;
                        }
                    }
                    // Bits are packed least significant first across bytes.
                    datum += (block[blockPos++] & 0xff) << bits;
                    bits += 8;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // An out-of-range code or end-of-information stops decoding, and the remaining
                // pixels stay 0.
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is output as it is and adds no table entry.
                if (oldCode == -1) {
                    pixelStack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code not yet in the table decodes as the previous string plus that string's
                // first index.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // This walks the chain back to its root; the stack pops the indices in order.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                pixelStack[top++] = (byte) first;
                // a full table stays as it is until the next clear code
                if (available < MAX_STACK_SIZE) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // The code width grows when the next free code no longer fits. At 512 it goes
                    // from 9 to 10 bits, and it never goes past 12.
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = pixelStack[top];
        }
        // skip what is left of the image data, up to its terminator
        if (!ended) {
            // Leftover sub-blocks are read out so the next block starts at the right byte.
            while (readBlock(block) > 0) {
                // skip
            }
        }
        return pixels;
    }

    private int[] readColorTable(int ncolors) throws IOException {
        // The table always has 256 entries, and unread ones are 0, so any byte index is in range.
        int[] table = new int[256];
        for (int i = 0; i < ncolors; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void skipSubBlocks() throws IOException {
        byte[] block = new byte[256];
        while (readBlock(block) > 0) {
            // skip
        }
    }

    /**
     * Reads one data sub-block into block.
     *
     * @return its size; 0 for the block terminator
     */
    private int readBlock(byte[] block) throws IOException {
        int size = readByte();
        int n = 0;
        while (n < size) {
            // read may return fewer bytes than asked for.
            int count = mIn.read(block, n, size - n);
            if (count < 0) {
                throw new EOFException("Gif data ends inside a block");
            }
            n += count;
        }
        return size;
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException("Gif data ends early");
        }
        return b;
    }

    private int readShort() throws IOException {
        // GIF stores 16-bit values little-endian.
        return readByte() | (readByte() << 8);
    }

    /**
     * A frame that could not be decoded; the frames before it stay.
     */
    private static final class BlockException extends IOException {
        BlockException(Exception cause) {
            super(cause);
        }
    }
}
