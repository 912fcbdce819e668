/*
 * Decides which pixel values count as background for one image window. The constructor counts each
 * value in the window (the image is indexed [y][x], and each value must lie in 0..255 because it
 * indexes isBgColor) and sorts the values by descending frequency. It then marks as background the
 * most frequent value, any value covering at least mainBgCoverage, and every value within
 * colorTolerance of those. computeCoverage then measures how much of any other rectangle those
 * marked values fill.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import java.util.Arrays;
import java.util.Comparator;

class BgColorModel
{
  final int maxColors = 256;
  int[][] colorHistogram;
  float[] colorRatios;
  int colorCount = 0;

  boolean[] isBgColor;
  int[] bgColors;
  int bgColorCount;
  float bgCoverageSum;

  /**
   * Searches the distinct values seen so far; a repeat increments its count, a new value takes the
   * next free row, and a 257th distinct value throws, which rejects the whole window.
   */
  protected final void addColor(int _rgbColor) throws Exception
  {
    int i = 0;
    for(i=0;i<colorCount;i++)
    {
      if(colorHistogram[i][0] == _rgbColor)// count repeated color
      {
        colorHistogram[i][1]++;
        return;
      }
    }
    if(colorCount < maxColors)
    {
      colorHistogram[colorCount][0] = _rgbColor;
      colorHistogram[colorCount][1] = 1;
      colorCount++;
    }
    else
    {
      throw new Exception("Too many colors for reasonable crossword histogram");
    }
  }

  /**
   * Returns the share of pixels in the rectangle whose value is marked background, e.g. 6 of a 3x3
   * gives 0.667. Returns NaN when the start lies outside the image or when the far edge reaches
   * the last row or column, because the end test uses >=.
   */
  public final float computeCoverage(int[][] _img, int _startX, int _startY, int _w, int _h)
  {
    int count= 0;
    int imgW = _img[0].length;
    int imgH = _img.length;

    if(_startX < 0 || _startY < 0 || _startX >=imgW || _startY >=imgH)
      return Float.NaN;
    if(_startX + _w >= imgW || _startY + _h >= imgH)
      return Float.NaN;

    final int c1w = _startX + _w, c1h = _startY + _h;
    final float c1f = _w*_h;



    int x = _startX, y = _startY;

    for(;y<c1h;y++)
      for(x = _startX;x<c1w;x++)		{
        if(isBgColor[_img[y][x]])
          count++;
      }
    return count/ c1f;
  }

  /**
   * Uses a strict distance test: with background value 200 and tolerance 10, only values 191
   * through 209 match.
   */
  public final boolean isNearBgColor(int _c)
  {
    for(int i = 0;i < bgColorCount; i++)
      if((Math.abs(bgColors[i] - _c) < colorTolerance))
        return true;
    return false;
  }

  double mainBgCoverage, totalBgCoverage;
  int colorTolerance;

  public BgColorModel(int[][] _img, int _x, int _y, int _w, int _h, double _mainBgCoverage, double _totalbgCoverage, int _colorTolerance) throws Exception
  {
    // Clamps the window into the image: a negative origin goes to 0, and a window past the right
    // or bottom edge is shifted back by the overshoot, e.g. x 590 with w 20 in a 600-wide image
    // moves to x 580.
    if(_x < 0) _x = 0;
    if(_y < 0) _y = 0;

    int o1 = _x+_w - _img[0].length;
    if(o1 > 0)
      _x-=o1;

    o1 = _y+_h - _img.length;
    if(o1 > 0)
      _y-=o1;

    mainBgCoverage = _mainBgCoverage;
    totalBgCoverage = _totalbgCoverage;

    colorTolerance = _colorTolerance;
    colorHistogram = new int[maxColors][2];

    int x1 = _x + _w, y1 = _y + _h;

    //gather color set and frequencies
    for(int y = _y;y < y1; y++)
      for(int x = _x;x < x1; x++)
        addColor(_img[y][x]);

    // sort colors by descending frequency
    Arrays.sort(colorHistogram, new Comparator<int[]>() {
      // Unused rows have count 0, so they sort after every seen value; counts are bounded by the
      // window size, so the subtraction cannot overflow.
      public int compare(int[] o1, int[] o2) {
        return o2[1] - o1[1];
      }
    });

    colorRatios = new float[colorCount];
    isBgColor = new boolean[maxColors];
    bgColors = new int[maxColors];
    int rgb = 0;
    float cr = _w*_h;

    for(int t=0;t<colorCount;t++)
    {
      colorRatios[t] = colorHistogram[t][1] / cr;
      // The first sorted value always qualifies through bgColorCount == 0, so at least one
      // background value exists even when none reaches mainBgCoverage.
      if(colorRatios[t] >= mainBgCoverage || bgColorCount == 0)
      {
        bgCoverageSum+=colorRatios[t];
        // consider sorted in order at first + complementary
        rgb = colorHistogram[t][0];
        isBgColor[rgb] = true;
        bgColors[bgColorCount++] = rgb;
      }
    }

    // Widens the set to seen values near a background value; the loop over all 256 values below
    // does the same for values absent from the window, so coverage checks elsewhere also accept
    // them.
    for(int t=0;t<colorCount;t++)
    {
      rgb = colorHistogram[t][0];
      if(isNearBgColor(rgb))
      {
        bgCoverageSum+=colorRatios[t];
        // consider sorted in order at first + complementary
        isBgColor[rgb] = true;
      }
    }

    // set all colors matching tolerance  as bg color
    for(int t=0;t<maxColors;t++)
      if(isNearBgColor(t))
      {
        isBgColor[t] = true;
      }

    // drop dark colors
    for(int t=0;t<100;t++)
    {
      isBgColor[t] = false;
    }

  }
}
