/*
 * Filters raw GPS fixes before they enter the track. Offer runs each fix through a fixed order of
 * checks: staleness, accuracy, warm-up, weak signal against a running accuracy baseline, an
 * unreachable jump or standing still, and finally the spike test. An accepted fix is only held;
 * the previously held point is returned once the new fix shows it was not a spike, so output lags
 * one fix behind. Callers must call Flush at the end of recording to get the last held point, and
 * Reset to start a new session.
 */
package com.jalravia.enduro.lib;

import android.location.Location;
import android.os.SystemClock;

/** Решает, писать ли GPS-фикс в трек: разогрев после старта, отсев неточных и устаревших
 * фиксов, физически недостижимых скачков и пиков. Последняя принятая точка придерживается,
 * пока следующая не покажет, что она не пик. */
public final class TrackPointFilter {

  /**
   * Also caps the doubled-speed allowance in Offer's jump check at 100 m/s.
   */
  private static final float MAX_SPEED_MS = 100f; // ~360 км/ч — верхний предел скорости при проверке достижимости
  /** Фиксы без точности или с точностью хуже этой не принимаются. */
  private static final float MAX_ACCURACY_M = 100f;
  /** Пропуск между фиксами дольше этого (и дольше трёх обычных интервалов) запускает разогрев заново. */
  private static final long GAP_MS = 15000l;
  /** При интервале между фиксами не меньше этого для разогрева хватает одного фикса. */
  private static final long SLOW_INTERVAL_MS = 5000l;
  /** Наибольшая длительность участка A–C, на котором средняя точка проверяется на пик. */
  private static final long SPIKE_MAX_SPAN_MS = 10000l;
  /** Наименьшие плечи и отклонение пика. */
  private static final float SPIKE_MIN_M = 25f;
  /** Фикс старше этого не считается текущим измерением. */
  private static final long STALE_MS = 5000l;
  /** Число фиксов разогрева перед началом записи. */
  private static final int WARMUP_FIXES = 3;

  public enum State { WAITING_GPS, WEAK_SIGNAL, RECORDING }

  /** Ниже этой скорости близкая к предыдущей точка считается стоянием на месте. */
  private static final float STATIONARY_SPEED_MS = 0.5f;
  /** После стольких скачков подряд новая точка принимается как есть. */
  private static final int JUMPS_TO_REANCHOR = 5;
  /** Сколько ждать при ухудшившейся точности, прежде чем принять её как новую норму. */
  private static final long ACC_ADAPT_MS = 30000l;
  /** Точность хуже max(ACC_FLOOR_M, baseline * ACC_FACTOR) считается слабым сигналом. */
  private static final float ACC_FACTOR = 2.5f;
  private static final float ACC_FLOOR_M = 15f;

  /**
   * The last point handed back to the caller; it serves as point A in the spike test.
   */
  private Location anchor;
  /** Точка, которую пока ещё "придерживаем" — может позже оказаться пиком, отфильтрованным назад. */
  private Location held;
  /** Сглаженная типичная точность сессии, -1 — ещё не задана. */
  private float baseline = -1;
  /**
   * Counts accepted fixes since the last reset of the warm-up; Offer drops fixes until it reaches
   * minWarmup.
   */
  private int warmup;
  /**
   * Time of the previous usable fix in elapsed-realtime milliseconds, used for the gap and
   * interval measurements.
   */
  private long lastFixMs = -1;
  /** Сглаженный (EWMA) интервал между фиксами. */
  private long intervalMs = -1;
  /** Момент (elapsedRealtime), с которого точность хуже порога, -1 — если сейчас не хуже. */
  private long worseSinceMs = -1;
  /** Подряд отброшенных как "скачок" фиксов. */
  private int jumps;

  private State state = State.WAITING_GPS;
  /** Точность последнего не устаревшего фикса, -1 если её не было. */
  private float lastAccuracy = -1;

  public State GetState() {
    return state;
  }

  public float GetLastAccuracy() {
    return lastAccuracy;
  }

  /** Расстояние (м) от p до отрезка a–b в локальной плоской проекции. */
  private static double CrossTrackM(Location a, Location p, Location b) {
    // Equirectangular projection around a: 111320 m per degree of latitude, with longitude scaled
    // by cos(latitude). This is adequate over the short spans IsSpike checks.
    double k = Math.cos(Math.toRadians(a.getLatitude()));
    double bx = (b.getLongitude() - a.getLongitude()) * k * 111320;
    double by = (b.getLatitude() - a.getLatitude()) * 111320;
    double px = (p.getLongitude() - a.getLongitude()) * k * 111320;
    double py = (p.getLatitude() - a.getLatitude()) * 111320;
    double d2 = bx * bx + by * by;
    // t is the projection of p onto a–b clamped to the segment; if a and b coincide the result is
    // simply the distance from a to p.
    double t = d2 > 0 ? Math.max(0, Math.min(1, (px * bx + py * by) / d2)) : 0;
    double dx = px - t * bx, dy = py - t * by;
    return Math.sqrt(dx * dx + dy * dy);
  }

  private static long ElapsedMs(Location l) {
    return l.getElapsedRealtimeNanos() / 1000000l;
  }

