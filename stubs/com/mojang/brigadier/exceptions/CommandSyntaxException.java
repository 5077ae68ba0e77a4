// Stand-in for brigadier's CommandSyntaxException (Mojang's command library, not served by a
// registry we reach).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
