/*
 * Colours each point of a track by its speed or its altitude for drawing. Get reads the mode,
 * scheme and speed limit from MyPropertiesLib, then either returns a cached Result or runs
 * Compute. Compute takes the per-point values from SpeedValues or AltitudeValues and picks a
 * min/max range. It then maps each value into that range and quantises it to one of 64 steps.
 * ColorAt then blends the two palette stops on either side of that step. The cache is static and
 * shared by all callers, so Get is synchronized.
 */
package com.jalravia.enduro.lib;

import android.location.Location;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Раскраска трека по скорости или высоте: палитра цветов, шаг меняется в зависимости от
 * значения.
 *
 * Вычисление min/max (по 5-му и 95-му процентилю) и градация цвета занимают заметное время
 * на длинных треках — результат кэшируется по списку точек и сбрасывается при смене настроек. */
public class TrackColoring {

  /** Раскраска выключена. */
  public static final int MODE_NONE = 0;
  /** Раскраска по скорости. */
  public static final int MODE_SPEED = 1;
  /** Раскраска по высоте. */
  public static final int MODE_ALTITUDE = 2;

  /** Число ступеней градации цвета. */
  private static final int COLOR_STEPS = 64;
  /** Доли точек, отбрасываемые снизу и сверху при автоматическом определении min/max. */
  private static final float AUTO_RANGE_CUT = 0.05f;
  /** Радиус усреднения скорости (в обе стороны). */
  private static final int SPEED_SMOOTH_RADIUS = 2;

  /** Палитры цветов: от минимального значения к максимальному, применяются градиентом. */
  private static final int[][] SCHEMES = {
      {0xFF00C853, 0xFFFFEB3B, 0xFFFF9800, 0xFFD50000},
      {0xFF2962FF, 0xFF00B8D4, 0xFF00C853, 0xFFFFD600, 0xFFD50000},
      {0xFF440154, 0xFF3B528B, 0xFF21918C, 0xFF5EC962, 0xFFFDE725},
  };

  /** Результат раскраски — цвета для каждой точки и предел min/max, по которому считали. */
  public static class Result {
    /**
     * Same length and order as the vals array in Compute, so colors[i] belongs to points.get(i).
     */
    public int[] colors; // parallel to the point list
    public int mode;
    public float min;
    public float max;
    /**
     * The SCHEMES row used for this result, kept so a caller can draw a legend matching the
     * colours.
     */
    public int[] palette;
  }

  /**
   * Keyed by list identity, not by content: a different List object holding the same points is
   * computed again.
   */
  private static final Map<List<Location>, Result> cache = new IdentityHashMap<List<Location>, Result>();
  /**
   * Mode, scheme and speed limit joined with "|"; when Get builds a different string, every cached
   * result is dropped.
   */
  private static String cacheSettings = "";

  /** Включена ли раскраска. */
  public static boolean IsEnabled() {
    return MyPropertiesLib.getInstance().trackColorMode != MODE_NONE;
  }

  /** Текущая палитра с учётом сохранённых настроек. */
  public static int[] GetPalette() {
    int scheme = MyPropertiesLib.getInstance().trackColorScheme;
    // An out-of-range saved scheme falls back to the first palette instead of throwing.
    if (scheme < 0 || scheme >= SCHEMES.length) scheme = 0;
    return SCHEMES[scheme];
  }

