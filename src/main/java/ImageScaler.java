import javax.microedition.lcdui.Image;

public final class ImageScaler {

    /**
     * Resizes an input image to a specified size in percents.
     *
     * @param wp
     *            percents of initial width to create new width
     * @param hp
     *            percents of initial height to create new height
     * @param image
     *            input image
     * @return scaled image
     */
    public static Image scale(int wp, int hp, Image image) {

        // There is no upscaling: an axis at 100 percent or more keeps its size, and both there
        // return a copy of the original.
        if ((wp >= 100) && (hp >= 100)) return Image.createImage(image);
        if ((wp <= 0) || (hp <= 0)) return null;
        if (wp > 100) wp = 100;
        if (hp > 100) hp = 100;

        int w = image.getWidth();
        int h = image.getHeight();

        // All pixels of the initial image
        int pixels[] = new int[w * h];

        // For example, width 40 at 50 percent gives 20.
        int xw = w * wp / 100;
        int xh = h * hp / 100;

        // All pixels of the resized image
        int xpixels[] = new int[xw * xh];

        image.getRGB(pixels, 0, w, 0, 0, w, h);
        System.gc();

        for (int y = 0; y < xh; y++) {
            for (int x = 0; x < xw; x++) {

                int r = 0, g = 0, b = 0, a = 0;
                int count = 0;

                // Output pixel y averages source rows from 100*y/hp up to, but not including,
                // 100*(y+1)/hp. With hp 50 and y 3 these are rows 6 and 7. Because hp is 100 or
                // less this range is never empty, so count never reaches zero.
                for (int sy = 100 * y / hp; sy < 100 * (y + 1) / hp; sy++) {
                    for (int sx = 100 * x / wp; sx < 100 * (x + 1) / wp; sx++, count++) {
                        if (sx >= w) continue;
                        int co = pixels[sx + sy * w];
                        a += (co >>> 24) & 0xFF;
                        r += (co >>> 16) & 0xFF;
                        g += (co >>> 8) & 0xFF;
                        b += co & 0xFF;
                    }
                }

                xpixels[x + y * xw] = packARGB(a / count, r / count, g / count, b / count);
            }
        }

        System.gc();
        return Image.createRGBImage(xpixels, xw, xh, true);
    }

    /**
     * Packs separate color components to a single int value
     */
    private static int packARGB(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
