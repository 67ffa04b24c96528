/*
 * Binds a server socket to the address and port and closes it at once, so a successful bind means
 * the port was free at that moment.
 */
package com.wellerix.app.validation;

import com.wellerix.app.tools.Validator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Checks that the address and port can be bound right now.
 */
public class PortAvailableValidator implements Validator {

    private final String address;
    private final String port;

    public PortAvailableValidator(final String address, final String port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean validate() {
        try {
            // Backlog 0 asks for the default. A port that isn't a number, an unknown host or a
            // port already in use each end in false.
            final ServerSocket socket = new ServerSocket(Integer.parseInt(port), 0, InetAddress.getByName(address));
            socket.close();
            return true;
        } catch (final NumberFormatException | IOException ex) {
            return false;
        }
    }
}