  /** Высота по точкам трека с учётом фильтра высоты — чтобы не раскрашивать по шуму. */
  private static float[] AltitudeValues(List<Location> points) {
    List<Double> filtered = Utils.GetFilteredAlt(points);
    float[] result = new float[points.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = filtered.get(i).floatValue();
    return result;
  }

  /** Цвет значения для заданной палитры (линейная интерполяция между соседними остановами).
   * v — 0..1 (0 = первый останов). */
  public static int ColorAt(int[] palette, float v) {
    // With one stop there is nothing to blend; for longer palettes i and i+1 below are both valid
    // indices.
    if (palette.length == 1) return palette[0];
    float x = v * (palette.length - 1);
    int i = (int)x;
    // Clamps v = 1 so it blends fully into the last stop: with 4 stops, x = 3 gives i = 2 and f =
    // 1. With v = 0.5, x = 1.5, so the colour is halfway between stops 1 and 2.
    if (i >= palette.length - 1) i = palette.length - 2;
    float f = x - i;
    int c1 = palette[i], c2 = palette[i + 1];
    int r = Math.round(((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * f);
    int g = Math.round(((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * f);
    int b = Math.round((c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * f);
    // Each RGB channel is blended separately and the result is always made fully opaque.
    return 0xff000000 | (r << 16) | (g << 8) | b;
  }

  private static float[] SpeedValues(List<Location> points) {
    int n = points.size();
    float[] raw = new float[n];
    boolean hasSpeed = false;
    for (int i = 0; i < n; i++) {
      Location l = points.get(i);
      float sp = l.getSpeed();
      // A NaN speed counts as 0, so it neither sets hasSpeed nor corrupts the averages.
      if (Float.isNaN(sp)) sp = 0;
      raw[i] = sp;
      if (sp > 0) hasSpeed = true;
    }
    // если скорость с датчика на весь трек нулевая — считаем её по дистанции и времени
    // между соседними точками
    if (!hasSpeed) {
      for (int i = 1; i < n; i++) {
        Location a = points.get(i - 1), b = points.get(i);
        long dtMs = b.getTime() - a.getTime();
        // Where two points share a timestamp, the previous speed is carried forward to avoid
        // division by zero.
        raw[i] = dtMs > 0 ? a.distanceTo(b) / (dtMs / 1000.0f) : raw[i - 1];
      }
      raw[0] = n > 1 ? raw[1] : 0;
    }
    float[] result = new float[n];
    for (int i = 0; i < n; i++) {
      // A 5-point moving average whose window shrinks at the ends: point 0 averages points 0..2, a
      // middle point averages i-2..i+2.
      int lo = Math.max(0, i - SPEED_SMOOTH_RADIUS);
      int hi = Math.min(n - 1, i + SPEED_SMOOTH_RADIUS);
      float s = 0;
      for (int j = lo; j <= hi; j++) s += raw[j];
      result[i] = s / (hi - lo + 1);
    }
    return result;
  }

  private static Result Compute(List<Location> points, int mode, int[] palette, float maxSpeed) {
    float[] vals = mode == MODE_ALTITUDE ? AltitudeValues(points) : SpeedValues(points);
    float min, max;
    // A speed limit of 0 or less means no fixed limit, and altitude always uses the automatic
    // range.
    if (mode == MODE_SPEED && maxSpeed > 0) {
      // пользователь задал предел явно — берём его, нижний предел 0
      min = 0;
      max = maxSpeed;
    } else {
      // автоматически: отсечка по 5%/95% вместо минимума/максимума, чтобы единичные выбросы
      // не растягивали диапазон
      float[] sorted = vals.clone();
      Arrays.sort(sorted);
      // With 100 points cut = 5, so min = sorted[5] and max = sorted[94]; under 20 points cut is 0
      // and the true extremes are used.
      int cut = (int)(sorted.length * AUTO_RANGE_CUT);
      min = sorted[cut];
      max = sorted[sorted.length - 1 - cut];
      // Speeds below 1 m/s are treated as standing still, so the scale starts at 0.
      if (mode == MODE_SPEED && min < 1) min = 0;
    }
    // Keeps the range at least 0.5 wide, so a flat track cannot divide by zero below.
    if (max - min < 0.5f) max = min + 0.5f;
    Result r = new Result();
    r.mode = mode;
    r.min = min;
    r.max = max;
    r.palette = palette;
    r.colors = new int[vals.length];
    for (int i = 0; i < vals.length; i++) {
      float v = (vals[i] - min) / (max - min);
      v = Math.max(0, Math.min(1, v));
      // For example v = 0.3 gives round(19.2) = 19, then 19/64, so nearby values share one colour.
      float stepped = Math.round(v * COLOR_STEPS) / (float)COLOR_STEPS; // градация ступеньками
      r.colors[i] = ColorAt(palette, stepped);
    }
    return r;
  }

  /** Вычисляет и кэширует раскраску для заданного списка точек. null, если раскраска выключена
   * или точек слишком мало. */
  public static synchronized Result Get(List<Location> points) {
    // A single point has no segment to draw, so fewer than two points gives null.
    if (!IsEnabled() || points == null || points.size() < 2) return null;
    MyPropertiesLib p = MyPropertiesLib.getInstance();
    String settings = p.trackColorMode + "|" + p.trackColorScheme + "|" + p.trackColorMaxSpeed;
    // Also clears once more than 30 lists are held, which bounds memory because identity keys
    // never match after a list is replaced.
    if (!settings.equals(cacheSettings) || cache.size() > 30) {
      cache.clear();
      cacheSettings = settings;
    }
    Result r = cache.get(points);
    if (r == null) {
      r = Compute(points, p.trackColorMode, GetPalette(), p.trackColorMaxSpeed);
      cache.put(points, r);
    }
    return r;
  }
}
