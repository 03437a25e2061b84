/*
 * Stand-in for the protocol host's StorableObject: a marker for what a connection keeps per connection.
 */
package com.viaversion.viaversion.api.connection;

public interface StorableObject {
}
