/*
 * A list of picture records that can also be turned into parallel URL lists, one of thumbnails and
 * one of normal-size images.
 */
package com.rentetia.app.gui.utils.collections;

import com.rentetia.app.gui.utils.models.DFbPicture;

import java.util.ArrayList;
import java.util.Iterator;

public class DFbPicsCollection extends ArrayList<DFbPicture>
{

    public DFbPicsCollection()
    {
    }

    @Override
    public boolean add(DFbPicture object)
    {
        return super.add(object);
    }

    /**
     * Each call builds a new list in the collection's iteration order, so index i of the thumbnail
     * list and of the normal-image list refers to the same picture; an empty collection gives an
     * empty list.
     */
    ArrayList<String> getThumbnails()
    {
        ArrayList<String> thumbnailsUrls = new ArrayList<String>();
        Iterator<DFbPicture> picturesIter = iterator();

        while(picturesIter.hasNext())
        {
            thumbnailsUrls.add(picturesIter.next().thumbnailUrl);
        }
        return thumbnailsUrls;
    }

    ArrayList<String> getRegularsImage()
    {
        ArrayList<String> regularImagesUrls = new ArrayList<String>();
        Iterator<DFbPicture> picturesIter = iterator();

        while(picturesIter.hasNext())
        {
            regularImagesUrls.add(picturesIter.next().normalUrl);
        }
        return regularImagesUrls;
    }

}
