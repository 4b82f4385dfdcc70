// Stand-in for Brigadier's CommandSyntaxException (com.mojang:brigadier, not served here): a typed
// line that is no command, or a bad argument.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes an exception type and a Message, not a String.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
