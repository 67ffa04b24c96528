// Stand-in for the AWS CloudHSM (Cavium) Java library (com.cavium.cfm2): the checked exception of
// the device client.
package com.cavium.cfm2;

/**
 * A failed device operation, such as a refused login.
 */
public class CFM2Exception extends Exception {

    public CFM2Exception(String message) {
        super(message);
    }
}
