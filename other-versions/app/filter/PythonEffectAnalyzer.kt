/*
 * Predicts a Python script's effects on the file system without running it, recording file writes,
 * deletes, copies, moves, opens and spawned commands in an EffectLog. analyzeSource parses the
 * text, then executeStatement and evaluateExpression walk the syntax tree over Scope maps of
 * PyValue. They fold values that can be known and yield PyValue.Unknown for the rest. Break,
 * continue, return, raise, exit and cancellation travel as stackless ControlSignal exceptions. The
 * shared `sure` flag says whether the current path certainly runs: runGuarded lowers it for paths
 * that may not run and turns every variable or instance attribute they change into Unknown. Writes
 * to an opened file collect in its FileHandle buffer and are recorded when flushFile runs, which
 * happens on close, at the end of a with block, or when analysis ends.
 */
package app.filter

import com.altatix.fileeffects.EffectLog
import com.altatix.fileeffects.python.PyValue
import java.nio.file.Path
import java.util.IdentityHashMap
import java.util.Locale

/**
 * cwd is what relative paths resolve against, and os.chdir replaces it. sure is passed with every
 * recorded effect as its certainty. It is lowered when the parse has errors and while guarded
 * paths run. processRunner receives the commands that os.system and the subprocess calls hand
 * over.
 */
