/*
 * Checks ImageScaler.scale on RGB images made on the emulated device, which Phone starts once
 * before the tests. Each axis takes a percentage: 50 halves that axis, 100 or more keeps it, and
 * zero or less gives null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ImageScaler on images of MicroEmulator's device. */
public class ImageScalerTest {

    private static final int[] PIXELS = {
        0xFF102030, 0xFF304050, 0xFF000000, 0xFFFFFFFF,
        0xFF506070, 0xFF7080A0, 0xFF000000, 0xFFFFFFFF};

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void job16HalfSizeAveragesEachTwoByTwoBlock() {
        Image half = ImageScaler.scale(50, 50, Image.createRGBImage(PIXELS, 4, 2, true));
        assertEquals(2, half.getWidth());
        assertEquals(1, half.getHeight());
        // Each output pixel is the truncated mean of a 2x2 block: (0x10+0x30+0x50+0x70)/4 = 0x40
        // red, and black and white average to 510/4 = 127 = 0x7F.
        assertArrayEquals(new int[] {0xFF405064, 0xFF7F7F7F}, pixels(half));
    }

    @Test
    public void job16HundredOrMoreKeepsThatAxisOnBothGivesACopyAndZeroOrLessGivesNull() {
        Image image = Image.createRGBImage(PIXELS, 4, 2, true);
        Image rows = ImageScaler.scale(150, 50, image);
        assertEquals(4, rows.getWidth());
        // Only the rows halve: for example, 0x304050 over 0x7080A0 gives 0x506078.
        assertArrayEquals(new int[] {0xFF304050, 0xFF506078, 0xFF000000, 0xFFFFFFFF}, pixels(rows));
        Image copy = ImageScaler.scale(100, 150, image);
        assertEquals(4, copy.getWidth());
        assertEquals(2, copy.getHeight());
        assertArrayEquals(PIXELS, pixels(copy));
        assertNull(ImageScaler.scale(0, 50, image));
        assertNull(ImageScaler.scale(50, -1, image));
    }
}
