/*
 * Records paired begin and end timing marks keyed by a tag string, using elapsed realtime. begin
 * stores an open TTag in unmatchMap, and end removes it, stamps the end time and appends it to
 * tags, so finished tags appear in the order they ended. A second begin for the same tag replaces
 * the open one and notes the replaced start in mark. An end without a begin still produces a
 * zero-length tag marked no_start.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagLogger {

  public final static long UNSET = -1;
  public final long initTime = now();
  /**
   * Only the first begin call sets this; end calls never change it.
   */
  public long firstUseTime = UNSET;
  public final Map<String, TTag> unmatchMap = new ConcurrentHashMap<>();
  public final List<TTag> tags = new CopyOnWriteArrayList<>();

  public TagLogger() {
  }

  private long now() {
    return SystemClock.elapsedRealtime();
  }


  public TTag begin(String tag) {
    long b = now();
    if (firstUseTime == UNSET) {
      firstUseTime = b;
    }
    TTag t = new TTag(b, tag);
    TTag previous;
    if ((previous = unmatchMap.put(tag, t)) != null) {
      // begin 之前找到未处理的begin
      t.mark = catMark(t.mark, "pre", previous.begin);
    }
    return t;
  }

  public TTag end(String tag) {
    TTag t;
    long e = now();
    if ((t = unmatchMap.remove(tag)) != null) {
      t.end = e;
      tags.add(t);
    } else {
      // begin丢了
      t = new TTag(e, tag);
      t.end = e;
      t.mark = "no_start";
      tags.add(t);
    }
    return t;
  }

  /**
   * Example: a null mark with cat pre and value 100 gives pre:100, and an existing mark a:1 gives
   * a:1,pre:100.
   */
  protected String catMark(String mark, String cat, long value) {
    String m;
    if (mark == null) {
      m = cat + ":" + value;
    } else {
      m = mark + "," + cat + ":" + value;
    }
    return m;
  }


  public static class TTag {

    public final long begin;
    public final String tag;
    public long end = UNSET;
    public String mark;

    public TTag(long begin, String tag) {
      this.begin = begin;
      this.tag = tag;
    }
  }
}