class PythonEffectAnalyzer(
  private val log: EffectLog,
  private var cwd: Path?,
  private var sure: Boolean,
  private val processRunner: BashEffectWalker,
) {
  /**
   * Assigned by analyzeSource before any statement runs. Every text lookup and byte slice reads
   * from it, so no other method may run before a successful parse.
   */
  private lateinit var source: ParsedSource

  /**
   * Module-level variables. lookupVariable falls back to this table from any other scope, and
   * default parameter values are evaluated here at call time.
   */
  private val globalScope = Scope()
  /**
   * Maps a local name to the dotted module path it stands for. For example, "import os.path" binds
   * "os" to "os", and "from shutil import move as mv" binds "mv" to "shutil.move". evaluateCall
   * and dottedName use it to build builtin names.
   */
  private val importAliases = HashMap<String, String>()
  /**
   * Writable handles created by openFile. analyzeSource flushes all of them at the end, so a file
   * the script never closes still has its writes recorded. flushFile skips handles that are
   * already closed.
   */
  private val openFiles = ArrayList<PyValue.FileHandle>()
  /**
   * Every instance built by instantiateClass. runGuarded snapshots their attributes so that
   * attributes changed on an uncertain path become Unknown.
   */
  private val instances = ArrayList<PyValue.Instance>()
  /**
   * Depth of nested invokeFunction calls. Once it reaches 32, further calls are not followed and
   * the log is marked incomplete, which bounds recursion.
   */
  private var calls = 0
  /**
   * Set when a break or continue may have happened on a guarded path. While it is true, runGuarded
   * does not give certainty back. executeFor, runScoped and invokeFunction save it, reset it and
   * restore it around their bodies.
   */
  private var loopJumped = false
  /**
   * Set when an exit may have happened on an uncertain path, so nothing after it is certain.
   */
  private var exited = false

  /**
   * One variable table per module, class body or function call. returned records that a return may
   * have happened on a guarded path in this scope, which keeps later code in that scope uncertain.
   */
  private class Scope {
    val variables = HashMap<String, PyValue>()
    var returned = false
  }

  /**
   * Built with suppression and stack traces disabled, so throwing these for control flow costs
   * little. analyzeSource catches any that escape the top level and treats that as the end of the
   * script.
   */
  private open class ControlSignal : RuntimeException(null, null, false, false)

  private class BreakSignal : ControlSignal()

  private class ContinueSignal : ControlSignal()

  /**
   * Carries the evaluated return value up to invokeFunction, which hands it to the caller.
   */
  private class ReturnSignal(
    val value: PyValue,
  ) : ControlSignal()

  /**
   * Thrown when the log reports that analysis may not go on. runGuarded does not catch it, so it
   * unwinds to analyzeSource, which marks the log incomplete.
   */
  private class CancellationSignal : ControlSignal()

  /**
   * Thrown by exit, quit and sys.exit. An enclosing runGuarded turns it into the exited flag;
   * otherwise it reaches analyzeSource and ends the walk.
   */
  private class ExitSignal : ControlSignal()

  /**
   * Thrown by any raise statement. runGuarded absorbs it as the end of that path; at top level it
   * ends the walk.
   */
  private class RaiseSignal : ControlSignal()

  /**
   * If parsing throws, nothing about the script's effects is known, so the log is only marked
   * incomplete. A tree that contains errors is still walked, but with sure false, so every effect
   * it yields is recorded as uncertain.
   */
  fun analyzeSource(text: String) {
    val parsed = runCatching { LanguageParser.parse("python", text) }.getOrNull()
    if (parsed == null) {
      log.setComplete(false)
      return
    }
    source = parsed
    if (parsed.hasErrors()) {
      log.setComplete(false)
      sure = false
    }
    try {
      executeStatements(parsed.root().children(), globalScope)
    } catch (_: CancellationSignal) {
      log.setComplete(false)
    } catch (_: ControlSignal) {
    }
    /**
     * Runs after the try, so buffered writes are still recorded when an exit, raise or
     * cancellation ends the walk early.
     */
    openFiles.forEach(::flushFile)
  }

  private fun executeStatements(
    nodes: List<SyntaxNode>,
    scope: Scope,
  ) {
    // Anonymous nodes such as punctuation and keywords are skipped, so only named statements are
    // executed.
    nodes.filter { !it.isAnonymous() }.forEach { executeStatement(it, scope) }
  }

  private fun executeBlock(
    node: SyntaxNode,
    scope: Scope,
  ) {
    // Accepts either a block or a lone statement, for example the one-line body of "if x: f()".
    executeStatements(if (node.type() == "block") node.children() else listOf(node), scope)
  }

  private fun executeBlockChildren(
    node: SyntaxNode,
    scope: Scope,
  ) {
    // Runs only the block children of a clause such as else_clause, which skips its keyword and
    // colon tokens.
    node.children().filter { it.type() == "block" }.forEach { executeBlock(it, scope) }
  }

  private fun executeBodyClause(
    node: SyntaxNode,
    scope: Scope,
  ) {
    // In a try statement the body is a block, while except and else parts are clauses that wrap a
    // block. This routes each kind to the right runner.
    if (node.type() == "block") executeBlock(node, scope) else executeBlockChildren(node, scope)
  }

  /**
   * Checks for cancellation before every statement, then dispatches on node type. Any node type
   * not listed is evaluated as an expression for its effects.
   */
  private fun executeStatement(
    node: SyntaxNode,
    scope: Scope,
  ) {
    if (!log.canContinue()) throw CancellationSignal()
    when (node.type()) {
      "break_statement" -> throw BreakSignal()
      "continue_statement" -> throw ContinueSignal()
      "return_statement" -> {
        // A bare return yields Unknown, matching how "none" is evaluated.
        val expression = node.children().firstOrNull { !it.isAnonymous() }
        throw ReturnSignal(expression?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown)
      }
      "raise_statement" -> throw RaiseSignal()
      "function_definition" -> {
        val name = node.child("name")
        // Only the definition node is stored; the body runs when invokeFunction is called.
        if (name != null) scope.variables[source.text(name)] = PyValue.FunctionValue(node)
      }
      "class_definition" -> {
        // Members are built in order: first the members of each base class that evaluates to a
        // ClassValue, then the names from the class's own body, which override them. For "class
        // B(A)" where both define run, B's run wins.
        val name = node.child("name")?.let(source::text) ?: return
        val inherited = LinkedHashMap<String, PyValue>()
        node.child("superclasses")
          ?.children()
          ?.forEach { (evaluateExpression(it, scope) as? PyValue.ClassValue)?.let { base -> inherited.putAll(base.members()) } }
        val classScope = Scope()
        // The body runs in a fresh Scope, so its assignments and defs become class members instead
        // of outer variables.
        node.child("body")?.let { executeBlock(it, classScope) }
        inherited.putAll(classScope.variables)
        // A second pass over decorated members. A decorator matches only when its text minus "@"
        // equals one of decoratorNames exactly, so "@staticmethod" matches, while
        // "@functools.cache" or a decorator with arguments does not.
        node.child("body")?.children()
          ?.filter { it.type() == "decorated_definition" }
          ?.forEach { decorated ->
            val decorators =
              decorated
                .children()
                .filter { it.type() == "decorator" }
                .map { source.text(it).removePrefix("@").trim() }
            val methodName =
              decorated
                .child("definition")
                ?.child("name")
                ?.let(source::text)
                ?: return@forEach
            // Decorated members cannot be called as plain functions.
            if (decorators.any { it in decoratorNames }) inherited[methodName] = PyValue.Unknown
          }
        // The class binds to its merged member table; instantiateClass and callMethod read methods
        // from it.
        scope.variables[name] = PyValue.ClassValue(inherited)
      }
      "import_statement" -> recordImports(node, null)
      "import_from_statement" -> recordImports(node, node.child("module_name")?.let(source::text))
      "decorated_definition" -> node.child("definition")?.let { executeStatement(it, scope) }
      "expression_statement" -> node.children().forEach { evaluateExpression(it, scope) }
      "block" -> executeBlock(node, scope)
      "if_statement" -> executeIf(node, scope)
      "for_statement" -> executeFor(node, scope)
      "while_statement" -> {
        // The loop condition is never evaluated. The body runs once under runScoped, so its
        // effects are uncertain and any variable it changes becomes Unknown afterwards. A break or
        // continue inside it is absorbed by runGuarded. The else clause runs the same way.
        runScoped(scope) {
          node.children().filter { it.type() == "block" }.forEach { executeBlock(it, scope) }
          node.children()
            .filter { it.type() == "else_clause" }
            .forEach { executeBlockChildren(it, scope) }
        }
      }
      "try_statement" -> {
        // Every part except finally runs separately under runGuarded, because the body, each
        // except and the else may or may not run, and a raise in one must not hide the next.
        // Finally blocks run unguarded at the current certainty.
        val clauses = node.children()
        clauses
          .filterNot { it.type() == "finally_clause" }
          .forEach { runGuarded(scope) { executeBodyClause(it, scope) } }
        clauses
          .filter { it.type() == "finally_clause" }
          .forEach { finally -> finally.children().filter { it.type() == "block" }.forEach { executeBlock(it, scope) } }
      }
      "match_statement" -> runGuarded(scope) { node.children().forEach { executeStatement(it, scope) } }
      "with_statement" -> executeWith(node, scope)
      "delete_statement", "assert_statement", "global_statement", "nonlocal_statement", "pass_statement", "future_import_statement" -> Unit
      "type_alias_statement" -> Unit
      else -> evaluateExpression(node, scope)
    }
  }

  /**
   * prefix is the module named in a from-import, or null for a plain import. Each imported name is
   * bound in importAliases to the qualified path it refers to.
   */
  private fun recordImports(
    node: SyntaxNode,
    prefix: String?,
  ) {
    for (item in node.children()) {
      // In a from-import the module name is itself a child, and it must not be bound as an
      // imported name.
      if (item.fieldName() == "module_name") continue
      val (name, alias) =
        when (item.type()) {
          "dotted_name" -> source.text(item) to null
          "aliased_import" -> {
            val name = item.child("name") ?: continue
            (source.text(name) ?: continue) to item.child("alias")?.let(source::text)
          }
          "wildcard_import" -> {
            // Only modules listed in moduleFunctions are expanded. For example, "from os import *"
            // binds "remove" to "os.remove", while a wildcard import from any other module binds
            // nothing.
            if (prefix != null) {
              moduleFunctions[prefix]?.forEach {
                importAliases[it] = "$prefix.$it"
              }
            }
            continue
          }
          else -> continue
        }
      // Examples of binding. "import subprocess as sp" binds "sp" to "subprocess". "from os import
      // path" binds "path" to "os.path". "import os.path" binds only the root "os" to "os", so
      // "os.path.join" is later rebuilt by dottedName.
      val qualified = if (prefix != null) "$prefix.$name" else name
      importAliases[alias ?: if (prefix != null) name else name.substringBefore('.')] =
        if (alias == null && prefix == null) name.substringBefore('.') else qualified
    }
  }

  /**
   * Builds an ordered list of (condition, body) pairs, in which else has a null condition. A known
   * true condition runs its body and stops. A known false one is skipped.
   */
  private fun executeIf(
    node: SyntaxNode,
    scope: Scope,
  ) {
    val branches =
      mutableListOf(
        node.child("condition") to node.child("consequence"),
      )
    node.childrenByField("alternative").forEach {
      when (it.type()) {
        "elif_clause" -> branches += it.child("condition") to it.child("consequence")
        "else_clause" -> branches += null to (it.child("body") ?: it.children().firstOrNull { child -> child.type() == "block" })
      }
    }
    // Once a condition cannot be decided, every later branch may or may not run.
    var known = true
    // Worked case: "if x == 1: A elif flag: B else: C", with x known to be 2 and flag Unknown. A
    // is skipped, B runs guarded, and C runs guarded without any condition being evaluated.
    // Conditions after the first undecidable one are never evaluated, so their side effects are
    // not recorded.
    for ((condition, body) in branches) {
      if (!known) {
        runGuarded(scope) { body?.let { executeBlock(it, scope) } }
        continue
      }
      // The else branch's null condition becomes true, so when all earlier conditions are known
      // false, else runs at full certainty. Only a Bool counts as decided, so "if count:" is
      // undecidable even when count is a known Num.
      when (val value = condition?.let { evaluateExpression(it, scope) } ?: PyValue.Bool(true)) {
        is PyValue.Bool -> {
          if (value.value) {
            body?.let { executeBlock(it, scope) }
            return
          }
        }
        else -> {
          known = false
          runGuarded(scope) { body?.let { executeBlock(it, scope) } }
        }
      }
    }
  }

  /**
   * When the iterable is a known Seq, the loop is unrolled: the target is bound to each item in
   * turn and the body runs at the current certainty. When the iterable is not known, the body and
   * the else clause run once under runScoped with the target set to Unknown.
   */
  private fun executeFor(
    node: SyntaxNode,
    scope: Scope,
  ) {
    val left = node.child("left") ?: return
    val value = node.child("right")?.let { evaluateExpression(it, scope) }
    val items = (value as? PyValue.Seq)?.items
    val body = node.child("body")
    val elseBody = node.child("alternative")
    if (items == null) {
      runScoped(scope) {
        assignTarget(left, PyValue.Unknown, scope)
        body?.let { executeBlock(it, scope) }
        elseBody?.let { executeBlockChildren(it, scope) }
      }
      return
    }
    // Saved so that jumps inside this loop do not leak out. loopJumped is reset so that only
    // guarded jumps in this loop count.
    val knownBeforeLoop = sure
    val jumpedBeforeLoop = loopJumped
    loopJumped = false
    var broke = false
    try {
      for (item in items) {
        assignTarget(left, item, scope)
        // Only a break or continue on a certain path arrives here. A guarded one is absorbed by
        // runGuarded and only sets loopJumped.
        try {
          body?.let { executeBlock(it, scope) }
        } catch (_: BreakSignal) {
          broke = true
          break
        } catch (_: ContinueSignal) {
        }
      }
      // Like Python's for-else, the else clause runs only when no break ended the unrolled loop.
      if (!broke) elseBody?.let { executeBlockChildren(it, scope) }
    } finally {
      loopJumped = jumpedBeforeLoop
      // Restoring here drops any uncertainty a guarded break or continue caused inside the loop. A
      // possible return in the scope, or a possible exit, still keeps it.
      sure = knownBeforeLoop && !scope.returned && !exited
    }
  }

  /**
   * Each FileHandle that a with_item yields is marked bound, so its writes buffer instead of
   * flushing per write, and is collected. The finally block flushes every collected handle even
   * when a signal leaves the body, as the context manager would close it.
   */
  private fun executeWith(
    node: SyntaxNode,
    scope: Scope,
  ) {
    val opened = ArrayList<PyValue.FileHandle>()
    val items =
      node.children()
        .firstOrNull { it.type() == "with_clause" }
        ?.children()
        ?.filter { it.type() == "with_item" }
        ?: emptyList()
    for (item in items) {
      val value = item.child("value") ?: continue
      if (value.type() == "as_pattern") {
        val expression = value.children().firstOrNull { it.fieldName() != "alias" } ?: continue
        val result = evaluateExpression(expression, scope)
        (result as? PyValue.FileHandle)?.let {
          it.setBound(true)
          opened += it
        }
        // The alias field may wrap the target in a pattern node. In that case its first child is
        // assigned; otherwise the alias node itself is.
        value.child("alias")?.let { alias -> assignTarget(alias.children().firstOrNull() ?: alias, result, scope) }
      } else {
        val result = evaluateExpression(value, scope)
        (result as? PyValue.FileHandle)?.let {
          it.setBound(true)
          opened += it
        }
      }
    }
    try {
      node.child("body")?.let { executeBlock(it, scope) }
    } finally {
      opened.forEach(::flushFile)
    }
  }

  /**
   * Runs a path that may or may not execute; anything it changes becomes unknown afterwards.
   */
  private fun runGuarded(
    scope: Scope,
    block: () -> Unit,
  ) {
    // Copies of this scope's variables and of every tracked instance's attributes, taken before
    // the block. Afterwards any entry that differs, or did not exist, becomes Unknown. For
    // example, x = 1 before and x = 2 inside gives x Unknown. Variables of other scopes, including
    // globalScope, are not compared.
    val previous = sure
    val visible = HashMap(scope.variables)
    val objects = IdentityHashMap<PyValue.Instance, HashMap<String, PyValue>>()
    instances.forEach { objects[it] = HashMap(it.attributes()) }
    // While the block runs, sure is false, so every effect recorded inside it is uncertain.
    sure = false
    try {
      // Raise, return, break, continue and exit are absorbed here and turned into flags. A
      // CancellationSignal passes through so that analysis stops.
      block()
    } catch (_: RaiseSignal) {
      // A raise simply ends this uncertain execution path.
    } catch (_: ReturnSignal) {
      scope.returned = true
    } catch (_: BreakSignal) {
      loopJumped = true
    } catch (_: ContinueSignal) {
      loopJumped = true
    } catch (_: ExitSignal) {
      exited = true
    } finally {
      // Certainty comes back only if it held before and no return, break, continue or exit may
      // have left this path early.
      sure = previous && !scope.returned && !loopJumped && !exited
      // Iterates over a copy of the entries while writing back into the same map.
      scope.variables.entries.toList().forEach { (name, value) ->
        if (visible[name] != value) scope.variables[name] = PyValue.Unknown
      }
      // An instance created inside the block has no snapshot, so all of its attributes become
      // Unknown.
      instances.forEach { instance ->
        val snapshot = objects[instance]
        instance.attributes().entries.toList().forEach { (name, value) ->
          if (snapshot?.get(name) != value) instance.attributes()[name] = PyValue.Unknown
        }
      }
    }
  }

  /**
   * Used for loops whose iteration count is unknown. loopJumped is isolated so that a break or
   * continue inside this loop does not outlast it. Afterwards, certainty returns unless a return
   * or an exit may have happened.
   */
  private fun runScoped(
    scope: Scope,
    block: () -> Unit,
  ) {
    val previous = sure
    val previousJump = loopJumped
    loopJumped = false
    try {
      runGuarded(scope, block)
    } finally {
      loopJumped = previousJump
      sure = previous && !scope.returned && !exited
    }
  }

  /**
   * Checks the local scope, then the module scope; there is no lookup through enclosing functions.
   * A null result lets evaluateCall fall back to import aliases and builtin names.
   */
  private fun lookupVariable(
    name: String,
    scope: Scope,
  ): PyValue? = scope.variables[name] ?: globalScope.variables[name]

  /**
   * The right side is evaluated before the target is bound, so "x = x + 1" reads the old x. An
   * annotation with no value, such as "x: int", binds Unknown.
   */
  private fun evaluateAssignment(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    val rhs =
      node.child("right")?.let { evaluateExpression(it, scope) }
        ?: PyValue.Unknown
    node.child("left")?.let { assignTarget(it, rhs, scope) }
    return rhs
  }

  private fun assignTarget(
    target: SyntaxNode,
    value: PyValue,
    scope: Scope,
  ) {
    // A FileHandle bound to a name or attribute is marked bound, so its writes buffer until close.
    // Subscript and starred targets are ignored and change nothing.
    when (target.type()) {
      "identifier" -> {
        (value as? PyValue.FileHandle)?.setBound(true)
        scope.variables[source.text(target)] = value
      }
      "attribute" -> {
        val receiver =
          target.child("object")?.let {
            evaluateExpression(it, scope)
          }
        val name = target.child("attribute")?.let(source::text)
        (value as? PyValue.FileHandle)?.setBound(true)
        // An attribute assignment takes effect only when the receiver is a known Instance; on
        // anything else the value is dropped.
        if (receiver is PyValue.Instance && name != null) receiver.attributes()[name] = value
      }
      "tuple", "list", "pattern_list", "tuple_pattern", "list_pattern", "expression_list" -> {
        val targets = target.children().filter { !it.isAnonymous() }
        // Values pair with targets only when the counts match. "a, b = (1, 2, 3)" or an Unknown
        // right side gives every target Unknown, with nested targets handled recursively.
        val values = (value as? PyValue.Seq)?.items?.takeIf { it.size == targets.size }
        targets.forEachIndexed { index, child -> assignTarget(child, values?.get(index) ?: PyValue.Unknown, scope) }
      }
      "parenthesized_expression" -> target.children().firstOrNull { !it.isAnonymous() }?.let { assignTarget(it, value, scope) }
    }
  }

  /**
   * Checks for cancellation before each node. Each node type maps to a PyValue, and anything not
   * modelled yields Unknown.
   */
  private fun evaluateExpression(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    if (!log.canContinue()) throw CancellationSignal()
    return when (node.type()) {
      "string" ->
        StringLiteralEvaluator.evaluate(source, node) { evaluateExpression(it, scope) }
          ?.let(PyValue::Str) ?: PyValue.Unknown
      "concatenated_string" -> {
        // Stops evaluating parts as soon as one of them is not a known string.
        val builder =
          node.children().fold<SyntaxNode, StringBuilder?>(StringBuilder()) { result, part ->
            result?.let { (evaluateExpression(part, scope) as? PyValue.Str)?.let { string -> it.append(string.value) } }
          }
        // The fold carries null once any part is not a known Str. For example, "a" "b" gives
        // Str("ab"), and "a" f"{x}" with x Unknown gives Unknown.
        builder?.let { PyValue.Str(it.toString()) } ?: PyValue.Unknown
      }
      "integer" -> source.text(node).replace("_", "").toLongOrNull()?.let(PyValue::Num) ?: PyValue.Unknown
      "float" -> PyValue.Unknown
      "true" -> PyValue.Bool(true)
      "false" -> PyValue.Bool(false)
      "none" -> PyValue.Unknown
      "identifier" -> lookupVariable(source.text(node), scope) ?: if (source.text(node) == "__name__") PyValue.Str("__main__") else PyValue.Unknown
      "parenthesized_expression" ->
        node.children()
          .firstOrNull { !it.isAnonymous() }
          ?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
      "binary_operator" -> evaluateBinaryOperator(node, scope)
      "await", "keyword_argument" -> node.children().lastOrNull()?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
      "boolean_operator" -> {
        // Both sides are always evaluated, without short-circuiting. The operator is the text
        // between them, such as "and". The result is known only when both sides are Bool.
        val left = node.child("left")?.let { evaluateExpression(it, scope) }
        val right = node.child("right")?.let { evaluateExpression(it, scope) }
        val operator = sourceText(node.child("left"), node.child("right"))
        if (left is PyValue.Bool && right is PyValue.Bool) {
          PyValue.Bool(if (operator == "and") left.value && right.value else left.value || right.value)
        } else {
          PyValue.Unknown
        }
      }
      "not_operator" -> {
        val argument = node.child("argument")?.let { evaluateExpression(it, scope) }
        if (argument is PyValue.Bool) PyValue.Bool(!argument.value) else PyValue.Unknown
      }
      "unary_operator" -> {
        // The operator is the trimmed text from the node start up to the argument. For example,
        // "-5" gives Num(-5), while "~x" or "-y" with y not a Num gives Unknown.
        val argument = node.child("argument") ?: return PyValue.Unknown
        val value = evaluateExpression(argument, scope)
        when (String(source.bytes(), node.startByte(), argument.startByte() - node.startByte()).trim()) {
          "-" -> if (value is PyValue.Num) PyValue.Num(-value.value) else PyValue.Unknown
          "+" -> if (value is PyValue.Num) value else PyValue.Unknown
          else -> PyValue.Unknown
        }
      }
      "comparison_operator" -> evaluateComparison(node, scope)
      "conditional_expression" -> {
        // In "a if c else b" the named children arrive in source order as a, c, b, so index 1 is
        // the condition.
        val pieces = node.children().filter { !it.isAnonymous() }
        if (pieces.size != 3) return PyValue.Unknown
        when (val condition = evaluateExpression(pieces[1], scope)) {
          is PyValue.Bool -> evaluateExpression(pieces[if (condition.value) 0 else 2], scope)
          else -> {
            // With an undecidable condition, both branches are evaluated guarded, for their
            // effects only.
            runGuarded(scope) {
              evaluateExpression(pieces[0], scope)
              evaluateExpression(pieces[2], scope)
            }
            PyValue.Unknown
          }
        }
      }
      "list", "tuple", "expression_list", "tuple_expression" -> {
        // Every element is evaluated for its effects. A splat makes the length unknowable, so the
        // whole value becomes Unknown.
        val values = node.children().filter { !it.isAnonymous() }.map { evaluateExpression(it, scope) }
        if (node.children().any { it.type() == "list_splat" }) PyValue.Unknown else PyValue.Seq(values)
      }
      "subscript" -> evaluateSubscript(node, scope)
      "call" -> evaluateCall(node, scope)
      "attribute" -> evaluateAttribute(node, scope)
      "comment" -> PyValue.Unknown
      "named_expression" -> {
        // A walrus binds the value through assignTarget and also returns it as the expression's
        // result.
        val value = node.child("value")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
        node.child("name")?.let { assignTarget(it, value, scope) }
        value
      }
      "lambda" -> PyValue.Unknown
      "assignment" -> evaluateAssignment(node, scope)
      "augmented_assignment" -> {
        // Only += is modelled, through addValues; any other operator assigns Unknown. The right
        // side is evaluated first. For example, s = "a"; s += "b" leaves Str("ab").
        val left = node.child("left") ?: return PyValue.Unknown
        val rhs = node.child("right")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
        val operator = sourceText(left, node.child("right"))
        val result = if (operator == "+=") addValues(evaluateExpression(left, scope), rhs) else PyValue.Unknown
        assignTarget(left, result, scope)
        result
      }
      else -> {
        // For an unmodelled expression such as a dict or a comprehension, the children still run
        // so that calls inside them record effects. They run guarded, because how often they run
        // is not known.
        runGuarded(scope) { node.children().forEach { evaluateExpression(it, scope) } }
        PyValue.Unknown
      }
    }
  }

  /**
   * Returns the raw text between two sibling nodes, which is the operator written between them. A
   * missing node gives "", and overlapping nodes give a zero length.
   */
  private fun sourceText(
    left: SyntaxNode?,
    right: SyntaxNode?,
  ): String {
    if (left == null || right == null) return ""
    return String(source.bytes(), left.endByte(), (right.startByte() - left.endByte()).coerceAtLeast(0))
      .trim()
  }

  /**
   * Str plus Str concatenates, Num plus Num adds as Long, which wraps on overflow, and Seq plus
   * Seq concatenates. Mixed or unknown operands give Unknown.
   */
  private fun addValues(
    left: PyValue,
    right: PyValue,
  ): PyValue =
    when {
      left is PyValue.Str && right is PyValue.Str -> PyValue.Str(left.value + right.value)
      left is PyValue.Num && right is PyValue.Num -> PyValue.Num(left.value + right.value)
      left is PyValue.Seq && right is PyValue.Seq -> PyValue.Seq(left.items + right.items)
      else -> PyValue.Unknown
    }

  /**
   * Both operands are evaluated before the operator is read, so their effects are recorded even
   * when the result is Unknown. "/" joins like pathlib: Path("a") / "b" gives "a/b", and Path("a")
   * / "/b" gives "/b".
   */
  private fun evaluateBinaryOperator(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    val left = node.child("left") ?: return PyValue.Unknown
    val right = node.child("right") ?: return PyValue.Unknown
    val lhs = evaluateExpression(left, scope)
    val rhs = evaluateExpression(right, scope)
    return when (sourceText(left, right)) {
      "+" -> addValues(lhs, rhs)
      "-" -> if (lhs is PyValue.Num && rhs is PyValue.Num) PyValue.Num(lhs.value - rhs.value) else PyValue.Unknown
      "/" ->
        if (lhs is PyValue.PathValue) {
          stringValue(rhs)?.let {
            PyValue.PathValue(joinPathParts(listOf(lhs.value, it)))
          } ?: PyValue.Unknown
        } else {
          PyValue.Unknown
        }
      else -> PyValue.Unknown
    }
  }

  /**
   * Only single comparisons are decided. A chain such as a < b < c evaluates all of its operands
   * and returns Unknown. Whitespace in the operator is collapsed, so "not   in" reads as "not in".
   * Mixed types, such as 1 == "1", give Unknown rather than False.
   */
  private fun evaluateComparison(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    val operands = node.children().filter { !it.isAnonymous() }
    if (operands.size != 2) {
      operands.forEach { evaluateExpression(it, scope) }
      return PyValue.Unknown
    }
    val left = evaluateExpression(operands[0], scope)
    val right = evaluateExpression(operands[1], scope)
    val operator = sourceText(operands[0], operands[1]).replace(Regex("\\s+"), " ")
    return if (left is PyValue.Num && right is PyValue.Num) {
      when (operator) {
        "==" -> PyValue.Bool(left.value == right.value)
        "!=" -> PyValue.Bool(left.value != right.value)
        "<" -> PyValue.Bool(left.value < right.value)
        "<=" -> PyValue.Bool(left.value <= right.value)
        ">" -> PyValue.Bool(left.value > right.value)
        ">=" -> PyValue.Bool(left.value >= right.value)
        else -> PyValue.Unknown
      }
    } else if (left is PyValue.Str && right is PyValue.Str) {
      when (operator) {
        "==" -> PyValue.Bool(left.value == right.value)
        "!=" -> PyValue.Bool(left.value != right.value)
        "in" -> PyValue.Bool(right.value.contains(left.value))
        "not in" -> PyValue.Bool(left.value !in right.value)
        else -> PyValue.Unknown
      }
    } else {
      PyValue.Unknown
    }
  }

  /**
   * A slice is decided only on a known Str receiver. A plain index is decided only on a known Seq
   * with a known Num index.
   */
  private fun evaluateSubscript(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    val target = node.child("value") ?: return PyValue.Unknown
    val receiver = evaluateExpression(target, scope)
    val subscript = node.child("subscript") ?: return PyValue.Unknown
    if (subscript.type() == "slice") {
      val stringValue = (receiver as? PyValue.Str)?.value
      if (stringValue != null) {
        // The slice must contain exactly one colon, so s[::2] and s[1:2:3] give Unknown.
        val rawSlice = String(source.bytes(), subscript.startByte(), subscript.endByte() - subscript.startByte())
        if (rawSlice.count { it == ':' } != 1) return PyValue.Unknown
        val colon = subscript.startByte() + rawSlice.indexOf(':')
        var start: Long? = 0L
        var end: Long? = stringValue.length.toLong()
        // A child that ends before the colon sets start; any other child sets end. An omitted
        // bound keeps its default of 0 or the length, while a bound that is not a known Num
        // becomes null and gives Unknown. For example, "hello"[1:-1] gives start 1 and end 4, so
        // the result is "ell".
        subscript.children().forEach { child ->
          val number = (evaluateExpression(child, scope) as? PyValue.Num)?.value
          if (child.endByte() <= colon) start = number else end = number
        }
        // Length and offsets are counted in code points, so a character outside the BMP counts as
        // one.
        val length = stringValue.codePointCount(0, stringValue.length)
        val first = start?.let { normalizeIndex(it, length) } ?: return PyValue.Unknown
        val last = end?.let { normalizeIndex(it, length) } ?: return PyValue.Unknown
        val slice =
          if (first < last) {
            val begin = stringValue.offsetByCodePoints(0, first)
            val finish = stringValue.offsetByCodePoints(0, last)
            stringValue.substring(begin, finish)
          } else {
            ""
          }
        return PyValue.Str(slice)
      }
      subscript.children().forEach { evaluateExpression(it, scope) }
      return PyValue.Unknown
    }
    val index = (evaluateExpression(subscript, scope) as? PyValue.Num)?.value ?: return PyValue.Unknown
    val items = (receiver as? PyValue.Seq)?.items ?: return PyValue.Unknown
    // A negative index counts from the end, so items[-1] is the last item. An index still out of
    // range gives Unknown.
    return items.getOrNull((if (index < 0) items.size + index else index).toInt()) ?: PyValue.Unknown
  }

  /**
   * A negative value is offset from length, then the result is clamped to 0..length. For example,
   * (-10, 5) gives 0 and (9, 5) gives 5.
   */
  private fun normalizeIndex(
    value: Long,
    length: Int,
  ): Int = (if (value < 0) length + value else value).coerceIn(0, length.toLong()).toInt()

  /**
   * Instance attributes are read from the instance's own table only, not from class members. For a
   * PathValue, "/a/b.txt" gives name "b.txt" and parent "/a"; "b.txt" gives parent "."; "/" gives
   * parent "/" and name "".
   */
  private fun evaluateAttribute(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    val receiver =
      node.child("object")?.let {
        evaluateExpression(it, scope)
      } ?: return PyValue.Unknown
    val attribute = node.child("attribute")?.let(source::text) ?: return PyValue.Unknown
    if (receiver is PyValue.Instance) return receiver.attributes()[attribute] ?: PyValue.Unknown
    val pathValue = receiver as? PyValue.PathValue ?: return PyValue.Unknown
    val path = pathValue.value?.let { runCatching { Path.of(it) }.getOrNull() } ?: return PyValue.Unknown
    return when (attribute) {
      "name" -> PyValue.Str(path.fileName?.toString().orEmpty())
      "parent" -> PyValue.PathValue(path.parent?.toString() ?: if (path.isAbsolute) path.toString() else ".")
      else -> PyValue.Unknown
    }
  }

  /**
   * First resolves the callee into a PyValue, a dotted String naming a builtin, or a (receiver,
   * method name) pair. It then evaluates the arguments and dispatches on that shape. A bare
   * identifier checks variables first, then import aliases, then falls back to its own name, so a
   * user-defined open shadows the builtin.
   */
  private fun evaluateCall(
    node: SyntaxNode,
    scope: Scope,
  ): PyValue {
    val function = node.child("function") ?: return PyValue.Unknown
    val rawArguments = node.child("arguments")?.children()?.filter { !it.isAnonymous() }.orEmpty()
    val evaluatedTarget: Any =
      when (function.type()) {
        "identifier" -> {
          val name = source.text(function)
          lookupVariable(name, scope) ?: importAliases[name] ?: name
        }
        "attribute" -> {
          // When the object is a chain of unbound names, the callee becomes a name such as
          // "os.path.join". Otherwise the receiver is evaluated and paired with the method name;
          // for example, p.write_text(s) with p bound to a PathValue gives the pair.
          val qualifiedName = dottedName(function.child("object"), scope)
          if (qualifiedName != null) {
            "$qualifiedName.${function.child("attribute")?.let(source::text).orEmpty()}"
          } else {
            (function.child("object")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown) to
              (function.child("attribute")?.let(source::text).orEmpty())
          }
        }
        else -> evaluateExpression(function, scope)
      }
    val positional = ArrayList<PyValue>()
    val keyword = HashMap<String, PyValue>()
    // A splat makes the argument list unknowable. Arguments are still evaluated for their effects,
    // but the callee is not invoked and the call returns Unknown.
    var unsupported = false
    for (argument in rawArguments) {
      when (argument.type()) {
        "keyword_argument" ->
          argument.child("name")
            ?.let(source::text)
            ?.let { keyword[it] = argument.child("value")?.let { value -> evaluateExpression(value, scope) } ?: PyValue.Unknown }
        "list_splat", "dictionary_splat" -> {
          unsupported = true
          evaluateExpression(argument, scope)
        }
        else -> positional += evaluateExpression(argument, scope)
      }
    }
    if (unsupported) return PyValue.Unknown
    // Every builtin name except print takes part, so json.dump(data, f) drops a writable f's
    // buffer and its final content is recorded as unknown. Interpreted FunctionValue and
    // ClassValue callees and methods on instances keep the buffer, because their bodies are
    // followed.
    val argumentValues = positional + keyword.values
    // File handles passed to code that is not modelled lose their known content.
    if ((evaluatedTarget is String && evaluatedTarget != "print") || (evaluatedTarget is Pair<*, *> && evaluatedTarget.first !is PyValue.Instance)) {
      (argumentValues).forEach { if (it is PyValue.FileHandle && it.isWritable()) it.setBuffer(null) }
    }
    // The pair's parts are a PyValue and a String, as built in the attribute branch above.
    return when (evaluatedTarget) {
      is PyValue.FunctionValue -> invokeFunction(evaluatedTarget, positional, keyword)
      is PyValue.ClassValue -> instantiateClass(evaluatedTarget, positional, keyword)
      is String -> callBuiltin(evaluatedTarget, positional, keyword)
      is Pair<*, *> -> callMethod(evaluatedTarget.first as PyValue, evaluatedTarget.second as String, positional, keyword)
      else -> PyValue.Unknown
    }
  }

  /**
   * Returns null as soon as the root is a bound variable or a node that is not a name. For
   * example, self.f.write gives null, so evaluateCall evaluates self.f as a receiver instead.
   */
  private fun dottedName(
    node: SyntaxNode?,
    scope: Scope,
  ): String? {
    if (node == null) return null
    return when (node.type()) {
      "identifier" -> source.text(node).let { if (lookupVariable(it, scope) == null) importAliases[it] ?: it else null }
      "attribute" ->
        dottedName(node.child("object"), scope)?.let {
          node.child("attribute")?.let(source::text)?.let { name -> "$it.$name" }
        }
      else -> null
    }
  }

  /**
   * Each named parameter takes a value by position, then by keyword, then from its default
   * evaluated in globalScope, and otherwise Unknown. Parameter kinds not listed, such as *args and
   * **kwargs, are skipped and do not use up a position. For example, def f(a, b=2) called as f(1)
   * binds a=1 and b=2.
   */
  private fun invokeFunction(
    function: PyValue.FunctionValue,
    positional: List<PyValue>,
    keyword: Map<String, PyValue>,
  ): PyValue {
    // Stops recursion or deep call chains at 32 nested calls.
    if (calls >= 32) {
      log.setComplete(false)
      return PyValue.Unknown
    }
    val calleeScope = Scope()
    val parameters = function.node().child("parameters")?.children().orEmpty()
    var index = 0
    parameters.forEach { parameter ->
      val name =
        when (parameter.type()) {
          "identifier" -> source.text(parameter)
          "default_parameter", "typed_default_parameter" -> parameter.child("name")?.let(source::text)
          "typed_parameter" -> parameter.children().firstOrNull { it.type() == "identifier" }?.let(source::text)
          else -> null
        }
          ?: return@forEach
      val defaultValue = parameter.child("value")
      val value =
        positional.getOrNull(index) ?: keyword[name]
          ?: (defaultValue?.let { evaluateExpression(it, globalScope) } ?: PyValue.Unknown)
      calleeScope.variables[name] = value
      index += 1
    }
    val knownBeforeCall = sure
    val jumpedBeforeCall = loopJumped
    loopJumped = false
    // The counter is decremented in the finally block, so an escaping signal does not leave the
    // depth inflated.
    calls += 1
    try {
      function.node().child("body")?.let { executeBlock(it, calleeScope) }
    } catch (signal: ReturnSignal) {
      // If a return may already have fired on a guarded path in this call, which value is returned
      // cannot be known, so the result is Unknown. Falling off the end of the body also gives
      // Unknown.
      return if (calleeScope.returned) PyValue.Unknown else signal.value
    } finally {
      calls -= 1
      // Uncertainty inside the callee never lowers the caller's certainty after the call returns,
      // unless an exit may have ended the script.
      sure = knownBeforeCall && !exited
      loopJumped = jumpedBeforeCall
    }
    return PyValue.Unknown
  }

  /**
   * The instance is registered before __init__ runs, so guarded paths inside the initializer can
   * snapshot it. __init__ gets the instance as its first argument, and its return value is
   * ignored.
   */
  private fun instantiateClass(
    cls: PyValue.ClassValue,
    positional: List<PyValue>,
    keyword: Map<String, PyValue>,
  ): PyValue {
    val instance = PyValue.Instance(cls)
    instances += instance
    val initializer = cls.members()["__init__"] as? PyValue.FunctionValue ?: return instance
    invokeFunction(initializer, listOf(instance) + positional, keyword)
    return instance
  }

  /**
   * For an Instance, the instance's own attributes are checked before class members, and the
   * receiver is prepended as self.
   */
  private fun callMethod(
    receiver: PyValue,
    method: String,
    positional: List<PyValue>,
    keyword: Map<String, PyValue>,
  ): PyValue =
    when (receiver) {
      is PyValue.FileHandle -> callFileMethod(receiver, method, positional)
      is PyValue.Instance -> {
        val memberFunction = receiver.attributes()[method] ?: receiver.classValue().members()[method]
        if (memberFunction is PyValue.FunctionValue) {
          invokeFunction(memberFunction, listOf(receiver) + positional, keyword)
        } else {
          PyValue.Unknown
        }
      }
      is PyValue.Str -> callStringMethod(receiver.value, method, positional)
      is PyValue.PathValue -> callPathMethod(receiver.value, method, positional, keyword)
      PyValue.Unknown ->
        PyValue.Unknown.also {
          // Calling write_text, write_bytes or unlink on an Unknown receiver may touch a file
          // whose path cannot be known, so the log is marked incomplete.
          if (method in mutatingMethods) log.setComplete(false)
        }
      else -> PyValue.Unknown
    }

  /**
   * A write of a known Str appends to the buffer. Any other value drops the buffer, so the file's
   * content is recorded as unknown.
   */
  private fun callFileMethod(
    file: PyValue.FileHandle,
    method: String,
    positional: List<PyValue>,
  ): PyValue {
    when (method) {
      "write" -> {
        val value = positional.firstOrNull()
        val builder = file.buffer()
        if (value is PyValue.Str && builder != null) builder.append(value.value) else file.setBuffer(null)
        // An unbound handle, such as open("x", "w").write("a"), is flushed right after the write,
        // because nothing can close it later.
        if (!file.isBound()) flushFile(file)
      }
      "writelines" -> {
        val items = (positional.firstOrNull() as? PyValue.Seq)?.items
        val builder = file.buffer()
        if (items == null || builder == null || items.any { it !is PyValue.Str }) {
          file.setBuffer(null)
        } else {
          items.forEach { builder.append((it as PyValue.Str).value) }
        }
        if (!file.isBound()) flushFile(file)
      }
      "read" -> {
        // Returns the text the log holds for the path, but only for a read-only handle or one
        // opened with '+'. A plain write handle reads as Unknown.
        if (!file.isWritable() || '+' in file.mode()) {
          return log.readText(file.path())?.let(PyValue::Str) ?: PyValue.Unknown
        }
      }
      "seek", "truncate" -> if (file.isWritable()) file.setBuffer(null)
      "close" -> flushFile(file)
      else -> return PyValue.Unknown
    }
    return PyValue.Unknown
  }

  /**
   * Effects use rawPath resolved against cwd at the current certainty. Pure path operations such
   * as joinpath, with_name and with_suffix work on the raw string.
   */
  private fun callPathMethod(
    rawPath: String,
    method: String,
    positional: List<PyValue>,
    keyword: Map<String, PyValue>,
  ): PyValue {
    val path = PathResolver.resolve(cwd, rawPath)
    when (method) {
      "read_text" -> {
        return path?.let(log::readText)?.let(PyValue::Str) ?: PyValue.Unknown
      }
      "write_text" -> {
        if (path == null) {
          log.setComplete(false)
        } else {
          // Content is known only when the data argument is a Str. Otherwise the write is recorded
          // with null content.
          val content = ((positional.firstOrNull() ?: keyword["data"]) as? PyValue.Str)?.value
          log.recordWrite(path, content, sure)
        }
      }
      "write_bytes" -> if (path == null) log.setComplete(false) else log.recordWrite(path, null, sure)
      "unlink" -> if (path == null) log.setComplete(false) else log.recordDelete(path, false, sure)
      "open" -> return openFile(PyValue.PathValue(rawPath), positional.firstOrNull() ?: keyword["mode"])
      "joinpath" -> {
        // Every argument must be a string or a path. For example, Path("a").joinpath("b", "c")
        // gives "a/b/c".
        val parts =
          positional.map(::stringValue)
            .takeIf { values -> values.all { it != null } }
            ?.filterNotNull() ?: return PyValue.Unknown
        return PyValue.PathValue(joinPathParts(listOf(rawPath) + parts))
      }
      "rename", "replace" -> {
        // Recorded as a move to the literal target, with no check for whether the target is a
        // directory.
        copyOrMove(PyValue.PathValue(rawPath), positional.firstOrNull() ?: keyword["target"], useAlt = false, checkExists = false)
      }
      "with_name" -> {
        val replacement = (positional.firstOrNull() as? PyValue.Str)?.value ?: return PyValue.Unknown
        return PyValue.PathValue(withName(rawPath, replacement) ?: return PyValue.Unknown)
      }
      "with_suffix" -> {
        val suffix = (positional.firstOrNull() as? PyValue.Str)?.value ?: return PyValue.Unknown
        // For example, Path("a/b.tar.gz").with_suffix(".zip") strips only ".gz" and gives
        // "a/b.tar.zip".
        val stemName = stripSuffix(rawPath.substringAfterLast('/')) ?: return PyValue.Unknown
        return PyValue.PathValue(withName(rawPath, stemName + suffix) ?: return PyValue.Unknown)
      }
      "resolve", "absolute" -> return path?.let { PyValue.PathValue(it.toString()) } ?: PyValue.Unknown
      else -> return PyValue.Unknown
    }
    return PyValue.Unknown
  }

  private fun callStringMethod(
    value: String,
    method: String,
    positional: List<PyValue>,
  ): PyValue =
    when (method) {
      "replace" -> {
        val old = stringArgument(positional, 0) ?: return PyValue.Unknown
        val new = stringArgument(positional, 1) ?: return PyValue.Unknown
        // A third argument must be a known Num if present; without it the count is -1, meaning
        // replace every match.
        val count = positional.getOrNull(2)?.let { (it as? PyValue.Num)?.value ?: return PyValue.Unknown } ?: -1L
        PyValue.Str(replaceLimited(value, old, new, count))
      }
      "strip", "lstrip", "rstrip" -> {
        // With no argument, whitespace and space characters are stripped. With an argument, any of
        // its code points are stripped, so "xxhixx".strip("x") gives "hi". strip trims both ends,
        // lstrip only the start and rstrip only the end.
        val characters =
          if (positional.isEmpty()) {
            null
          } else {
            stringArgument(positional, 0)
              ?.codePoints()
              ?.toArray()
              ?.toSet() ?: return PyValue.Unknown
          }
        PyValue.Str(stripCodePoints(value, method != "rstrip", method != "lstrip") { codePoint -> characters?.contains(codePoint) ?: (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) })
      }
      "startswith" -> PyValue.Bool(value.startsWith(stringArgument(positional, 0) ?: return PyValue.Unknown))
      "endswith" -> PyValue.Bool(value.endsWith(stringArgument(positional, 0) ?: return PyValue.Unknown))
      "lower" -> PyValue.Str(value.lowercase(Locale.ROOT))
      "upper" -> PyValue.Str(value.uppercase(Locale.ROOT))
      "join" -> {
        // Every item must be a known Str. For example, ",".join(["a", "b"]) gives "a,b".
        val items =
          (positional.firstOrNull() as? PyValue.Seq)?.items
            ?: return PyValue.Unknown
        val strings =
          items
            .map { (it as? PyValue.Str)?.value }
            .takeIf { values -> values.all { it != null } } ?: return PyValue.Unknown
        PyValue.Str(strings.joinToString(value))
      }
      "find", "index" -> {
        val needle = stringArgument(positional, 0) ?: return PyValue.Unknown
        // When the needle is absent, find gives -1 and index gives Unknown. The UTF-16 position is
        // converted to a code point position.
        value.indexOf(needle).takeIf { it >= 0 || method == "find" }?.let { PyValue.Num(codePointIndex(value, it)) } ?: PyValue.Unknown
      }
      "rfind", "rindex" -> {
        val needle = stringArgument(positional, 0) ?: return PyValue.Unknown
        value.lastIndexOf(needle).takeIf { it >= 0 || method == "rfind" }?.let { PyValue.Num(codePointIndex(value, it)) } ?: PyValue.Unknown
      }
      else -> PyValue.Unknown
    }

  private fun callBuiltin(
    name: String,
    positional: List<PyValue>,
    keyword: Map<String, PyValue>,
  ): PyValue {
    // Looks up the positional argument first, then the keyword named after Python's parameter, so
    // open(file=p, mode="w") works.
    fun argumentOrKeyword(
      position: Int,
      keywordName: String,
    ): PyValue? = positional.getOrNull(position) ?: keyword[keywordName]
    // os.path.basename takes the text after the last slash. os.path.dirname("a/b") gives "a", "/x"
    // gives "/", and "x" gives "". os.chdir sets cwd to null when its argument is not a known
    // string.
    return when (name) {
      "open", "io.open" -> openFile(argumentOrKeyword(0, "file"), argumentOrKeyword(1, "mode"))
      "exit", "quit", "sys.exit" -> throw ExitSignal()
      "str" -> positional.singleOrNull()?.let { stringValue(it) ?: (it as? PyValue.Num)?.value?.toString() }?.let(PyValue::Str) ?: PyValue.Unknown
      "print" -> {
        // print always returns Unknown; only output sent to a file handle is modelled.
        printBuiltin(positional, keyword)
        PyValue.Unknown
      }
      "os.path.join" -> {
        // For example, os.path.join("a", "/b", "c") gives "/b/c", because an absolute part
        // restarts the path.
        positional.map(::stringValue)
          .takeIf { values -> values.all { it != null } }
          ?.filterNotNull()
          ?.let { PyValue.Str(joinPathParts(it)) } ?: PyValue.Unknown
      }
      "os.path.basename" -> stringValue(argumentOrKeyword(0, "p"))?.substringAfterLast('/')?.let(PyValue::Str) ?: PyValue.Unknown
      "os.path.dirname" -> stringValue(argumentOrKeyword(0, "p"))?.let { it.substringBeforeLast('/', "").ifEmpty { if (it.startsWith("/")) "/" else "" } }?.let(PyValue::Str) ?: PyValue.Unknown
      "os.path.normpath", "os.path.abspath", "os.path.realpath" -> toPath(argumentOrKeyword(0, "path"))?.toString()?.let(PyValue::Str) ?: PyValue.Unknown
      "os.getcwd" -> cwd?.toString()?.let(PyValue::Str) ?: PyValue.Unknown
      "os.chdir" -> PyValue.Unknown.also { cwd = toPath(argumentOrKeyword(0, "path")) }
      "os.remove", "os.unlink" -> PyValue.Unknown.also { toPath(argumentOrKeyword(0, "path"))?.let { path -> log.recordDelete(path, false, sure) } ?: log.setComplete(false) }
      "os.rename", "os.replace" ->
        PyValue.Unknown.also {
          // All copies and moves go through copyOrMove. useAlt picks a copy over a move.
          // checkExists lets a dst that the log knows to be a directory receive the file inside
          // it, which applies to shutil.copy, copy2 and move. os.rename, copyfile and copytree
          // take dst literally.
          copyOrMove(argumentOrKeyword(0, "src"), argumentOrKeyword(1, "dst"), useAlt = false, checkExists = false)
        }
      "os.system" -> {
        PyValue.Unknown.also {
          // A known command string goes to the shell walker with the current cwd and certainty. An
          // unknown command marks the log incomplete.
          stringValue(argumentOrKeyword(0, "command"))?.let { command -> processRunner.runScript(command, ProcessOptions(cwd), sure) }
            ?: log.setComplete(false)
        }
      }
      "shutil.copy", "shutil.copy2" -> PyValue.Unknown.also { copyOrMove(argumentOrKeyword(0, "src"), argumentOrKeyword(1, "dst"), useAlt = true, checkExists = true) }
      "shutil.move" -> PyValue.Unknown.also { copyOrMove(argumentOrKeyword(0, "src"), argumentOrKeyword(1, "dst"), useAlt = false, checkExists = true) }
      "shutil.copyfile", "shutil.copytree" -> PyValue.Unknown.also { copyOrMove(argumentOrKeyword(0, "src"), argumentOrKeyword(1, "dst"), useAlt = true, checkExists = false) }
      "shutil.rmtree" -> PyValue.Unknown.also { toPath(argumentOrKeyword(0, "path"))?.let { path -> log.recordDelete(path, true, sure) } ?: log.setComplete(false) }
      "subprocess.run", "subprocess.call", "subprocess.check_call", "subprocess.check_output", "subprocess.Popen" -> {
        // Every subprocess variant is treated alike; its return value and output stay Unknown.
        runSubprocess(argumentOrKeyword(0, "args"), keyword)
        PyValue.Unknown
      }
      "Path", "pathlib.Path", "pathlib.PosixPath", "PosixPath", "PurePath", "pathlib.PurePath" -> {
        // Path("a", "b") gives "a/b", and Path() with no arguments gives ".".
        positional.map(::stringValue)
          .takeIf { values -> values.all { it != null } }
          ?.filterNotNull()
          ?.let { PyValue.PathValue(joinPathParts(it).ifEmpty { "." }) } ?: PyValue.Unknown
      }
      "Path.cwd", "pathlib.Path.cwd" -> cwd?.toString()?.let(PyValue::PathValue) ?: PyValue.Unknown
      else -> PyValue.Unknown
    }
  }

  /**
   * A cwd keyword overrides the analyzer's cwd; if it is given but cannot be resolved, the log is
   * marked incomplete. A list of known strings or paths runs as an argument vector whatever shell
   * says. A string runs as a shell script only with shell=True; any other form marks the log
   * incomplete.
   */
  private fun runSubprocess(
    args: PyValue?,
    keyword: Map<String, PyValue>,
  ) {
    val directory = if (keyword.containsKey("cwd")) toPath(keyword["cwd"]) else cwd
    val shell = (keyword["shell"] as? PyValue.Bool)?.value ?: false
    val command = stringValue(args)
    if (keyword.containsKey("cwd") && directory == null) {
      log.setComplete(false)
      return
    }
    // For example, subprocess.run(["rm", "x"]) becomes runCommand(["rm", "x"]).
    if (args is PyValue.Seq && args.items.all { it is PyValue.Str || it is PyValue.PathValue }) {
      processRunner.runCommand(args.items.map(::stringValue), ProcessOptions(directory), sure)
      return
    }
    if (shell && command != null) {
      processRunner.runScript(command, ProcessOptions(directory), sure)
    } else {
      log.setComplete(false)
    }
  }

  /**
   * Treats Str and PathValue alike as plain text; any other value gives null.
   */
  private fun stringValue(value: PyValue?): String? =
    when (value) {
      is PyValue.Str -> value.value
      is PyValue.PathValue -> value.value
      else -> null
    }

  /**
   * Resolves against the current cwd, so the result depends on any earlier os.chdir.
   */
  private fun toPath(value: PyValue?): Path? = stringValue(value)?.let { PathResolver.resolve(cwd, it) }

  /**
   * Only print(..., file=f) with a writable f is modelled. Arguments are joined with sep (default
   * " ") and followed by end (default "\n"), so print("a", 1, file=f) appends "a 1\n". A sep or
   * end that is not a known Str, or an argument that cannot be turned into text, drops the buffer.
   */
  private fun printBuiltin(
    positional: List<PyValue>,
    keyword: Map<String, PyValue>,
  ) {
    val output = keyword["file"] as? PyValue.FileHandle ?: return
    if (!output.isWritable()) return
    val separator = if ("sep" in keyword) (keyword["sep"] as? PyValue.Str)?.value else " "
    val line = if ("end" in keyword) (keyword["end"] as? PyValue.Str)?.value else "\n"
    val pieces = positional.map { argument -> when (argument) { is PyValue.Str -> argument.value; is PyValue.PathValue -> argument.value; is PyValue.Num -> argument.value.toString(); is PyValue.Bool -> if (argument.value) "True" else "False"; else -> null } }
    val builder = output.buffer()
    if (builder == null || separator == null || line == null || pieces.any { it == null }) {
      output.setBuffer(null)
    } else {
      builder.append(pieces.joinToString(separator)).append(line)
    }
    if (!output.isBound()) flushFile(output)
  }

  /**
   * The mode defaults to "r". An unresolvable path marks the log incomplete only for modes that
   * can write (w, a, x or +), while an unknown mode always does. The handle keeps the certainty in
   * force when it was opened.
   */
  private fun openFile(
    nameValue: PyValue?,
    modeValue: PyValue?,
  ): PyValue {
    val path = toPath(nameValue)
    val mode = if (modeValue == null) "r" else (modeValue as? PyValue.Str)?.value
    if (path == null || mode == null) {
      if (mode != null && (mode.any { it in "wax+" })) log.setComplete(false) else if (mode == null) log.setComplete(false)
      return PyValue.Unknown
    }
    log.recordOpen(path)
    return PyValue.FileHandle(path, mode, sure).also { file ->
      if (file.isWritable()) {
        // Binary writes and r+ overwrites cannot be rebuilt from the text written, so those
        // handles drop their buffer at once.
        if ('b' in mode || ('+' in mode && 'r' in mode)) file.setBuffer(null)
        openFiles += file
      }
    }
  }

  /**
   * Closing is idempotent through the closed flag, and read-only handles only close. For append
   * mode the buffer is added to the existing text from the log; for example, existing "a\n" plus
   * "b\n" gives "a\nb\n". An unknown existing text or a dropped buffer gives null content.
   */
  private fun flushFile(file: PyValue.FileHandle) {
    if (file.isClosed()) return
    file.setClosed(true)
    if (!file.isWritable()) return
    val written = file.buffer()?.toString()
    val content =
      when {
        'a' in file.mode() -> written?.let { log.readText(file.path())?.plus(it) }
        else -> written
      }
    log.recordWrite(file.path(), content, file.isSure())
  }

  /**
   * Both endpoints must resolve, otherwise the log is marked incomplete. PathResolver.moveTarget
   * picks the final destination, asking the log whether the target is a directory only when
   * checkExists is set.
   */
  private fun copyOrMove(
    sourceValue: PyValue?,
    targetValue: PyValue?,
    useAlt: Boolean,
    checkExists: Boolean,
  ) {
    val source = toPath(sourceValue)
    val target = toPath(targetValue)
    if (source == null || target == null) {
      log.setComplete(false)
    } else {
      val endpoint = PathResolver.moveTarget(source, target, checkExists && log.isDirectory(target))
      if (useAlt) log.recordCopy(source, endpoint, sure) else log.recordMove(source, endpoint, sure)
    }
  }

  private fun stringArgument(
    positional: List<PyValue>,
    index: Int,
  ): String? = (positional.getOrNull(index) as? PyValue.Str)?.value

  /**
   * Converts a UTF-16 index into a code point count, keeping -1 as -1. For example, in "😀a", "a"
   * at char index 2 becomes 1.
   */
  private fun codePointIndex(
    value: String,
    characterIndex: Int,
  ): Long = if (characterIndex < 0) -1 else value.codePointCount(0, characterIndex).toLong()

  /**
   * An absolute part restarts the result, and a result ending in "/" is not given a second slash.
   * For example, ("a/", "b") gives "a/b".
   */
  private fun joinPathParts(parts: List<String>): String =
    parts.fold("") { result, part ->
      when {
        part.startsWith("/") -> part
        result.isEmpty() -> part
        result.endsWith("/") -> result + part
        else -> "$result/$part"
      }
    }

  /**
   * Replaces the last path component. It returns null when the path ends in "/", "." or "..", or
   * when the new name is empty or contains "/". For example, ("a/b.txt", "c.md") gives "a/c.md".
   */
  private fun withName(
    path: String,
    name: String,
  ): String? {
    val currentName = path.substringAfterLast('/').takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: return null
    if (name.isEmpty() || '/' in name) return null
    return path.dropLast(currentName.length) + name
  }

  /**
   * Removes the last suffix: "b.tar.gz" gives "b.tar", ".bashrc" stays whole because its only dot
   * is first, and "x." gives null.
   */
  private fun stripSuffix(name: String): String? {
    if (name.endsWith(".")) return null
    val dot = name.lastIndexOf('.')
    return if (dot > 0) name.substring(0, dot) else name
  }

  /**
   * Moves inward a whole code point at a time from each chosen end while the predicate holds; end
   * never passes start.
   */
  private inline fun stripCodePoints(
    value: String,
    left: Boolean,
    right: Boolean,
    predicate: (Int) -> Boolean,
  ): String {
    var start = 0
    var end = value.length
    while (left && start < end && predicate(value.codePointAt(start))) start += Character.charCount(value.codePointAt(start))
    while (right && end > start && predicate(value.codePointBefore(end))) end -= Character.charCount(value.codePointBefore(end))
    return value.substring(start, end)
  }

  /**
   * A negative count means no limit, and 0 returns the value unchanged. With an empty old, new is
   * inserted before each code point and once at the end, up to count. For example,
   * "ab".replace("", "-") gives "-a-b-", and with count 2 gives "-a-b".
   */
  private fun replaceLimited(
    value: String,
    old: String,
    new: String,
    count: Long,
  ): String {
    if (count == 0L) return value
    if (old.isEmpty()) {
      val result = StringBuilder()
      var replacements = 0L
      value.codePoints().toArray().forEach { codePoint ->
        if (count < 0 || replacements < count) {
          result.append(new)
          replacements += 1
        }
        result.appendCodePoint(codePoint)
      }
      if (count < 0 || replacements < count) result.append(new)
      return result.toString()
    }
    val result = StringBuilder()
    var index = 0
    var replacements = 0L
    // Scans left to right without overlapping matches, so "aaa".replace("aa", "b") gives "ba".
    while (count < 0 || replacements < count) {
      val next = value.indexOf(old, index)
      if (next < 0) break
      result.append(value, index, next).append(new)
      index = next + old.length
      replacements += 1
    }
    result.append(value, index, value.length)
    return result.toString()
  }

  companion object {
    /**
     * Read only for "from X import *", where each listed name is bound to "X.name".
     */
    private val moduleFunctions =
      mapOf(
        "os" to listOf("remove", "unlink", "rename", "replace", "system", "chdir", "getcwd"),
        "os.path" to listOf("join", "abspath", "normpath", "realpath", "dirname", "basename"),
        "shutil" to listOf("rmtree", "move", "copy", "copy2", "copyfile", "copytree"),
        "subprocess" to listOf("run", "call", "check_call", "check_output", "Popen"),
        "pathlib" to listOf("Path", "PurePath", "PosixPath"),
        "io" to listOf("open"),
      )
    /**
     * Method names that mark the log incomplete when called on an Unknown receiver.
     */
    private val mutatingMethods = setOf("write_text", "write_bytes", "unlink")
    /**
     * Class members with one of these decorators become Unknown, so callMethod does not invoke
     * them with the instance prepended.
     */
    private val decoratorNames = setOf("staticmethod", "classmethod", "property")
  }
}
