/*
 * Generic ArrayList subclass that adds no members, giving the list a named type.
 */
package com.ixdario.uaf.protocol.v1.schema;

import java.util.ArrayList;

public class ListSupportedSchemes<T> extends ArrayList<T> 
{
}
