/*
 * Describes a tappable rectangle on a page that targets either another page or a URL. The type is
 * derived from the page alone: the URL constructor stores page 0, so any link with page 0 counts
 * as external. checkTouch uses Rect.contains, where the left and top edges count as inside and the
 * right and bottom edges do not.
 */
package br.com.draroren.oibookstore.models;

import android.graphics.Rect;

public class Link
{
    public static final int LINK_TYPE_INTERNAL  = 0;
    public static final int LINK_TYPE_EXTERNAL  = 1;
    
    private final Rect mMap;
    private final double mPage;
    private final String mUrl;
    
    public Link(final Rect map, final double page)
    {
        super();
        mMap  = map;
        mPage = page;
        mUrl  = null;
    }
    
    public Link(final Rect map, final String url)
    {
        super();
        mMap  = map;
        mPage = 0;
        mUrl  = url;
    }
    
    public int getLinkType()
    {
        return (mPage == 0) ? LINK_TYPE_EXTERNAL : LINK_TYPE_INTERNAL;
    }

    public Rect getMap() 
    {
        return mMap;
    }

    public double getPage() 
    {
        return mPage;
    }

    public String getUrl() 
    {
        return mUrl;
    }
    
    public boolean checkTouch(final int x, final int y)
    {
        return mMap.contains(x,  y);
    }
}
