/*
 * Splits a string into runs for Code 128 printing, keeping source order. TYPE_C runs hold an even
 * count of digits, at least two, and TYPE_B runs hold everything else. For example, "A123B" gives
 * (B,"A"), (C,"12"), (B,"3B").
 */
package com.evsafen.sdk.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class Code128Utils {
  public static final int TYPE_B = 0;
  public static final int TYPE_C = 1;

  public static List<Pair<Integer, String>> splitPrinterStrint(String source) {
    List<Pair<Integer, String>> out = new ArrayList<>();
    char prevChar = ' ';
    int prevPos = 0;
    int currType = TYPE_B;
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      if (currType == TYPE_B && Character.isDigit(c) && Character.isDigit(prevChar)) {
        // A digit pair at the very start (i == 1) opens TYPE_C without emitting an empty TYPE_B
        // segment.
        if (i - 1 > 0) {
          out.add(new Pair<>(currType, source.substring(prevPos, i - 1)));
        }
        prevPos = i - 1;
        currType = TYPE_C;
      } else if (currType == TYPE_C && !Character.isDigit(c)) {
        // TYPE_C 段只能是偶数个数字，多出的一位留给后面的 TYPE_B 段
        if ((i - prevPos) % 2 == 0) {
          out.add(new Pair<>(currType, source.substring(prevPos, i)));
          prevPos = i;
        } else {
          out.add(new Pair<>(currType, source.substring(prevPos, i - 1)));
          prevPos = i - 1;
        }
        currType = TYPE_B;
      }
      prevChar = c;
    }
    // 加上分割以后的最后个元素
    if (currType == TYPE_C && (source.length() - prevPos) % 2 != 0) {
      out.add(new Pair<>(currType, source.substring(prevPos, source.length() - 1)));
      prevPos = source.length() - 1;
      currType = TYPE_B;
    }
    out.add(new Pair<>(currType, source.substring(prevPos)));
    return out;
  }
}
