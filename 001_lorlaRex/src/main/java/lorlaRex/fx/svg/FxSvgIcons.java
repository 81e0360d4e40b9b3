package lorlaRex.fx.svg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Renders the application's SVG icons into the {@link Image}s a JavaFX
 * {@code ImageView} displays.
 *
 * <p>Each SVG is rendered with jsvg into a {@link BufferedImage} at the exact
 * target size, honouring its {@code viewBox}, and then converted to a JavaFX
 * image.</p>
 *
 * <h2>Theme fill</h2>
 *
 * <p>Each source SVG carries a fixed {@link #SOURCE_COLOUR} fill, which
 * {@link #icon(String, double, javafx.scene.paint.Color)} swaps for the
 * requested colour before parsing; {@link #resolveTheme(java.util.List, double)}
 * reads the theme accent colour out of the loaded stylesheets. The resulting
 * {@link Image} is cached per name, size and colour.</p>
 *
 * <p>To add an icon: drop its SVG (flat {@link #SOURCE_COLOUR} fill) into
 * {@code /lorlaRex/Resources/modern_icons_floating/} and reference it by
 * file stem - no registration is needed.</p>
 */
public class FxSvgIcons {

  /** The fixed fill every source icon is authored in, and so recolourable by text-match. */
  private static final String SOURCE_COLOUR = "#2563eb";

  private static final String RESOURCE_ROOT = "/lorlaRex/Resources/modern_icons_floating/";

  /** Fallback accent used until a stylesheet has been resolved. */
  private static final Color DEFAULT_ACCENT = Color.web("#2b6cb0");

  /** The icon size (px) used at the default font size, and for the probe icon. */
  private static final double BASELINE_ICON_SIZE = 20.0;

  /** The root font size (px) at which no font-size override is applied to the probes. */
  private static final double DEFAULT_ROOT_FONT_PX = 13.0;

  /**
   * The accent colour used to recolour icons that don't get an explicit
   * colour. Defaults to {@link #DEFAULT_ACCENT} until
   * {@link #resolveTheme(java.util.List, double)} reads the real one.
   */
  private static volatile Color themeAccent = DEFAULT_ACCENT;

  /**
   * The side length (px) of an icon inside an icon button - initialised to
   * {@link #BASELINE_ICON_SIZE}, and corrected by
   * {@link #resolveTheme(java.util.List, double)} from the resolved theme.
   */
  private static volatile double iconButtonSize = BASELINE_ICON_SIZE;

  private static final SVGLoader LOADER = new SVGLoader();

  /**
   * Guarded by the synchronized render. Keyed by name, size and colour, and entries are never
   * removed.
   */
  private static final Map<String, Image> CACHE = new HashMap<>();

  private FxSvgIcons() {
  }

  /**
   * Styles a set of probe nodes with {@code stylesheets} at the root font size
   * {@code rootFontPx}, and from them resolves the theme accent colour (the
   * text fill of an {@code .info-heading} label) and the icon size that makes
   * an {@code .icon-button} as tall as a plain text button.
   *
   * @param stylesheets the stylesheets to resolve against
   * @param rootFontPx  the root font size (px)
   */
  public static void resolveTheme(List<String> stylesheets, double rootFontPx) {
    Label accentProbe = new Label();
    accentProbe.getStyleClass().add("info-heading");
    Button buttonProbe = new Button("Quit");
    Region iconProbe = new Region();
    // Min, pref and max are all pinned so the icon button's height reflects a graphic of exactly
    // BASELINE_ICON_SIZE.
    iconProbe.setMinSize(BASELINE_ICON_SIZE, BASELINE_ICON_SIZE);
    iconProbe.setPrefSize(BASELINE_ICON_SIZE, BASELINE_ICON_SIZE);
    iconProbe.setMaxSize(BASELINE_ICON_SIZE, BASELINE_ICON_SIZE);
    Button wrapProbe = new Button();
    wrapProbe.setGraphic(iconProbe);
    wrapProbe.getStyleClass().add("icon-button");

    VBox root = new VBox(accentProbe, buttonProbe, wrapProbe);
    // Scale the probes to the requested root font size.
    if (rootFontPx != DEFAULT_ROOT_FONT_PX) {
      root.setStyle("-fx-font-size: " + rootFontPx + "px;");
    }

    // The probes need a Scene for the stylesheets to apply. applyCss styles them without showing a
    // window.
    Scene scene = new Scene(new Group(root));
    scene.getStylesheets().addAll(stylesheets);
    root.applyCss();

    Paint fill = accentProbe.getTextFill();
    // Only a plain Color is taken. A gradient or other paint leaves the previous accent in place.
    if (fill instanceof Color resolved) {
      themeAccent = resolved;
    }
    // Grow or shrink the icon by the height difference between a text button
    // and an icon button, so both come out the same height; at least 12px.
    iconButtonSize = Math.max(12, BASELINE_ICON_SIZE
        + (buttonProbe.prefHeight(-1) - wrapProbe.prefHeight(-1)));
  }

  /** The accent colour icons are recoloured to (resolved from the theme). */
  public static Color themeAccentColor() {
    return themeAccent;
  }

  /**
   * The side length (px) of icons shown in icon buttons - see
   * {@link #iconButtonSize}.
   */
  public static double iconButtonSize() {
    return iconButtonSize;
  }

  /** Returns a theme-coloured icon, sized to match its button ({@link #iconButtonSize()}). */
  public static ImageView icon(String name) {
    return icon(name, iconButtonSize, themeAccent);
  }

  /** Returns a {@link #iconButtonSize() button-sized} icon in the specified colour. */
  public static ImageView icon(String name, Color color) {
    return icon(name, iconButtonSize, color);
  }

  /** Returns a theme-coloured icon at the specified target size (px), e.g. for a larger display. */
  public static ImageView icon(String name, double pixels) {
    return icon(name, pixels, themeAccent);
  }

  /** Returns an icon at the specified target size (px) in the specified colour. */
  public static ImageView icon(String name, double pixels, Color color) {
    // The bitmap is rendered at the rounded size and the view is fitted to the exact value: 19.6
    // renders at 20 and displays at 19.6.
    ImageView view = new ImageView(render(name, (int) Math.round(pixels), color));
    view.setFitWidth(pixels);
    view.setFitHeight(pixels);
    view.setPreserveRatio(true);
    view.setSmooth(true);
    return view;
  }

  /** Renders the named icon at the given pixel size and colour, cached for reuse. */
  public static synchronized Image render(String name, int pixels, Color color) {
    // The colour part is Color.toString, for example "save@20#0x2b6cb0ff".
    String key = name + "@" + pixels + "#" + color;
    Image cached = CACHE.get(key);
    if (cached != null) {
      return cached;
    }
    // Rendering happens under the lock, so concurrent callers wait. If it throws, nothing is
    // cached and the next call renders again.
    Image rendered = renderUncached(name, pixels, color);
    // Cache image
    CACHE.put(key, rendered);
    return rendered;
  }

  private static Image renderUncached(String name, int pixels, Color color) {
    // Replaces every occurrence of the source fill, not just the first.
    String svg = readSvg(name).replace(SOURCE_COLOUR, toWebHex(color));
    SVGDocument doc = LOADER.load(
        new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)),
        URI.create("icon:" + name),
        LoaderContext.createDefault());
    if (doc == null) {
      throw new IllegalStateException("Could not parse icon SVG: " + name);
    }
    // Square ARGB canvas. The ViewBox maps the SVG's own viewBox onto the full pixels x pixels
    // area.
    BufferedImage buffer = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = buffer.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      doc.render(null, g, new ViewBox(pixels, pixels));
    }
    finally {
      // Disposed in finally so the graphics context is released even if rendering throws.
      g.dispose();
    }
    return toFxImage(buffer);
  }

  /** Loads an icon's SVG text from the bundled resources. */
  private static String readSvg(String name) {
    String resource = RESOURCE_ROOT + name + ".svg";
    try (InputStream in = FxSvgIcons.class.getResourceAsStream(resource)) {
      if (in == null) {
        // Thrown inside the try so a missing resource is wrapped by the same catch as a read
        // failure.
        throw new IOException("Icon resource not found: " + resource);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not read icon SVG: " + resource, e);
    }
  }

  /** Converts a colour to the {@code #rrggbb} form used in SVG markup. */
  private static String toWebHex(Color color) {
    // Alpha is dropped: Color(1, 0.5, 0, 0.3) becomes "#ff8000", since 0.5 * 255 = 127.5 rounds to
    // 128.
    return String.format("#%02x%02x%02x",
        (int) Math.round(color.getRed() * 255),
        (int) Math.round(color.getGreen() * 255),
        (int) Math.round(color.getBlue() * 255));
  }

  /** Bridges a Java2D image into a JavaFX image via a {@link PixelWriter}, one row at a time. */
  private static Image toFxImage(BufferedImage buffer) {
    int w = buffer.getWidth();
    int h = buffer.getHeight();
    WritableImage image = new WritableImage(w, h);
    PixelWriter writer = image.getPixelWriter();
    // One row buffer is reused for every line. getRGB yields non-premultiplied ARGB, which matches
    // the IntArgb format given to setPixels.
    int[] row = new int[w];
    for (int y = 0; y < h; y++) {
      buffer.getRGB(0, y, w, 1, row, 0, w);
      writer.setPixels(0, y, w, 1, PixelFormat.getIntArgbInstance(), row, 0, w);
    }
    return image;
  }
}