  /** Пик — короткая вылазка в сторону и назад: линия A–C идёт почти напрямую, а B выпирает
   * от неё дальше, чем допускает её точность. */
  private static boolean IsSpike(Location a, Location b, Location c) {
    if (ElapsedMs(c) - ElapsedMs(a) > SPIKE_MAX_SPAN_MS) return false;
    float ab = a.distanceTo(b);
    float bc = b.distanceTo(c);
    if (ab < SPIKE_MIN_M || bc < SPIKE_MIN_M) return false;
    // B must lie well off the direct path, for example with A–C = 10 m and B 40 m from each: 80 ≥
    // 2·10 + 25.
    if (ab + bc < a.distanceTo(c) * 2 + SPIKE_MIN_M) return false;
    // The sideways offset must exceed both 25 m and three times B's own accuracy, so a noisy but
    // honest fix is kept.
    return CrossTrackM(a, b, c) > Math.max(SPIKE_MIN_M, b.getAccuracy() * 3);
  }

  /** Забирает придержанную точку, чтобы не потерять последнюю. */
  public Location Flush() {
    Location res = held;
    // The flushed point becomes the anchor, so a later Offer still has a reference to compare
    // against.
    if (res != null) anchor = res;
    held = null;
    return res;
  }

  /** Принимает фикс; возвращает ранее придержанную точку, когда она подтверждена (не пик),
   * иначе null. */
  public Location Offer(Location loc) {
    if (loc == null) return null;
    long now = SystemClock.elapsedRealtime();
    // Falls back to the current time when the fix carries no elapsed-realtime stamp.
    long t = loc.getElapsedRealtimeNanos() > 0 ? loc.getElapsedRealtimeNanos() / 1000000l : now;
    // слишком старый фикс не считаем текущим измерением
    if (now - t > STALE_MS) return null;
    lastAccuracy = loc.hasAccuracy() ? loc.getAccuracy() : -1;
    if (!loc.hasAccuracy() || loc.getAccuracy() <= 0 || loc.getAccuracy() > MAX_ACCURACY_M) {
      state = State.WAITING_GPS;
      // An unusable fix also restarts warm-up, so recording resumes only after fresh good fixes.
      warmup = 0;
      return null;
    }

    // долгий пропуск между фиксами — разогрев заново
    if (lastFixMs > 0) {
      long gap = t - lastFixMs;
      // A gap counts only if it is over 15 s and also over three smoothed intervals, so slow but
      // regular fix rates do not reset warm-up.
      if (intervalMs > 0 && gap > GAP_MS && gap > intervalMs * 3) {
        warmup = 0;
      }
      // EWMA интервала между фиксами
      intervalMs = intervalMs > 0 ? (long)(intervalMs * 0.8 + gap * 0.2) : gap;
    }
    lastFixMs = t;

    // на редких фиксах для разогрева хватает одного
    int minWarmup = intervalMs >= SLOW_INTERVAL_MS ? 1 : WARMUP_FIXES;
    if (warmup < minWarmup) {
      warmup++;
      state = State.WAITING_GPS;
      return null;
    }

    // Works on a copy, so setting the time does not change the caller's Location. The
    // elapsed-realtime stamp is kept for the interval checks.
    Location fix = new Location(loc);
    fix.setTime(System.currentTimeMillis());
    float acc = fix.getAccuracy();
    if (baseline < 0) baseline = acc;
    // точность заметно хуже обычной — ждём; если это длится долго, принимаем её как новую норму
    if (acc > Math.max(ACC_FLOOR_M, baseline * ACC_FACTOR)) {
      if (worseSinceMs < 0) worseSinceMs = t;
      // Degraded accuracy is rejected for up to 30 s, counted from its first occurrence. After
      // that the poor value becomes the new baseline and fixes pass again.
      if (t - worseSinceMs < ACC_ADAPT_MS) {
        state = State.WEAK_SIGNAL;
        return null;
      }
      baseline = acc;
    }
    worseSinceMs = -1;

    Location ref = held != null ? held : anchor;
    if (ref != null) {
      // Time is floored at 1 s, so fixes close together still get a usable distance allowance.
      double dtSec = Math.max(1.0, (t - ElapsedMs(ref)) / 1000.0);
      float dist = ref.distanceTo(fix);
      // недостижимый за прошедшее время скачок
      if (dist > Math.min(MAX_SPEED_MS, Math.max(1f, Math.max(ref.getSpeed(), fix.getSpeed())) * 2 + 5) * dtSec
          + ref.getAccuracy() + acc) {
        if (++jumps < JUMPS_TO_REANCHOR) {
          state = State.WEAK_SIGNAL;
          return null;
        }
        // After five jumps in a row the filter gives up on the held point and takes the new fix,
        // so a real relocation is not rejected forever.
        held = null;
      } else if (fix.getSpeed() < STATIONARY_SPEED_MS && dist < Math.max(ref.getAccuracy(), acc)) {
        // стоим на месте — точку не пишем
        jumps = 0;
        state = State.RECORDING;
        return null;
      }
    }
    jumps = 0;
    // Slow EWMA, 10% weight on the new fix, so one good or bad reading barely moves the baseline.
    baseline = acc * 0.1f + baseline * 0.9f;
    state = State.RECORDING;

    Location res = null;
    if (held != null) {
      // придержанная точка оказалась пиком — заменяем её новой
      if (anchor != null && IsSpike(anchor, held, fix)) {
        held = fix;
        return null;
      }
      res = held;
      anchor = res;
    }
    held = fix;
    return res;
  }

  public void Reset() {
    anchor = null;
    held = null;
    baseline = -1;
    lastFixMs = -1;
    intervalMs = -1;
    worseSinceMs = -1;
    jumps = 0;
    state = State.WAITING_GPS;
    lastAccuracy = -1;
    warmup = 0;
  }
}
