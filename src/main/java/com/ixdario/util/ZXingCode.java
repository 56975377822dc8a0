/*
 * Renders text as a 200x200 QR code PNG and returns its bytes, or null on any failure. Encoding
 * uses shared hints: the highest error-correction level, UTF-8 and no quiet zone. An existing logo
 * file is drawn scaled into the centre of the code. A non-empty description moves the code onto a
 * 400-pixel-wide transparent canvas with the caption centred below it, and a caption too wide for
 * one line is split into two lines on a taller canvas.
 */
package com.ixdario.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZXingCode {
    private final static Logger LOGGER = LogManager.getLogger(ZXingCode.class);
    /**
     * Shared by all calls and filled by an instance initializer; level H lets the code still be
     * read when the centre logo covers some modules, and margin 0 lets the modules reach the image
     * edge.
     */
    private static Map<EncodeHintType, Object> ENCODE_HINTS = new HashMap<EncodeHintType, Object>() {
        {
            put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            put(EncodeHintType.CHARACTER_SET, "utf-8");// 编码方式
            put(EncodeHintType.MARGIN, 0);
        }
    };
    
    public static void main(String[] args) throws UnsupportedEncodingException {
        byte[] base64DecodeBytes = Convert.fromBase64("xd2VydHl1aW9wcXdlcnQ");
        String base64Decode = new String(base64DecodeBytes, "utf-8");
    }
    
    /**
     * 标志logo的二维码
     * @param file 外部传入的logo
     * @param text 二维码文本
     * @param description 二维码的说明
     */
    public static byte[] encodeLogoQrCode(File file, String text, String description) {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bm = writer.encode(text, BarcodeFormat.QR_CODE, 200, 200, ENCODE_HINTS);
            BufferedImage qrImage = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    // Each matrix bit becomes one pixel, black when set and white otherwise.
                    qrImage.setRGB(x, y, bm.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
                }
            }
            int qrWidth = qrImage.getWidth();// 二维码的宽
            int qrHeight = qrImage.getHeight();// 二维码的高
            if (null != file && file.exists()) {
                // 构建绘图对象
                Graphics2D graphics = qrImage.createGraphics();
                BufferedImage image = ImageIO.read(file);
                // Places the logo at (80, 80) with size 40x40, because 200*2/5 = 80 and 200*2/10 =
                // 40, which centres it on the 200-pixel code.
                graphics.drawImage(image, qrWidth * 2 / 5, qrHeight * 2 / 5, qrWidth * 2 / 10, qrHeight * 2 / 10,
                        null);
                graphics.dispose();
                image.flush();
            }
            // 下面设置文字说明
            if (null != description && !"".equals(description)) {
                int descWidth = 400;
                int orginHeight = qrHeight;
                int newWidth = 400;
                int imageHeight = 445;
                // The 400x445 canvas puts the code at x = (400-200)/2 = 100 at the top and leaves
                // 245 pixels below it for the caption.
                BufferedImage descImage = new BufferedImage(newWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);// 构建描述的画布
                // 构建绘图对象
                Graphics2D descGraphics = descImage.createGraphics();
                descGraphics.drawImage(qrImage, (newWidth - qrImage.getWidth()) / 2, 0, qrImage.getWidth(), qrImage.getHeight(), null);// 二维码居中，与说明对齐
                descGraphics.setColor(Color.BLACK);
                // The named font is requested; if it is not installed, Java substitutes a default
                // font and the metrics below follow that font.
                descGraphics.setFont(new Font("楷体", Font.BOLD, 30));
                FontMetrics fontMetrics = descGraphics.getFontMetrics();
                int textWidth = fontMetrics.stringWidth(description);
                // A caption wider than 399 pixels is split by character count, not by width, so 11
                // characters become 5 and 6.
                if (textWidth > descWidth - 1) {
                    String desc1 = description.substring(0, description.length() / 2);
                    String desc2 = description.substring(description.length() / 2, description.length());
                    int d1Width = descGraphics.getFontMetrics().stringWidth(desc1);
                    int d2Width = descGraphics.getFontMetrics().stringWidth(desc2);
                    // The baseline is 200 + (445-200)/2 + 12 = 334, about the middle of the area
                    // below the code.
                    descGraphics.drawString(desc1, newWidth / 2 - d1Width / 2, orginHeight + (descImage.getHeight() - orginHeight) / 2 + 12);
                    
                    int newWidth2 = 400;
                    int imageHeight2 = 485;
                    BufferedImage descImage2 = new BufferedImage(newWidth2, imageHeight2, BufferedImage.TYPE_4BYTE_ABGR);
                    Graphics2D descGraphics2 = descImage2.createGraphics();
                    // Copies the first canvas onto a 485-pixel-high one; the second line's
                    // baseline is 445 + (485-445)/2 + 5 = 470.
                    descGraphics2.drawImage(descImage, 0, 0, descImage.getWidth(), descImage.getHeight(), null);
                    descGraphics2.setColor(Color.BLACK);
                    descGraphics2.setFont(new Font("宋体", Font.BOLD, 30));
                    descGraphics2.drawString(desc2, newWidth2 / 2 - d2Width / 2,
                            descImage.getHeight() + (descImage2.getHeight() - descImage.getHeight()) / 2 + 5);
                    descGraphics2.dispose();
                    descImage2.flush();
                    // The taller canvas replaces the first one, so the one-line image is not what
                    // gets encoded.
                    descImage = descImage2;
                } else {
                    // A caption that fits is centred on the 334 baseline.
                    descGraphics.drawString(description, newWidth / 2 - textWidth / 2,
                            orginHeight + (descImage.getHeight() - orginHeight) / 2 + 12);
                }
                descGraphics.dispose();
                descImage.flush();
                qrImage = descImage;
            }
            qrImage.flush();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Writing PNG keeps the alpha channel of the caption canvas.
            ImageIO.write(qrImage, "png", bos);
            return bos.toByteArray();
        } catch (Exception e) {
            LOGGER.error("drawLogoQRCode error", e);
            return null;
        }
    }
}
