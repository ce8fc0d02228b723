/*
 * Serializable base type with a fixed serialVersionUID for stable serialization.
 */
package com.cg;

import java.io.Serializable;

public class GlanceModel  implements Serializable{

    private static final long serialVersionUID = 4927567912326584202L;

}
