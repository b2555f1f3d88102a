/*
 * Loads a template picture, copies its pixels into an int array that backs a MemoryImageSource,
 * and shows it beside a palette of colour squares, a swatch of the brush colour and optional Clear
 * and Print buttons. A click on the picture flood-fills the clicked region with the brush colour
 * by rewriting that shared array and rebuilding displayImage from it. A click in the palette area
 * changes the brush colour. init must get a loaded image first, since the pixel array, palette,
 * buttons and mouse listener are only set up once the image has a width. Clear re-grabs the source
 * pixels into the same array, and Print scales the current picture onto one page.
 */
package net.melvoro.tsevia;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 * A template-based Paint-like applet (all right, for kids. Cool ones.)
 */
public class Tsevia
  extends Applet
  implements
    MouseListener,
    ActionListener,
    Printable {
  public static final long serialVersionUID = 1L;

  /**
   * Names of the applet parameters read through getParameter.
   */
  private static final String PARAM_PICTURE = "image";
  private static final String PARAM_CLEAR_BUTTON_TEXT = "clear_text";
  private static final String PARAM_COLUMN_COUNT = "columns";
  private static final String PARAM_COLORS = "colors";
  private static final String PARAM_INIT_COLOR = "init_color";
  private static final String PARAM_PALETTE_COLOR = "palette_color";
  private static final String PARAM_TXT_FAILED_TO_LOAD = "failed_to_load";
  private static final String PARAM_TXT_PLEASE_WAIT = "please_wait";
  private static final String PARAM_PRINT_BUTTON_TEXT = "print_text";

  /**
   * A button caption equal to this value hides that button instead of labelling it.
   */
  private static final String NO_BUTTON_STRING = "/";

  /**
   * Palette layout in pixels, measured from the palette's own left edge; colorSquare is the side
   * of each swatch.
   */
  private static final int marginPaletteX = 10;
  private static final int marginPaletteY = 10;
  private static final int colorSquare = 25;

  private static final int brushColorHeight = 40;
  private static final int clearButtonHeight = 22;

  private Image displayImage, paletteCanvas;

  /**
   * ARGB pixels in row-major order, pixel (x, y) at imageWidth * y + x; the flood fill writes here
   * and memoryImageSource reads it.
   */
  private int[] memoryPixels;

  /**
   * Flood-fill frontiers: swappingPixels collects pixels painted in the current round,
   * swappingPerimeter holds the previous round while it is expanded.
   */
  private java.util.List<Coord> swappingPerimeter, swappingPixels;

  /**
   * Plain RGB values without alpha, index-aligned with paletteColors.
   */
  private int[] paletteColorCodes;

  private int imageWidth;

  private int imageHeight;

  private int paletteWidth;

  private int paletteHeight;

  /**
   * The brush colour as ARGB with alpha forced to 0xff, so it compares directly with grabbed
   * pixels.
   */
  private int targetColor;

  private int colorCount;

  private int columnCount;

  private int brushColorX;

  private int brushColorY;

  private int clearButtonX;

  private int clearButtonY;

  private int printButtonX;

  private int printButtonY;

  private Color backgroundColor;

  private Color currentColor;

  private Graphics paletteGraphic;

  private java.awt.image.MemoryImageSource memoryImageSource;

  private Button clearButton;

  private Button printButton;

  private Color paletteColors[];

  private Image sourceImage;

  /**
   * Describes every supported parameter to the applet host.
   */
  public String[][] getParameterInfo() {
    String[][] info =
      {
        {
          PARAM_PICTURE,
          "String",
          "The URL of the template image to paint." +
          " Accepted types: GIF, PNG, JPG." },
        {
          PARAM_CLEAR_BUTTON_TEXT,
          "String",
          "The caption of the Clear button." +
          " Default if not specified: Clear." +
          " If specified as \"" +
          NO_BUTTON_STRING +
          "\", " +
          "do not show button." },
        {
          PARAM_COLUMN_COUNT,
          "int",
          "The number of columns of colors in the palette." },
        {
          PARAM_COLORS,
          "String",
          "Comma-separated list of Hex color codes (no #)" +
          " of the palette." +
          " Maximum 100 colors." },
        {
          PARAM_PALETTE_COLOR,
          "String",
          "The Hex color code (no #)" +
          " for the palette's background." +
          " Defaults to white." },
        {
          PARAM_INIT_COLOR,
          "String",
          "The Hex color code (no #)" +
          " for initial brush color." },
        {
          PARAM_TXT_FAILED_TO_LOAD,
          "String",
          "The text to display in case of failure" +
          " while loading the image." },
        {
          PARAM_TXT_PLEASE_WAIT,
          "String",
          "The text to display while loading the image." },
        {
          PARAM_PRINT_BUTTON_TEXT,
          "String",
          "The caption of the Print button." +
          " Default if not specified: Print." +
          " If specified as \"" +
          NO_BUTTON_STRING +
          "\", " +
          "do not show button." } };
    return info;
  }

  public void init() {
    setBackground(Color.white);
    setLayout(null);
    setVisible(true);

    // Missing or non-decimal input gives 3 columns.
    columnCount = parseInteger(getParameter(PARAM_COLUMN_COUNT), 10, 3);
    
    String colors = getParameter(PARAM_COLORS,"ff0000,00ff00");
    // The limit of 100 caps the entry count; any extra commas stay inside the last entry, which
    // then fails to parse and turns white.
    String[] colorCodes = colors.split(",", 100);
    colorCount = colorCodes.length;
    brushColorX = marginPaletteX;
    // The swatch sits one empty row below the palette rows; with 7 colours in 3 columns, ceil(7/3)
    // = 3 rows, so y = 10 + 25 * (1 + 3) = 110.
    brushColorY =
      marginPaletteY +
      (colorSquare *
        (1 + (int) Math.ceil(((double) colorCount) / columnCount)));

    backgroundColor =
      new Color(parseInteger(getParameter(PARAM_PALETTE_COLOR), 16, 0xffffff));
    MediaTracker mediaTracker = new MediaTracker(this);
    String imgUrl = getParameter(PARAM_PICTURE);
    // The image path is resolved relative to the applet's code base.
    sourceImage = getImage(getCodeBase(), imgUrl);
    mediaTracker.addImage(sourceImage, 0);

    try {
      showStatus(getParameter(PARAM_TXT_PLEASE_WAIT, "Loading, please wait..."));
      // Blocks until the image has loaded or failed; on an exception init stops here and nothing
      // else is built.
      mediaTracker.waitForAll();
    } catch (Exception exception) {
      System.out.println(exception);
      return;
    }

    imageWidth = sourceImage.getWidth(this);
    imageHeight = sourceImage.getHeight(this);

    // getWidth gives -1 when loading failed; paint checks the same value to show the failure text.
    if (-1 == imageWidth) {
      return;
    }

    memoryPixels = new int[imageWidth * imageHeight];

    swappingPerimeter = new java.util.ArrayList<Coord>();
    swappingPixels = new java.util.ArrayList<Coord>();

    extractPixels();

    // Offset 0 and scan width imageWidth make the source read pixels with the same indexing as
    // getDisplayedPixel.
    memoryImageSource =
      new java.awt.image.MemoryImageSource(imageWidth, imageHeight,
        memoryPixels, 0, imageWidth);
    // clearImage grabs the source pixels again, overwriting all fills, and then rebuilds
    // displayImage; it must run after memoryImageSource exists.
    clearImage();

    paletteColorCodes = new int[colorCount];
    paletteColors = new Color[colorCount];
    
    for (int i = 0; i < colorCount; i++) {
        try {
          // An entry that is not valid hex becomes a white swatch rather than stopping init.
          paletteColorCodes[i] = Integer.parseInt(colorCodes[i], 16);
        }
        catch(Exception ex) {
          paletteColorCodes[i] = 0xffffff;
        }
      paletteColors[i] = new Color(paletteColorCodes[i]);
    }

    String initialColorParam = getParameter(PARAM_INIT_COLOR);

    if (initialColorParam == null) {
      // Without init_color the brush starts as the first palette entry; if that fails to parse
      // too, 0xff2255 is used.
      initialColorParam = colorCodes[0];
    }

    int initialColor = parseInteger(initialColorParam, 16, 0xff2255);

    currentColor = new Color(initialColor);
    targetColor = 0xff000000 | initialColor;

    paletteHeight = imageHeight;
    paletteWidth = marginPaletteX * 2 + colorSquare * columnCount;

    // Off-screen image the palette is drawn into; paint copies it to the right of the picture.
    paletteCanvas = createImage(paletteWidth, imageHeight);
    paletteGraphic = paletteCanvas.getGraphics();

    clearButtonX = marginPaletteX;
    // The Clear button sits one square below the brush swatch, and the Print button
    // sits two squares below that, so the two 22-pixel buttons do not overlap.
    clearButtonY = brushColorY + brushColorHeight + colorSquare;

    String clearButtonText = getClearButtonText();

    if (clearButtonText == null) {
      clearButtonText = "Clear";
    }

    if (!NO_BUTTON_STRING.equals(clearButtonText)) {
      clearButton = new Button(clearButtonText);
      add(clearButton);
      // Bounds are in applet coordinates, so the palette-relative x is shifted by imageWidth.
      clearButton.setBounds(
        imageWidth + clearButtonX,
        clearButtonY,
        getButtonWidth(),
        clearButtonHeight);
      clearButton.addActionListener(this);
    }

    printButtonX = marginPaletteX;
    // With brushColorY = 110 this gives 110 + 40 + 75 = 225.
    printButtonY = brushColorY + brushColorHeight + 3 * colorSquare;

    String printButtonText = getPrintButtonText();

    if (printButtonText == null) {
      printButtonText = "Print";
    }

    if (!NO_BUTTON_STRING.equals(printButtonText)) {
      printButton = new Button(printButtonText);
      add(printButton);
      printButton.setBounds(
        imageWidth + printButtonX,
        printButtonY,
        getButtonWidth(),
        clearButtonHeight);
      printButton.addActionListener(this);
    }

    repaint();
    // Registered last, so clicks are handled only after a successful load has built the pixel
    // array and palette.
    addMouseListener(this);
  }

  /**
   * Picture plus palette, the space the layout needs.
   */
  public int getAppletWidth() {
    return imageWidth + paletteWidth;
  }

  public int getAppletHeight() {
    return imageHeight;
  }

  /**
   * Redraws the palette off-screen and then calls paint directly, without the default background
   * clear.
   */
  public void update(Graphics g) {
    // The palette is only drawn once it was set up, i.e. when the image loaded.
    if (paletteGraphic != null) {
      paletteGraphic.clearRect(0, 0, paletteWidth, paletteHeight);
      paletteGraphic.setColor(backgroundColor);
      paletteGraphic.fillRect(0, 0, paletteWidth, paletteHeight);

      for (int i = 0; i < colorCount; i++) {
        paletteGraphic.setColor(paletteColors[i]);

        // ceil((i + 1) / columnCount) - 1 is the row of swatch i; for i = 4 and 3 columns, ceil(5
        // / 3) - 1 = 1, so y = 10 + 25 = 35.
        int posy =
          marginPaletteY +
          (int) (Math.ceil(((double) (i + 1)) / columnCount) - 1) *
          colorSquare;
        // The column is i % columnCount, so swatches fill rows left to right.
        paletteGraphic
          .fill3DRect(marginPaletteX + (i % columnCount) * colorSquare, posy,
            colorSquare, colorSquare, true);
      }

      paletteGraphic.setColor(currentColor);
      // The brush swatch spans the full palette width, columnCount * 25 pixels.
      paletteGraphic
        .fill3DRect(brushColorX, brushColorY, getBrushColorWidth(),
          getBrushColorHeight(), true);
    }
    paint(g);
  }

  public void paint(Graphics g) {
    // Show a message instead of the picture if the image failed to load.
    if (-1 == imageWidth) {
      g.drawString(getParameter(PARAM_TXT_FAILED_TO_LOAD,
        "Failed to load image file."), 20, 80);
    } else {
      g.drawImage(displayImage, 0, 0, this);
      g.drawImage(paletteCanvas, imageWidth, 0, this);
    }
  }

  /**
   * Copies the source image's pixels into memoryPixels in default ARGB form; an interrupt is
   * swallowed, so the array may be only partly filled.
   */
  private void extractPixels() {
    java.awt.image.PixelGrabber pixelGrabber =
      new java.awt.image.PixelGrabber(sourceImage.getSource(), 0, 0,
        imageWidth, imageHeight, memoryPixels, 0, imageWidth);

    try {
      pixelGrabber.grabPixels();
    } catch (InterruptedException e) {
    }

    pixelGrabber = null;
  }

  /**
   * Any parse failure, including a null text, yields defaultValue.
   */
  private int parseInteger(String text, int base, int defaultValue) {
    int value = 0;

    try {
      value = Integer.parseInt(text, base);
    } catch (Exception ex) {
      value = defaultValue;
    }

    return value;
  }

  /**
   * Every fill is lost because the array is overwritten with the original pixels.
   */
  private void clearImage() {
    extractPixels();
    displayImage = createImage(memoryImageSource);
    repaint();
  }

  /**
   * One fill step from (x, y): each of the four neighbours inside the picture that still has
   * srcColor is painted at once and queued. Painting on discovery marks a pixel as visited, so no
   * pixel is queued twice, because imageClick only starts a fill when srcColor differs from
   * targetColor.
   */
  private void propagateAround(int x, int y, int srcColor) {
    if ((y >= 0) &&
      ((x -1) >= 0) &&
      ((x -1) < imageWidth) &&
      y < imageHeight &&
      (getDisplayedPixel(y, (x -1)) == srcColor)) {
      setDisplayedPixel(y, (x -1), targetColor);
      swappingPixels.add(new Coord((x -1), y));
    }

    if (((y -1) >= 0) &&
      (x >= 0) &&
      x < imageWidth &&
      (y -1) < imageHeight &&
      (getDisplayedPixel((y -1), x) == srcColor)) {
      setDisplayedPixel((y -1), x, targetColor);
      swappingPixels.add(new Coord(x, (y -1)));
    }

    if (((y +1) >= 0) &&
      (x >= 0) &&
      x < imageWidth &&
      (y +1) < imageHeight &&
      (getDisplayedPixel((y +1), x) == srcColor)) {
      setDisplayedPixel((y +1), x, targetColor);
      swappingPixels.add(new Coord(x, (y +1)));
    }

    if (y >= 0 &&
      ((x +1) >= 0) &&
      (x +1) < imageWidth &&
      y < imageHeight &&
      (getDisplayedPixel(y, (x +1)) == srcColor)) {
      setDisplayedPixel(y, (x +1), targetColor);
      swappingPixels.add(new Coord((x +1), y));
    }
  }

  /**
   * A hidden button stays null, so its branch can never match.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == clearButton) {
      clearImage();
    } else if (event.getSource() == printButton) {
      print();
    }
  }

  /**
   * Prints a single page: the picture is scaled to the imageable width on a page taller than wide,
   * else to its height, with -1 keeping the aspect ratio, and centred on the other axis. For a 468
   * by 648 area and a 200 by 100 picture the result is 468 by 234, drawn at y = (648 - 234) / 2 =
   * 207.
   */
  public int print(Graphics g, PageFormat pageFormat, int pageNumber) {
    if (pageNumber > 0) return NO_SUCH_PAGE;
    g.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());

    if (pageFormat.getImageableHeight() >= pageFormat.getImageableWidth()) {
      Image scaledImage =
        displayImage.getScaledInstance(
          (int)Math.floor(pageFormat.getImageableWidth()),
          -1,
          Image.SCALE_FAST);

      g
        .drawImage(scaledImage,
          0,
          (int)((pageFormat.getImageableHeight() - scaledImage.getHeight(this))/2),
          this);
    }
    else {
      Image scaledImage =
        displayImage.getScaledInstance(
          -1,
          (int)Math.floor(pageFormat.getImageableHeight()),
          Image.SCALE_FAST);

      g
        .drawImage(scaledImage,
          (int)((pageFormat.getImageableWidth() - scaledImage.getWidth(this))/2),
          0,
          this);
    }

    return PAGE_EXISTS;
  }

  /**
   * Prints only if the user accepts the dialog; print errors are written to the error stream.
   */
  private void print() {
    PrinterJob printJob = PrinterJob.getPrinterJob();
    printJob.setPrintable(this);

    if (printJob.printDialog()) {
      try {
        printJob.print();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void mouseReleased(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseClicked(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();

    // The palette area starts right after the picture, so every x at or beyond imageWidth is
    // handled as a palette click; a click below the picture is ignored.
    if (x >= imageWidth) {
      paletteMouseClick(x, y);
    } else if (y < imageHeight) {
      imageClick(x, y);
    }
  }

  /**
   * srcColor is the colour of the region that the fill replaces.
   */
  private void imageClick(int x, int y) {
    // Only clicks inside the picture reach here, since x < imageWidth and y < imageHeight.
    int srcColor = getDisplayedPixel(y, x);

    // Black outlines are never filled.
    if ((srcColor != 0xff000000) && (srcColor != targetColor)) {
      setDisplayedPixel(y, x, targetColor);
      propagateAround(x, y, srcColor);

      // Breadth-first rounds: each round expands only the pixels painted in the round before, and
      // the loop ends when a round paints nothing, with no recursion depth tied to region size.
      while (swappingPixels.size() != 0) {
        swappingPerimeter.clear();
        swappingPerimeter.addAll(swappingPixels);
        swappingPixels.clear();

        for (int i = 0; i < swappingPerimeter.size(); i++) {
          propagateAround(swappingPerimeter.get(i).x, swappingPerimeter.get(i).y,
            srcColor);
        }
      }
    }

    // Rebuilds the image from the array so changes appear; this also runs when nothing was filled.
    displayImage = createImage(memoryImageSource);
    repaint();
  }

  /**
   * Picks the swatch under the click: the row test keeps y between the top and bottom of swatch
   * i's row, and the column test checks x against that column after subtracting imageWidth. The
   * first match wins, and clicks on margins or the brush swatch change nothing.
   */
  private void paletteMouseClick(int x, int y) {
    for (int i = 0; i < colorCount; i++) {
      if (!
          ((y < (marginPaletteY +
                ((Math.ceil(((double) (i + 1)) / columnCount) -
                  1) *
                colorSquare))) || (y > (marginPaletteY +
                (Math
                  .ceil(((double) (i + 1)) / columnCount) *
                colorSquare))))) {
        if (((x -imageWidth) >= marginPaletteX + ((i % columnCount) * colorSquare)) &&
          ((x -imageWidth) < marginPaletteX + (((i % columnCount) + 1) * colorSquare))) {
          currentColor = paletteColors[i];
          // The same alpha forcing as in init, so fills compare correctly with grabbed pixels.
          targetColor = 0xff000000 | paletteColorCodes[i];

          repaint();

          break;
        }
      }
    }
  }

  private int getBrushColorWidth() {
    return colorSquare * columnCount;
  }

  private int getBrushColorHeight() {
    return brushColorHeight;
  }

  /**
   * Falls back to defaultValue when the parameter is absent.
   */
  private String getParameter(String name, String defaultValue) {
    String value = getParameter(name);

    if (value == null) {
      return defaultValue;
    }

    return value;
  }

  private String getClearButtonText() {
    return getParameter(PARAM_CLEAR_BUTTON_TEXT);
  }

  private String getPrintButtonText() {
    return getParameter(PARAM_PRINT_BUTTON_TEXT);
  }

  private int getButtonWidth() {
    return colorSquare * columnCount;
  }

  /**
   * No bounds checks; callers keep x and y inside the picture.
   */
  private int getDisplayedPixel(int y, int x) {
    return memoryPixels[imageWidth * y + x];
  }

  private void setDisplayedPixel(int y, int x, int color) {
    memoryPixels[imageWidth * y + x] = color;
  }
}
