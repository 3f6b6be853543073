/*
 * Scales images so they fit a 450×250 box while keeping their aspect ratio, and writes the result
 * to disk. saveBase64Img decodes base64 bytes, creates a target folder under a path taken from
 * staticFile, and stores the image under a random .png name via resize. It returns the path
 * relative to that root.
 */
package com.evredor.ball.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageUtil {


    public static void resize(InputStream inputStream, String fileName, String uploadDir) throws Exception {
        if (inputStream == null) {
            return;
        }
        BufferedImage src = ImageIO.read(inputStream); // 读入文件
        int old_w = src.getWidth(); // 得到源图宽
        int old_h = src.getHeight(); // 得到源图长

        Map<String, Integer> resize = fitSize(old_w, old_h);
        BufferedImage newImg = null;
        // Indexed-colour sources get an alpha-capable target; everything else is drawn onto opaque
        // RGB.
        switch (src.getType()) {      // 原图可能是jpg .png格式,导致比例转换后,新图背景为黑
            case BufferedImage.TYPE_BYTE_INDEXED:
                newImg = new BufferedImage(resize.get("w"), resize.get("h"), BufferedImage.TYPE_4BYTE_ABGR);
                break;
            default:
                newImg = new BufferedImage(resize.get("w"), resize.get("h"), BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = newImg.createGraphics();
        // This first draw at the original size is clipped to the new canvas and then covered by
        // the smoothly scaled copy drawn below.
        g.drawImage(src, 0, 0, old_w, old_h, null);
        g.dispose();
        newImg.getGraphics().drawImage(src.getScaledInstance(resize.get("w"), resize.get("h"), // 绘制缩小后的图
                Image.SCALE_SMOOTH), 0, 0, null);
        File newFile = new File(uploadDir + fileName);
        // The image format comes from the text after the last dot, lowercased. ImageIO.write
        // returns false and writes nothing if no writer exists for that format name.
        String endName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        ImageIO.write(newImg, endName, newFile); // 输出到文件流
    }

    /**
     * Fits into a 450×250 box with the ratio rounded to two decimals. The comparison uses floating-point
     * division. Example: 900×300 gives 0.5 < 0.83 true, so the width ratio 0.50 applies, yielding
     * 450×150.
     */
    private static Map<String, Integer> fitSize(int w, int h) {
        int w1 = 450;
        int h1 = 250;
        // Small images are enlarged too: 100×50 gives a height ratio of 5.00, but 4.5 < 5 selects
        // the width ratio 4.50, yielding 450×225.
        BigDecimal bl = new BigDecimal(h1).divide(new BigDecimal(h), 2, BigDecimal.ROUND_HALF_UP);
        if ((double) w1 / w < (double) h1 / h) { //原图宽高比例
            bl = new BigDecimal(w1).divide(new BigDecimal(w), 2, BigDecimal.ROUND_HALF_UP);
        }

        // intValue truncates the scaled size toward zero.
        w = bl.multiply(new BigDecimal(w)).intValue(); //计算后小图宽
        h = bl.multiply(new BigDecimal(h)).intValue();

        Map<String, Integer> newwh = new HashMap<String, Integer>();
        newwh.put("w", w);
        newwh.put("h", h);
        return newwh;
    }


    public static String saveBase64Img(String base64, String staticFile) throws Exception {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] decodedBytes = decoder.decode(base64);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedBytes);

        String saveName = UUIDUtil.getUUID() + ".png";
        String webpath = "playerRisk/";
        // Keeps what follows the first colon, so a value of "file:/data/static/" yields
        // "/data/static/playerRisk/"; with no colon the whole string is used.
        String fileRootPath = staticFile.substring(staticFile.indexOf(":") + 1) + webpath;

        File fileRoot = new File(fileRootPath);
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        ImageUtil.resize(byteArrayInputStream, saveName, fileRootPath);
        return webpath + saveName;
    }
}
