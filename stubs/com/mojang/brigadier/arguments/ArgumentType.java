// Stand-in for brigadier's ArgumentType (Mojang's command library, not served by a registry we reach).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
