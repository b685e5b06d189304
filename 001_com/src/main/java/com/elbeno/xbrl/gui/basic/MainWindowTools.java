package com.elbeno.xbrl.gui.basic;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

public class MainWindowTools {
  /**
   * Checks that point p is a valid position (it belongs to a screen)
   * @param p Point to check
   * @return Point, or a 0,0 point if invalid configuration (p not in screen)
   */
  public static Point checkVisible(Point p) {
    boolean found = false;
    GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] devices = environment.getScreenDevices();
    // The labelled break leaves both loops at the first configuration containing p. Every
    // configuration of every device is checked.
    dev: for (GraphicsDevice dev : devices) {
      GraphicsConfiguration[] configurations = dev.getConfigurations();
      for (GraphicsConfiguration conf : configurations) {
        found = conf.getBounds().contains(p);
        if (found) {
          break dev;
        }
      }
    }
    if (!found) {
      // Not on any screen falls back to (0,0). Otherwise the same Point object is returned.
      p = new Point(0, 0);
    }
    return p;
  }

  /**
   * Returns the maximum dimension in array, by dimension value
   * @param dims Dimension array, may be empty (returns 0,0)
   * @return Maximum, or 0,0 if empty
   */
  public static Dimension maxDimension(Dimension[] dims) {
    // Width and height are maximised separately. For example, {(100,10),(50,80)} gives (100,80). A
    // null array throws.
    Dimension ret = new Dimension(0, 0);
    for (Dimension d : dims) {
      if (d.width > ret.width) {
        ret.width = d.width;
      }
      if (d.height > ret.height) {
        ret.height = d.height;
      }
    }
    return ret;
  }
}
