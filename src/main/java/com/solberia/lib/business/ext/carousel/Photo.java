/*
 * Describes one image source, built from either an int drawable reference or a URI string, with a
 * package-private error reference, sizing flag and Picasso Transformation.
 */
package com.solberia.lib.business.ext.carousel;

import com.squareup.picasso.Transformation;

import java.io.Serializable;

public final class Photo  implements Serializable{

     String uri;

    Integer drawableRef=null;
     Integer errorRef=null;

     boolean sizing=false;

     Transformation trasformation;

    public Photo(int drawableRef){
       this.drawableRef=drawableRef;
    }
    public Photo(String uri){
        this.uri=uri;
    }
}
