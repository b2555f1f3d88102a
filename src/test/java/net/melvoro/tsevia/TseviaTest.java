/*
 * Checks the coloring applet end to end. Before each test, a bordered template PNG is written to a
 * fresh temporary folder. The test starts the applet through AppletHost with name/value parameters
 * and drives it with synthetic mouse and action events. It then renders the applet offscreen and
 * compares pixels with the template or with expected colors. Printing is checked by rendering onto
 * an image through a hand-built PageFormat, and the frames created by start are disposed after
 * each test.
 */
package net.melvoro.tsevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TseviaTest {
  /**
   * Opaque ARGB values, the form getRGB returns for TYPE_INT_RGB images, so they compare directly.
   */
  private static final int WHITE = 0xffffffff;
  private static final int BLACK = 0xff000000;
  private static final int RED = 0xffff0000;
  private static final int GREEN = 0xff00ff00;
  private static final int BLUE = 0xff0000ff;

  // An 80x120 template: a black border, a line down the middle and a line across the right half,
  // which leave three white regions: left, right top and right bottom.
  private static final int WIDTH = 80;
  private static final int HEIGHT = 120;

  /**
   * JUnit gives each test a new directory, and its URI becomes the applet's codebase.
   */
  @TempDir
  Path folder;

  private BufferedImage template;

  @BeforeEach
  void writeTemplate() throws Exception {
    template = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics g = template.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, WIDTH, HEIGHT);
    g.setColor(Color.black);
    // The outline uses WIDTH - 1 and HEIGHT - 1, so the black border lies on columns 0 and 79 and
    // rows 0 and 119.
    g.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
    g.drawLine(40, 0, 40, HEIGHT - 1);
    // The crossbar starts at the middle line, so it splits only the right half, at row 60.
    g.drawLine(40, 60, WIDTH - 1, 60);
    ImageIO.write(template, "png", folder.resolve("template.png").toFile());
  }

  @AfterEach
  void closeFrames() {
    for (Frame frame : Frame.getFrames()) {
      frame.dispose();
    }
  }

  /**
   * Takes name/value pairs; "image" is preset, but a later pair replaces it because put
   * overwrites; an odd count throws at nameValues[i + 1].
   */
  private Tsevia start(String... nameValues) throws Exception {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("image", "template.png");
    for (int i = 0; i < nameValues.length; i += 2) {
      parameters.put(nameValues[i], nameValues[i + 1]);
    }
    return AppletHost.start(folder.toUri().toURL(), parameters);
  }

  /**
   * Draws as the host does: on white, in the applet's color and font, on the event thread, so that
   * no pending repaint races it.
   */
  private static BufferedImage draw(Tsevia applet, Consumer<Graphics> drawing) throws Exception {
    // At 200 pixels wide, the palette and swatch right of the picture fit, since the tests reach
    // as far as x WIDTH + 95.
    BufferedImage screen = new BufferedImage(200, HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics g = screen.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 200, HEIGHT);
    g.setColor(applet.getForeground());
    g.setFont(applet.getFont());
    // invokeAndWait blocks until the drawing has finished on the event thread, so the image is
    // complete once this returns.
    EventQueue.invokeAndWait(() -> drawing.accept(g));
    return screen;
  }

  private static BufferedImage paint(Tsevia applet) throws Exception {
    // Goes through update, the call AWT makes on a repaint, rather than calling paint directly.
    return draw(applet, applet::update);
  }

  private static int[] picture(BufferedImage screen) {
    // Reads only the WIDTH x HEIGHT picture area in the top-left corner, leaving out the palette
    // and buttons.
    return screen.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
  }

  /** The template with its left region in the given color. */
  private int[] leftFilled(int color) {
    int[] expected = picture(template);
    for (int i = 0; i < expected.length; i++) {
      // i % WIDTH is the column, for example i = 81 is x 1, y 1; only white pixels left of column
      // 40 change, so the black outline stays.
      if (expected[i] == WHITE && i % WIDTH < 40) {
        expected[i] = color;
      }
    }
    return expected;
  }

  private static void click(Tsevia applet, int x, int y) {
    // A single click with no modifiers, at applet coordinates, delivered at once by dispatchEvent.
    applet.dispatchEvent(
      new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
  }

  private static String[] captions(Tsevia applet) {
    // Casts each child to Button, in the order the children were added; any other component type
    // would throw ClassCastException.
    return Arrays.stream(applet.getComponents())
      .map(component -> ((Button) component).getLabel()).toArray(String[]::new);
  }

  @Test
  void showsTemplateBesidePaletteAndButtons() throws Exception {
    Tsevia applet = start("colors", "ff0000,00ff00,0000ff", "columns", "2", "init_color", "0000ff");
    BufferedImage screen = paint(applet);

    assertArrayEquals(picture(template), picture(screen));
    // Squares of 25 pixels from (10, 10) of the palette, two to a row; the swatch below them.
    assertEquals(RED, screen.getRGB(WIDTH + 22, 22));
    // Centres are 12 pixels into each square: 10 + 12 = 22, and 10 + 25 + 12 = 47.
    assertEquals(GREEN, screen.getRGB(WIDTH + 47, 22));
    assertEquals(BLUE, screen.getRGB(WIDTH + 22, 47));
    // With three colors and two columns, the fourth cell stays white.
    assertEquals(WHITE, screen.getRGB(WIDTH + 47, 47));
    assertEquals(BLUE, screen.getRGB(WIDTH + 35, 105));
    // Two columns give 70 extra pixels and three give 95, which is 25 more per column.
    assertEquals(WIDTH + 70, applet.getAppletWidth());
    assertEquals(HEIGHT, applet.getAppletHeight());
    assertArrayEquals(new String[] {"Clear", "Print"}, captions(applet));

    // Without init_color and columns: the first color, three columns; "/" hides a button.
    applet = start("colors", "ff0000,00ff00,0000ff", "clear_text", "Erase", "print_text", "/");
    screen = paint(applet);

    // Third column centre: 10 + 50 + 12 = 72.
    assertEquals(BLUE, screen.getRGB(WIDTH + 72, 22));
    // With no init_color, the swatch shows the first listed color, red.
    assertEquals(RED, screen.getRGB(WIDTH + 35, 80));
    assertEquals(WIDTH + 95, applet.getAppletWidth());
    assertArrayEquals(new String[] {"Erase"}, captions(applet));
  }

  @Test
  void showsFailureTextWhenPictureDoesNotLoad() throws Exception {
    Tsevia applet = start("image", "missing.png", "failed_to_load", "No picture");
    // The whole 200-pixel width is compared, so nothing but this text, drawn at (20, 80), may
    // appear.
    BufferedImage expected = draw(applet, g -> g.drawString("No picture", 20, 80));

    BufferedImage screen = paint(applet);

    assertArrayEquals(expected.getRGB(0, 0, 200, HEIGHT, null, 0, 200),
      screen.getRGB(0, 0, 200, HEIGHT, null, 0, 200));
  }

  @Test
  void pickedColorChangesSwatchAndNextFill() throws Exception {
    Tsevia applet = start("colors", "ff0000,00ff00");

    // (WIDTH + 47, 22) hits the second square, green.
    click(applet, WIDTH + 47, 22);
    click(applet, 20, 20);
    BufferedImage screen = paint(applet);

    assertEquals(GREEN, screen.getRGB(WIDTH + 35, 80));
    assertArrayEquals(leftFilled(GREEN), picture(screen));
  }

  @Test
  void fillsExactlyTheClickedRegion() throws Exception {
    Tsevia applet = start("colors", "ff0000,00ff00");

    // The left region runs the full height, so y 100 still fills the whole of it.
    click(applet, 20, 100);

    assertArrayEquals(leftFilled(RED), picture(paint(applet)));

    // A click on the outline, or below the picture, changes nothing.
    click(applet, 40, 30);
    // y HEIGHT + 5 lies below the picture.
    click(applet, 60, HEIGHT + 5);

    assertArrayEquals(leftFilled(RED), picture(paint(applet)));
  }

  @Test
  void clearRestoresTemplate() throws Exception {
    Tsevia applet = start("colors", "ff0000,00ff00");
    click(applet, 20, 100);
    // (60, 30) is in the right top region, above the crossbar at row 60.
    click(applet, 60, 30);
    // Child 0 is the Clear button, since buttons are added in the order Clear, Print.
    Button clear = (Button) applet.getComponent(0);

    // dispatchEvent runs the action listeners synchronously, so the clear is done before the
    // paint.
    clear.dispatchEvent(new ActionEvent(clear, ActionEvent.ACTION_PERFORMED, "Clear"));

    assertArrayEquals(picture(template), picture(paint(applet)));
  }

  @Test
  void printsPictureScaledIntoPrintableArea() throws Exception {
    Tsevia applet = start("colors", "ff0000,00ff00");
    click(applet, 20, 100);
    Paper paper = new Paper();
    paper.setSize(260, 480);
    paper.setImageableArea(20, 30, 200, 400);
    PageFormat pageFormat = new PageFormat();
    pageFormat.setPaper(paper);
    BufferedImage page = new BufferedImage(260, 480, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 260, 480);

    // The first call prints page 0 onto the white page image.
    assertEquals(Printable.PAGE_EXISTS, applet.print(g, pageFormat, 0));

    // 80x120 scaled to the printable width 200 is 200x300, centered in the printable height 400,
    // so it spans x 20 to 219 and y 80 to 379.
    assertEquals(WHITE, page.getRGB(19, 200));
    assertEquals(BLACK, page.getRGB(20, 200));
    // Page x 60 maps back to template x (60 - 20) * 80 / 200 = 16, which is in the red-filled left
    // region.
    assertEquals(RED, page.getRGB(60, 200));
    assertEquals(BLACK, page.getRGB(219, 200));
    assertEquals(WHITE, page.getRGB(220, 200));
    // Rows 79 and 380 lie just outside the picture's vertical span.
    assertEquals(WHITE, page.getRGB(120, 79));
    assertEquals(BLACK, page.getRGB(120, 80));
    assertEquals(BLACK, page.getRGB(120, 379));
    assertEquals(WHITE, page.getRGB(120, 380));
    // Only one page exists.
    assertEquals(Printable.NO_SUCH_PAGE, applet.print(g, pageFormat, 1));
  }
}
