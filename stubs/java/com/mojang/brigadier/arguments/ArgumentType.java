// Stand-in for Brigadier's ArgumentType (com.mojang:brigadier, not served here): parses one word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Takes one word, unlike Brigadier, which reads from a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
