// Stand-in for Brigadier (not served by Maven Central): a small working replacement written for this mod's host.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
