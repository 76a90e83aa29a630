package app.filter;

import app.handlers.CommandContext;

/**
 * rule filter interface.
 */
public interface RuleFilter {

  /**
   * determines if the rule matches the input.
   * @param input the input to match against
   * @return true if the rule matches the input
   */
  boolean matches(String input);

  /**
   * processes the given command invocation.
   * @param invocation the command invocation to process
   */
  void process(CommandContext invocation);
}
