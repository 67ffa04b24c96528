// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.security.nae): custom key
// attributes, of which the program passes an empty set.
package com.ingrian.security.nae;

/**
 * Custom attributes of a key; the stand-in keeps none.
 */
public class CustomAttributes {
}
