/*
 * Contract pairing a string test with an action on a CommandContext.
 */
package app.handlers;

public interface Matcher {
        boolean matches(String input);
        void consume(CommandContext ctx);
}
