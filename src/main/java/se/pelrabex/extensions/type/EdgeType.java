/*
 * A kind of edge that an extension defines, named by its id.
 */
package se.pelrabex.extensions.type;

public interface EdgeType {

    String getID();
}
