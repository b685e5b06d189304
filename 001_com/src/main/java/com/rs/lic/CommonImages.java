/*
 * Loads two buy-now button images from the class path once, when the class is initialised.
 * prepareDocument then seeds a Swing text document's imageCache property with them, keyed by URLs
 * built from the image file names, so HTML image views in that document can take the images from
 * the cache.
 */
package com.rs.lic;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.text.Document;

public class CommonImages
{
    private static Image createImage(String path)
    {
        // The path is resolved from the root of the context class loader's resources.
        URL imgURL = Thread.currentThread().getContextClassLoader().getResource(path);
        ImageIcon img = new ImageIcon(imgURL);
        return img.getImage();
    }

    private static Image buyNowEN = createImage("btn_buynowCC_LG_EN.gif");
    private static Image buyNowES = createImage("btn_buynowCC_LG_ES.gif");

    /**
     * @return the buyNowES
     */
    static Image getBuyNowES()
    {
        return buyNowES;
    }

    /**
     * @return the buyNowEN
     */
    static Image getBuyNowEN()
    {
        return buyNowEN;
    }

    /**
     * Puts the buy now images into the image cache of the document.
     */
    public static void prepareDocument(Document doc)
    {
        try
        {
            Dictionary cache = (Dictionary) doc.getProperty("imageCache");
            if (cache == null)
            {
                // A cache is created only when none exists, so entries already stored under
                // imageCache are kept.
                cache = new Hashtable();
                doc.putProperty("imageCache", cache);
            }
            cache.put(new URL("http://" + "btn_buynowCC_LG_EN.gif"), getBuyNowEN());
            cache.put(new URL("http://" + "btn_buynowCC_LG_ES.gif"), getBuyNowES());
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }
}
