package com.ixdario.uaf.png;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.google.common.base.Splitter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.lang3.text.WordUtils;

public class PngTextRenderer {

    private static final Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);
    private static final Color defaultForeground = Color.RED;
    private static final Color defaultBackground = Color.CYAN;

    /**
     * Shared by every instance and assigned to palette by reference, so a cached palette must
     * never be modified in place.
     */
    private static byte[][] palette2Cache = null;
    private static byte[][] palette4Cache = null;

    private Font font = null;
    private Color foreground = null;
    private Color background = null;
    private BufferedImage backgroundImage = null;
    int width = 100;
    int height = 100;
    int bitDepth = 1;
    int colorType = 1;
    byte[][] palette = null;
    int compressionMethod = 0; // only 0 (standard) is allowed
    int filterMethod = 0; // only 0 (standard) is allowed
    int interlaceMethod = 0; // 0 or 1 allowed

    /**
     * PNG colour types and their codes
     */
    public static enum ColorType {
        /**
         * Codes match the PNG colour type values.
         */
        GRAY(0), RGB(2), PALETTE(3), GRAYALPHA(4), RGBALPHA(6);

        private int code = 0;

        private ColorType(int code) {
            this.code = code;
        }

        public static ColorType[] copyValues() {
            return values().clone();
        }

        /**
         * Linear lookup by PNG code; an unknown code, e.g. 1, throws IllegalArgumentException.
         */
        public static ColorType fromCode(int code) {

            ColorType[] values = copyValues();

            for (int i = 0; i < values.length; i++) {
                ColorType colorType = values[i];

                if (colorType.code == code) {
                    return colorType;
                }
            }

            throw new IllegalArgumentException("Invalid colour type: " + code);
        }
    }

    public PngTextRenderer(final int width, final int height, final int bitDepth, final int colorType,
        final byte[][] palette) {
        // Uses the default font, red text on cyan, and no background image.
        this(width, height, bitDepth, colorType, palette, defaultFont, defaultForeground, defaultBackground, null);
    }

    public PngTextRenderer(final int width, final int height, final int bitDepth, final int colorType,
        final byte[][] palette, final Font font, final Color foreground, final Color background,
        final BufferedImage backgroundImage) {

        this.width = width;
        this.height = height;
        this.bitDepth = bitDepth;
        this.colorType = colorType;

        // a palette with 16 bit depth is reduced to 8 bit
        if (palette != null && palette.length > 0 && palette[0] != null && palette[0].length > 0) {
            // Only a non-empty palette triggers the reduction; without one a depth of 16 is kept.
            if (bitDepth == 16) {
                this.bitDepth = 8;
            }
        }

        // Runs after the depth adjustment; a null or empty palette leaves the field null, so
        // hasPalette() stays false.
        copyPalette(palette);
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        this.backgroundImage = backgroundImage;
    }

    public byte[] renderText(String text) {
        try {
            // validate all external parameters
            validate();
            // calculate a length of text to fit before allowing wrapping
            int maxTextLength = fitTextLength(text);

            BufferedImage image = createImage();

            if (image != null) {
                // Get a 2d graphics context
                Graphics2D g2d = image.createGraphics();

                // Turn on anti-aliasing, dithering, render quality and colour quality options
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

                // Set font and colour for this context
                g2d.setFont(font);
                g2d.setColor(background);
                // fill the whole image with the background colour
                g2d.fillRect(0, 0, width, height);
                // the text is drawn in the foreground colour
                g2d.setColor(foreground);

                // if we have a background image to write, set it as the background
                if (backgroundImage != null) {
                    // Drawn after the fill and before the text, so its opaque pixels cover the
                    // background colour and the text lands on top.
                    g2d.drawImage(backgroundImage, 0, 0, null);
                }

                // Wrap text as per wrapping params
                text = WordUtils.wrap(text, maxTextLength);

                // Split text using NewLine break
                Splitter splitter = Splitter.on('\n');
                Iterable<String> textLines = splitter.split(text);

                // Position for drawing text
                float x = 0;
                float y = 0;
                // Space between lines
                float lineSpacing = 1;
                // Line height is the height of the font's largest character
                Rectangle2D maxCharBounds = font.getMaxCharBounds(g2d.getFontRenderContext());
                // getBounds() gives the enclosing integer rectangle, so the line height is the
                // rounded-up height of the largest glyph.
                float lineHeight = maxCharBounds.getBounds().height;

                // Draw each line below the previous one, starting at the top left
                for (String line : textLines) {
                    // TextLayout.draw places the baseline at y, so y is advanced by one line
                    // height before drawing to keep the first line inside the image.
                    y += lineHeight;
                    // an empty line (TextLayout refuses one) only takes up its height
                    if (!line.isEmpty()) {
                        TextLayout textLayout = new TextLayout(line, font, g2d.getFontRenderContext());
                        textLayout.draw(g2d, x, y);
                    }
                    // Increment by line spacing
                    y += lineSpacing;
                }

                // now dispose of the graphics context
                g2d.dispose();
            }

            // build the type specifier
            ImageTypeSpecifier its = createTypeSpecifier();

            // get an image writer
            Iterator<ImageWriter> writerIter = ImageIO.getImageWriters(its, "png");
            // Throws NoSuchElementException when no PNG writer accepts this type; the catch below
            // rethrows it.
            ImageWriter imageWriter = writerIter.next();

            // set the parameters
            ImageWriteParam iwp = imageWriter.getDefaultWriteParam();

            // get the metadata
            IIOMetadata metadata = imageWriter.convertImageMetadata(imageWriter.getDefaultImageMetadata(its, iwp), its, null);

            // prepare for output
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageOutputStream stream = ImageIO.createImageOutputStream(bytes);

            // check that the stream is not null
            if (stream != null) {
                try {
                    // assign output
                    imageWriter.setOutput(stream);
                    // write to output stream
                    imageWriter.write(metadata, new IIOImage(image, null, null), iwp);
                }
                finally {
                    // Now must close stream, and release the writer, whether or not the write failed
                    stream.close();
                    imageWriter.dispose();
                }
                return bytes.toByteArray();
            }
            else {
                throw new UAFRuntimeException("Stream object is null");
            }
        }
        catch (Throwable t) {
            // Rethrows whatever was caught, checked IOExceptions from ImageIO included, without
            // wrapping; the throw keyword only tells the compiler this path never returns.
            throw sneakyThrow(t);
        }
    }

    private void validate() {

        // standard
        if (filterMethod != 0) {
            throw new IllegalArgumentException("Invalid filter: " + filterMethod);
        }

        // standard
        if (compressionMethod != 0) {
            throw new IllegalArgumentException("Invalid compression: " + compressionMethod);
        }

        // 0 or 1
        if (interlaceMethod != 0 && interlaceMethod != 1) {
            throw new IllegalArgumentException("Invalid interlace: " + interlaceMethod);
        }

        // 1, 2, 4, 8 or 16
        if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16) {
            throw new IllegalArgumentException("Invalid bit depth value: " + bitDepth);
        }

        // 256 or fewer entries
        if (hasPalette() && palette[0].length > 256) {
            throw new IllegalArgumentException("Palette larger than 256 entries not allowed");
        }

        // Throws for any code outside 0, 2, 3, 4 and 6, so the switches below always match one
        // constant.
        ColorType requestedColorType = ColorType.fromCode(colorType);

        // Colour type, bit depth specifics
        switch (requestedColorType) {
        // grayscale:
        // no palette for bitDepths 8, 16
        case GRAY:
            // At depths 1, 2 and 4 a palette is allowed, since createImage builds or uses a grey
            // palette there.
            if (bitDepth == 8 || bitDepth == 16) {
                if (hasPalette()) {
                    throw new IllegalArgumentException("Palette not allowed for colour type " + requestedColorType + " and bit depth: "
                        + bitDepth);
                }
            }
            break;

        // truecolor:
        // bitDepths 8, 16
        case RGB:
            if (bitDepth != 8 && bitDepth != 16) {
                throw new IllegalArgumentException("Invalid bit depth: " + bitDepth + "for colour type " + requestedColorType);
            }
            break;

        // indexedcolor:
        // no further checks
        case PALETTE:
            break;

        // grayscale + alpha:
        // bitDepths 8, 16
        // no palette
        case GRAYALPHA:
            // check bit depth
            if (bitDepth == 8 || bitDepth == 16) {
                // check palette vs. colourType
                if (hasPalette()) {
                    throw new IllegalArgumentException("Palette not allowed for colour type " + requestedColorType);
                }
            }
            else {
                throw new IllegalArgumentException("Invalid bit depth: " + bitDepth + "for colour type " + requestedColorType);
            }
            break;

        // truecolor + alpha:
        // bitDepths 8, 16
        // no palette
        case RGBALPHA: {
            // check bit depth
            if (bitDepth == 8 || bitDepth == 16) {
                // check palette vs. colourType
                if (hasPalette()) {
                    throw new IllegalArgumentException("Palette not supported for colour type " + requestedColorType);
                }
            }
            else {
                throw new IllegalArgumentException("Invalid bit depth: " + bitDepth + "for colour type " + requestedColorType);
            }
        }
            break;
        }
    }

    private BufferedImage createIndexedImage(int rasterType) {

        // Data and raster
        DataBuffer data = null;
        // For float, double or unknown types the buffer stays null.
        switch (rasterType) {
        case DataBuffer.TYPE_BYTE:
            byte[] dataBytes = new byte[width * height];
            data = new DataBufferByte(dataBytes, width * height, 0);
            break;
        case DataBuffer.TYPE_USHORT:
            short[] dataShorts = new short[width * height];
            data = new DataBufferUShort(dataShorts, width * height, 0);
            break;
        case DataBuffer.TYPE_SHORT:
            dataShorts = new short[width * height];
            data = new DataBufferShort(dataShorts, width * height, 0);
            break;
        case DataBuffer.TYPE_INT:
            int[] dataInts = new int[width * height];
            data = new DataBufferInt(dataInts, width * height, 0);
            break;
        case DataBuffer.TYPE_FLOAT:
        case DataBuffer.TYPE_DOUBLE:
        default:
            break;
        }

        // Packs several pixels per element at depths below the element width; a buffer of width *
        // height elements is never smaller than that needs.
        WritableRaster raster = Raster.createWritableRaster(new MultiPixelPackedSampleModel(rasterType, width, height, bitDepth), data,
            null);

        // Colour model
        ColorModel colorModel = new IndexColorModel(bitDepth, palette[0].length, palette[0], palette[1], palette[2]);

        // Create the image using special model
        return new BufferedImage(colorModel, raster, false, null);
    }

    private ImageTypeSpecifier createTypeSpecifier() {
        ColorType requestedColorType = ColorType.fromCode(colorType);

        ImageTypeSpecifier its = null;
        switch (requestedColorType) {
        case GRAY: {
            // allow all bit depths
            its = ImageTypeSpecifier.createGrayscale(bitDepth, DataBuffer.TYPE_USHORT, false);
        }
            break;
        case RGB: {
            if (bitDepth == 8) {
                if (!hasPalette()) {
                    // data packed into ints
                    its = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
                }
                else if (hasPalette()) {
                    // indexed data
                    its = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_INDEXED);
                }
            }
            else if (bitDepth == 16) {
                // one 16-bit sample per channel
                its = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {0, 1, 2},
                    DataBuffer.TYPE_USHORT, false, false);
            }
            else {
                throw new RuntimeException("Color type and bit depth mismatched, color type: " + requestedColorType + ", bit depth: "
                    + bitDepth);
            }
        }
            break;
        case PALETTE: {
            // allow all bit depths
            its = ImageTypeSpecifier.createIndexed(palette[0], palette[1], palette[2], null, bitDepth, DataBuffer.TYPE_BYTE);
        }
            break;
        case GRAYALPHA: {
            // allow all bit depths
            its = ImageTypeSpecifier.createGrayscale(bitDepth, DataBuffer.TYPE_USHORT, false, true);
        }
            break;
        case RGBALPHA: {
            // data packed into ints
            its = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB);
        }
            break;
        }
        return its;
    }

    private BufferedImage createImage() {
        ColorType requestedColorType = ColorType.fromCode(colorType);
        switch (requestedColorType) {
        case GRAY:
            switch (bitDepth) {
            // validate() allows only depths 1, 2, 4, 8 and 16, so every grey case returns here.
            case 1: // just create a packed byte
                return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            case 2: // build a grey palette and create an indexed image
                buildPalette(2);
                return createIndexedImage(DataBuffer.TYPE_BYTE);
            case 4: // build a grey palette and create an indexed image
                buildPalette(4);
                return createIndexedImage(DataBuffer.TYPE_BYTE);
            case 8: // just create a packed byte
                return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            case 16:
                return new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
            }
            // other bit depths fall through to the following cases

        case RGB:
            if (bitDepth == 8) {
                if (palette != null) {
                    return createIndexedImage(DataBuffer.TYPE_USHORT);
                }
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
            if (bitDepth == 16) {
                if (palette != null) {
                    return createIndexedImage(DataBuffer.TYPE_USHORT);
                }
                return createTypeSpecifier().createBufferedImage(width, height);
            }
            // fall through

        case PALETTE:
            if (bitDepth <= 8) {
                return createIndexedImage(DataBuffer.TYPE_BYTE);
            }
            // fall through

        case GRAYALPHA:
            if (bitDepth == 16) {
                return ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_USHORT, false, false).createBufferedImage(width, height);
            }
            if (bitDepth == 8) {
                return ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false, false).createBufferedImage(width, height);
            }
            // fall through

        case RGBALPHA:
            if (bitDepth == 8) {
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
            if (bitDepth == 16) {
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
            break;
        }

        return null;
    }

    /**
     * Returns the longest character count whose prefix of the text, measured in the current font,
     * fits within the image width.
     */
    private int fitTextLength(String text) {
        boolean textTooLong;
        int maxTextLength = 0;

        // Wrap text if too long for image
        // Get graphics for text
        // Need a basic Graphics2D to evaluate the length of text against
        // current font
        BufferedImage basic = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2dText = basic.createGraphics();

        // Turn on anti-aliasing and dithering
        g2dText.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dText.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

        textTooLong = true;
        // Start with the full text length
        maxTextLength = text.length();
        // Check text length, reduce if necessary; the search ends at 0 (TextLayout refuses an
        // empty prefix), which WordUtils.wrap in renderText treats as 1
        while (textTooLong && maxTextLength > 0) {
            // Measures a prefix of the full text, so the ratio always applies to the original
            // string.
            String shortenedText = text.substring(0, maxTextLength);
            TextLayout textLayout = new TextLayout(shortenedText, font, g2dText.getFontRenderContext());
            textLayout.draw(g2dText, 0, 0);
            Rectangle2D bounds = textLayout.getBounds();
            textTooLong = bounds.getWidth() > width ? true : false;

            if (textTooLong) {
                // reduce text max length by ratio
                maxTextLength *= (width / (bounds.getWidth()));
            }
        }
        g2dText.dispose();

        return maxTextLength;
    }

    /**
     * The parameter shadows the field, so the palette size follows the argument, not
     * this.bitDepth.
     */
    private void buildPalette(int bitDepth) {

        // palette already provided
        if (palette != null) {
            // A caller's palette always wins over the generated grey one.
            return;
        }

        // check cache for bitDepth 2 or 4
        if (bitDepth == 2 && palette2Cache != null) {
            palette = palette2Cache;
            return;
        }
        else if (bitDepth == 4 && palette4Cache != null) {
            palette = palette4Cache;
            return;
        }

        // create a new grey palette
        int paletteLength = 1 << bitDepth;
        palette = new byte[3][paletteLength];

        // step between grey levels
        int colorIncrement = ((256 / (paletteLength)) + 1);

        // equal r, g and b values, starting at black
        for (int i = 0, t = 0; i < palette[0].length; i++, t += colorIncrement) {
            // Values above 127 wrap to negative bytes, which IndexColorModel reads back as
            // unsigned 0 to 255.
            byte value = (byte) t;
            palette[0][i] = value;
            palette[1][i] = value;
            palette[2][i] = value;
        }

        // update the cache for bitDepth 2 or 4
        if (bitDepth == 2) {
            palette2Cache = palette;
        }
        if (bitDepth == 4) {
            palette4Cache = palette;
        }
    }

    private void copyPalette(byte[][] locpalette) {
        int length;
        int i;

        if (locpalette == null || locpalette.length == 0) {
            return;
        }

        if (locpalette[0] == null || locpalette[0].length == 0) {
            return;
        }

        // Rows 1 and 2 must be at least as long as row 0, because only row 0's length is copied
        // from each.
        length = locpalette[0].length;
        palette = new byte[3][length];
        for (i = 0; i < length; i++) {
            palette[0][i] = locpalette[0][i];
            palette[1][i] = locpalette[1][i];
            palette[2][i] = locpalette[2][i];
        }
    }

    private boolean hasPalette() {

        // Only row 0 is checked; rows 1 and 2 are assumed to match its length.
        if (this.palette == null || this.palette.length <= 0 || this.palette[0] == null || this.palette[0].length <= 0) {
            return false;
        }

        return true;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
