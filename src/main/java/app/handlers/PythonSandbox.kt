/*
 * Runs a parsed Python script symbolically and records its file effects (writes, deletes, copies,
 * moves and commands) in the EffectLog, each tagged with whether it surely happens. runScript
 * hands the syntax tree to executeStatement and evaluateExpression, which recurse over nodes.
 * Calls are dispatched to callBuiltin, callMethod, invokeFunction or instantiateClass, and those
 * report to the EffectLog or the CommandEffectScanner. Certainty is shared state: the `sure` flag,
 * breakPending, exitPending and each Scope's tainted flag are saved and restored by runIsolated,
 * runInLoop, executeFor and invokeFunction around code that may or may not run. Values that cannot
 * be modelled become PyValue.Unknown, and unresolvable effects mark the log incomplete.
 */
package app.handlers

import com.altatix.fileeffects.EffectLog
import com.altatix.fileeffects.python.PyValue
import com.altatix.fileeffects.python.PyValue.OpenRequest
import java.nio.file.Path
import java.util.IdentityHashMap

/**
 * cwd is null once a working directory could not be resolved, and sure is the certainty passed
 * with every recorded effect; both change during a run, and runScript resets none of the instance
 * state below.
 */
class PythonSandbox(
    private val effects: EffectLog,
    private var cwd: Path?,
    private var sure: Boolean,
    private val processRunner: CommandEffectScanner
) {

    /**
     * Set by runScript; text(), sourceBetween and the slice and operator code read bytes from it,
     * so no evaluation can happen before runScript has assigned it.
     */
    private lateinit var source: SourceText
    /**
     * Top-level variables. lookupName falls back to this scope from any other scope, and default
     * parameter values are evaluated here.
     */
    private val globalScope = Scope()
    /**
     * Maps a local name to a dotted module path, for example "sh" to "shutil" after `import shutil
     * as sh`; evaluateCall and dottedName use it to turn calls into builtin names such as
     * "shutil.rmtree".
     */
    private val importAliases = HashMap<String, String>()
    /**
     * Write-mode requests from openFile, flushed at the end of runScript; flushFile's flushed flag
     * keeps a file from being recorded twice when it was already flushed by close or a with block.
     */
    private val openFiles = ArrayList<OpenRequest>()
    /**
     * Every instance created by instantiateClass, so runIsolated can snapshot and compare their
     * attributes after uncertain code.
     */
    private val instances = ArrayList<PyValue.Instance>()
    /**
     * Nesting depth of invokeFunction; at 32 further calls return Unknown and mark the log
     * incomplete, which bounds recursion.
     */
    private var callDepth = 0
    /**
     * Set when a break or continue was caught inside uncertain code, so the rest of that loop body
     * stays uncertain; runInLoop, executeFor and invokeFunction save it, clear it and restore it.
     */
    private var breakPending = false
    /**
     * Set when an exit was caught in uncertain code. The script may have ended there, so
     * everything after it stays uncertain.
     */
    private var exitPending = false

    /**
     * Control flow is modelled with exceptions built with no message, no cause, suppression
     * disabled and no stack trace, so throwing them is cheap; runScript discards any that reach
     * the top.
     */
    private open class ControlSignal : RuntimeException(null, null, false, false)

    private class BreakSignal : ControlSignal()
    private class ContinueSignal : ControlSignal()
    /**
     * Thrown when the EffectLog's budget runs out during any statement or expression; runScript
     * turns it into an incomplete log.
     */
    private class BudgetExceededSignal : ControlSignal()
    /**
     * Thrown by exit, quit and sys.exit; in certain code it ends the run, inside runIsolated it
     * only sets exitPending.
     */
    private class ExitSignal : ControlSignal()
    /**
     * A raise ends only the enclosing isolated piece, because runIsolated discards it; in certain
     * code outside any try it ends the run.
     */
    private class RaiseSignal : ControlSignal()

    /**
     * Carries the evaluated return value up to invokeFunction, which catches it.
     */
    private class ReturnSignal(val value: PyValue) : ControlSignal()

    /**
     * Variables of one function call, the class body or the top level. tainted is set when a
     * return was caught in uncertain code within the scope; it makes the call's result Unknown and
     * keeps later code uncertain.
     */
    private class Scope {
        val variables = HashMap<String, PyValue>()
        var tainted = false
    }

    /**
     * A parse that throws or yields null runs nothing and only marks the log incomplete. A tree
     * with errors still runs, but every effect is recorded as uncertain and the log is incomplete.
     */
    fun runScript(text: String) {
        val parsed = runCatching { ParserLoader.parse("python", text) }.getOrNull() ?: run {
            effects.setComplete(false)
            return
        }
        source = parsed
        if (parsed.hasError()) {
            effects.setComplete(false)
            sure = false
        }
        // Statements run in order on the global scope; a budget overrun marks the log incomplete,
        // while a return, break, raise or exit reaching the top just stops execution.
        try {
            runStatements(parsed.root.children, globalScope)
        } catch (e: BudgetExceededSignal) {
            effects.setComplete(false)
        } catch (e: ControlSignal) {
        }
        // Files that were opened for writing and never closed are recorded here, in the order they
        // were opened.
        openFiles.forEach(::flushFile)
    }

    private fun text(node: SyntaxNode): String = source.textOf(node)

    /**
     * Extra nodes such as comments are skipped before they consume budget.
     */
    private fun runStatements(nodes: List<SyntaxNode>, scope: Scope) {
        nodes.forEach {
            if (!it.isExtra) executeStatement(it, scope)
        }
    }

    private fun executeStatement(node: SyntaxNode, scope: Scope) {
        // Each statement spends one unit of the EffectLog's budget, and so does each evaluated
        // expression node, which bounds work on long or looping scripts.
        if (!effects.consumeBudget()) {
            throw BudgetExceededSignal()
        }
        when (node.type) {
            "pass_statement", "future_import_statement" -> {}
            "if_statement" -> executeIf(node, scope)
            "while_statement" -> runInLoop(scope) {
                // The loop condition is never evaluated; the body blocks and then any else clause
                // run once, inside runInLoop, so their effects are recorded as uncertain and
                // changed variables become Unknown.
                node.children.filter { it.type == "block" }.forEach { executeBlock(it, scope) }
                node.children.filter { it.type == "else_clause" }.forEach { executeElseClause(it, scope) }
            }
            "for_statement" -> executeFor(node, scope)
            "with_statement" -> executeWith(node, scope)
            "try_statement" -> {
                // Each child except finally clauses, the try body and each except or else clause,
                // runs in its own isolated pass, so all of them count as uncertain and a raise
                // ends only that piece. Finally blocks run afterwards with the surrounding
                // certainty.
                val blocks = node.children
                (blocks.filter { it.type != "finally_clause" }).forEach { block ->
                    runIsolated(scope) {
                        if (block.type == "block") executeBlock(block, scope)
                        else block.children.filter { it.type == "block" }.forEach { executeBlock(it, scope) }
                    }
                }
                blocks.filter { it.type == "finally_clause" }.forEach {
                    it.children.filter { c -> c.type == "block" }.forEach { b -> executeBlock(b, scope) }
                }
            }
            "match_statement" -> runIsolated(scope) {
                // The subject and every case clause run in one isolated pass, so no case is taken
                // as certain.
                node.children.forEach { executeStatement(it, scope) }
            }
            "function_definition" -> {
                node.child("name")?.let {
                    // The function body is not run here; the FunctionValue keeps the node and
                    // invokeFunction runs the body on each call.
                    scope.variables[text(it)] = PyValue.FunctionValue(node)
                }
            }
            "class_definition" -> defineClass(node, scope)
            "decorated_definition" -> node.child("definition")?.let { executeStatement(it, scope) }
            "block" -> executeBlock(node, scope)
            "expression_statement" -> node.children.forEach { evaluateExpression(it, scope) }
            "assert_statement" -> {}
            "import_statement" -> bindImport(node, null)
            "import_from_statement" -> bindImport(node, node.child("module_name")?.let(::text))
            "raise_statement" -> throw RaiseSignal()
            "return_statement" -> {
                // A return with no expression yields Unknown.
                val expression = node.children.firstOrNull()?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
                throw ReturnSignal(expression)
            }
            "break_statement" -> throw BreakSignal()
            "continue_statement" -> throw ContinueSignal()
            "global_statement", "nonlocal_statement", "delete_statement", "type_alias_statement" -> {}
            else -> evaluateExpression(node, scope)
        }
    }

    private fun executeBlock(node: SyntaxNode, scope: Scope) {
        // Accepts a single statement as well as a block, since a body can be a lone statement.
        val statements = if (node.type == "block") node.children else listOf(node)
        runStatements(statements, scope)
    }

    private fun executeElseClause(node: SyntaxNode, scope: Scope) {
        node.children.filter { it.type == "block" }.forEach { executeBlock(it, scope) }
    }

    private fun executeIf(node: SyntaxNode, scope: Scope) {
        // Branches are collected in source order as condition and body pairs; an else clause gets
        // a null condition, which is later treated as true.
        val branches = ArrayList<Pair<SyntaxNode?, SyntaxNode?>>()
        branches += node.child("condition") to node.child("consequence")
        node.childrenByField("alternative").forEach {
            when (it.type) {
                "elif_clause" -> branches += it.child("condition") to it.child("consequence")
                "else_clause" -> branches += null to (it.child("body") ?: it.children.firstOrNull { c -> c.type == "block" })
            }
        }
        // Once a condition cannot be decided, every later branch may or may not run.
        var resolved = true
        for ((condition, body) in branches) {
            if (!resolved) {
                runIsolated(scope) {
                    if (body != null) executeBlock(body, scope)
                }
                continue
            }
            // For example, with x bound to Num(1), `if x == 1` evaluates to Bool(true), its body
            // runs with the current certainty and the remaining branches are skipped; Bool(false)
            // moves on to the next pair.
            val value = condition?.let { evaluateExpression(it, scope) } ?: PyValue.Bool(true)
            when (value) {
                is PyValue.Bool -> if (value.value) {
                    if (body != null) executeBlock(body, scope)
                    return
                }
                else -> {
                    // A condition that is not a Bool runs its body isolated; conditions of later
                    // branches are then never evaluated, and their bodies run isolated too.
                    resolved = false
                    runIsolated(scope) {
                        if (body != null) executeBlock(body, scope)
                    }
                }
            }
        }
    }

    /**
     * With a known sequence the loop runs concretely once per item. Otherwise the body runs once
     * inside runInLoop with the target Unknown, and the else clause runs in that same uncertain
     * pass.
     */
    private fun executeFor(node: SyntaxNode, scope: Scope) {
        val left = node.child("left") ?: return
        // Only a Seq counts as known; a string, a range call or any Unknown gives null and takes
        // the uncertain path. For `for f in ["a", "b"]` the target is bound to Str("a") and then
        // Str("b").
        val values = (node.child("right")?.let { evaluateExpression(it, scope) } as? PyValue.Seq)?.items
        val body = node.child("body")
        val alternative = node.child("alternative")
        if (values == null) {
            runInLoop(scope) {
                assignTarget(left, PyValue.Unknown, scope)
                if (body != null) executeBlock(body, scope)
                if (alternative != null) executeElseClause(alternative, scope)
            }
            return
        }
        // State is saved and breakPending cleared, so that a break caught in uncertain code inside
        // this body keeps the rest of this loop uncertain without affecting the enclosing loop.
        val wasSure = sure
        val wasBreakPending = breakPending
        breakPending = false
        var broke = false
        try {
            for (value in values) {
                assignTarget(left, value, scope)
                try {
                    if (body != null) executeBlock(body, scope)
                } catch (e: ContinueSignal) {
                } catch (e: BreakSignal) {
                    // A break thrown from certain code ends iteration and also skips the else
                    // clause, as in Python.
                    broke = true
                    break
                }
            }
            if (!broke && alternative != null) executeElseClause(alternative, scope)
        } finally {
            breakPending = wasBreakPending
            // Certainty comes back after the loop unless a return inside uncertain code tainted
            // this scope or an exit there may have ended the script.
            sure = wasSure && !scope.tainted && !exitPending
        }
    }

    private fun executeWith(node: SyntaxNode, scope: Scope) {
        // Every with item is evaluated first; an OpenRequest among them is marked closed so writes
        // and prints only append to its buffer, and the finally block flushes it once after the
        // body, even when a signal leaves the body.
        val opened = ArrayList<OpenRequest>()
        for (item in node.children.firstOrNull { it.type == "with_clause" }?.children.orEmpty()) {
            if (item.type != "with_item") continue
            val value = item.child("value") ?: continue
            if (value.type == "as_pattern") {
                // In an as-pattern the context expression is the first child that is not the
                // alias; its result is still bound to the alias when it is not a file.
                val expression = value.children.firstOrNull { it.fieldName != "alias" } ?: continue
                val result = evaluateExpression(expression, scope)
                if (result is OpenRequest) {
                    result.closed = true
                    opened += result
                }
                value.child("alias")?.let { alias ->
                    assignTarget(alias.children.firstOrNull() ?: alias, result, scope)
                }
                continue
            }
            val expression = evaluateExpression(value, scope)
            if (expression is OpenRequest) {
                expression.closed = true
                opened += expression
            }
        }
        try {
            node.child("body")?.let { executeBlock(it, scope) }
        } finally {
            opened.forEach(::flushFile)
        }
    }

    /**
     * module is null for `import`, and the module name for `from ... import`. For example, `import
     * os.path` binds "os" to "os", `import os.path as p` binds "p" to "os.path", and `from shutil
     * import move as mv` binds "mv" to "shutil.move".
     */
    private fun bindImport(node: SyntaxNode, module: String?) {
        node.children.forEach { item ->
            if (item.fieldName == "module_name") return@forEach
            val (name, alias) = when (item.type) {
                "dotted_name" -> text(item) to null
                "aliased_import" -> {
                    val name = item.child("name")?.let(::text) ?: return@forEach
                    name to item.child("alias")?.let(::text)
                }
                "wildcard_import" -> {
                    module ?: return@forEach
                    // Only names listed in moduleFunctions are bound by a wildcard import; a
                    // wildcard import from an unlisted module binds nothing.
                    moduleFunctions[module]?.forEach { name -> importAliases[name] = "$module.$name" }
                    return@forEach
                }
                else -> return@forEach
            }
            val actualName = if (module == null) name else "$module.$name"
            // Without an alias, a plain import binds only the first dotted segment, as Python
            // does, so `import os.path` makes `os` available and calls spell out the full path.
            val local = alias ?: if (module == null) name.substringBefore('.') else name
            importAliases[local] = if (alias == null && module == null) name.substringBefore('.') else actualName
        }
    }

    /**
     * Entries from each evaluated base class come first in base order, then the class body runs in
     * a fresh Scope and its variables override inherited ones. A body can see only its own names
     * and globals, not the locals of an enclosing function.
     */
    private fun defineClass(node: SyntaxNode, scope: Scope) {
        val name = node.child("name")?.let(::text) ?: return
        val values = LinkedHashMap<String, PyValue>()
        node.child("superclasses")?.children?.forEach { base ->
            (evaluateExpression(base, scope) as? PyValue.ClassValue)?.let { values += it.entries }
        }
        val classScope = Scope()
        node.child("body")?.let { executeBlock(it, classScope) }
        values += classScope.variables
        // Methods decorated with staticmethod, classmethod or property become Unknown, so
        // callMethod finds no FunctionValue and calling them gives Unknown without running the
        // body. The decorator text is compared whole, so `@functools.wraps(f)` does not match.
        node.child("body")?.children.orEmpty().filter { it.type == "decorated_definition" }.forEach { decorated ->
            val decorators = decorated.children.filter { it.type == "decorator" }.map { text(it).removePrefix("@").trim() }
            val methodName = decorated.child("definition")?.child("name")?.let(::text) ?: return@forEach
            if (decorators.any { it in decoratorNames }) values[methodName] = PyValue.Unknown
        }
        scope.variables[name] = PyValue.ClassValue(values)
    }

    // Runs code that may or may not execute; every variable it changes becomes unknown afterwards.
    private fun runIsolated(scope: Scope, body: () -> Unit) {
        val wasSure = sure
        val variables = HashMap(scope.variables)
        val instanceVariables = IdentityHashMap<PyValue.Instance, HashMap<String, PyValue>>()
        // Instances created during the body have no snapshot, so all their attributes count as
        // changed and become Unknown afterwards.
        instances.forEach { instanceVariables[it] = HashMap(it.values) }
        sure = false
        try {
            body()
        } catch (e: RaiseSignal) {
        } catch (e: ReturnSignal) {
            // Marks the scope so invokeFunction returns Unknown instead of this value, because the
            // return may not happen.
            scope.tainted = true
        } catch (e: BreakSignal) {
            // A break or continue is caught here and only recorded, so code after it in the same
            // body still runs, though uncertain.
            breakPending = true
        } catch (e: ContinueSignal) {
            breakPending = true
        } catch (e: ExitSignal) {
            // The exit may or may not happen, so it is recorded instead of ending the run.
            exitPending = true
        } finally {
            // Afterwards execution is certain again only if it was certain before and no return,
            // break, continue or exit was caught inside. Otherwise everything later in the same
            // function or loop stays uncertain, and after an exit everything later at all.
            sure = wasSure && !scope.tainted && !breakPending && !exitPending
            // Values are compared with equals against the snapshot; for example, with x = 1 before
            // and `x = 2` inside, x becomes Unknown, and a name first bound inside also becomes
            // Unknown because its snapshot is null. The keys are copied to a list before values
            // are rewritten.
            scope.variables.keys.toList().forEach { name ->
                if (variables[name] != scope.variables[name]) scope.variables[name] = PyValue.Unknown
            }
            instances.forEach { instance ->
                val before = instanceVariables[instance]
                instance.values.keys.toList().forEach { name ->
                    if (before?.get(name) != instance.values[name]) instance.values[name] = PyValue.Unknown
                }
            }
        }
    }

    /**
     * Runs a loop body once as uncertain code; breakPending is cleared first, so a break or
     * continue in this body does not count against an enclosing loop.
     */
    private fun runInLoop(scope: Scope, body: () -> Unit) {
        val wasSure = sure
        val wasBreakPending = breakPending
        breakPending = false
        try {
            runIsolated(scope, body)
        } finally {
            breakPending = wasBreakPending
            // A break or continue caught inside the body belongs to this loop, so only a return
            // or an exit makes the code after the loop uncertain. breakPending goes back to the
            // enclosing loop's value.
            sure = wasSure && !scope.tainted && !exitPending
        }
    }

    /**
     * Every node spends budget; the result is a concrete PyValue or Unknown, and effects of nested
     * calls are recorded as a side effect of evaluation.
     */
    private fun evaluateExpression(node: SyntaxNode, scope: Scope): PyValue {
        if (!effects.consumeBudget()) {
            throw BudgetExceededSignal()
        }
        // Strings go through FStringFormatter, which evaluates interpolations through this method
        // and gives null when it cannot format. `__name__` is Str("__main__") unless assigned, so
        // a main guard resolves. Underscores are stripped from integers, so "1_000" is 1000, while
        // "0x10" fails toLongOrNull and is Unknown. None and floats are always Unknown.
        return when (node.type) {
            "string" -> FStringFormatter.formatFString(source, node) { evaluateExpression(it, scope) }
                ?.let { PyValue.Str(it) } ?: PyValue.Unknown
            "concatenated_string" -> node.children.fold<SyntaxNode, StringBuilder?>(StringBuilder()) { builder, child ->
                if (builder == null) null
                else (evaluateExpression(child, scope) as? PyValue.Str)?.let { builder.append(it.value) }
            }?.let { PyValue.Str(it.toString()) } ?: PyValue.Unknown
            "identifier" -> lookupName(text(node), scope) ?: if (text(node) == "__name__") PyValue.Str("__main__") else PyValue.Unknown
            "none", "float" -> PyValue.Unknown
            "true" -> PyValue.Bool(true)
            "false" -> PyValue.Bool(false)
            "integer" -> text(node).replace("_", "").toLongOrNull()?.let(PyValue::Num) ?: PyValue.Unknown
            "list", "tuple", "tuple_expression", "expression_list" -> evaluateSequence(node, scope)
            "attribute" -> evaluateAttribute(node, scope)
            "call" -> evaluateCall(node, scope)
            "subscript" -> evaluateSubscript(node, scope)
            "unary_operator" -> {
                val operand = node.child("argument") ?: return PyValue.Unknown
                val value = evaluateExpression(operand, scope)
                // The operator is the source text between the node start and the operand, so "-5"
                // gives Num(-5); "~" and any non-number operand give Unknown.
                val operator = source.bytes.copyOfRange(node.startOffset, operand.startOffset).toString(Charsets.UTF_8).trim()
                when {
                    operator == "-" && value is PyValue.Num -> PyValue.Num(-value.value)
                    operator == "+" && value is PyValue.Num -> value
                    else -> PyValue.Unknown
                }
            }
            "not_operator" -> (node.child("argument")?.let { evaluateExpression(it, scope) } as? PyValue.Bool)
                ?.let { PyValue.Bool(!it.value) } ?: PyValue.Unknown
            "binary_operator" -> evaluateBinaryOp(node, scope)
            "comparison_operator" -> evaluateComparison(node, scope)
            "boolean_operator" -> {
                // Both sides are always evaluated, without short-circuiting, so effects on the
                // right are recorded even when the left decides; the result is known only when
                // both are Bool.
                val left = node.child("left")?.let { evaluateExpression(it, scope) }
                val right = node.child("right")?.let { evaluateExpression(it, scope) }
                val operator = sourceBetween(node.child("left"), node.child("right"))
                if (left is PyValue.Bool && right is PyValue.Bool) {
                    PyValue.Bool(if (operator == "and") left.value && right.value else left.value || right.value)
                } else {
                    PyValue.Unknown
                }
            }
            "conditional_expression" -> {
                // The three parts are value, condition and alternative in source order, as in `a
                // if c else b`; a known condition evaluates only the chosen side.
                val parts = node.children.filterNot { it.isExtra }
                if (parts.size != 3) return PyValue.Unknown
                when (val condition = evaluateExpression(parts[1], scope)) {
                    is PyValue.Bool -> evaluateExpression(if (condition.value) parts[0] else parts[2], scope)
                    else -> {
                        // With an undecided condition both sides are evaluated isolated, so their
                        // effects count as uncertain, and the result is Unknown.
                        runIsolated(scope) {
                            evaluateExpression(parts[0], scope)
                            evaluateExpression(parts[2], scope)
                        }
                        PyValue.Unknown
                    }
                }
            }
            "assignment" -> evaluateAssignment(node, scope)
            "augmented_assignment" -> {
                val target = node.child("left") ?: return PyValue.Unknown
                val operandNode = node.child("right")
                val operand = operandNode?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
                // Only += is computed, through addValues; for example x = Num(2) then `x += 3`
                // gives Num(5). Any other operator stores Unknown into the target. The right side
                // is evaluated before the target is read.
                val value = if (sourceBetween(target, operandNode) == "+=") {
                    addValues(evaluateExpression(target, scope), operand)
                } else {
                    PyValue.Unknown
                }
                assignTarget(target, value, scope)
                value
            }
            "named_expression" -> {
                val value = node.child("value")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
                // The walrus binds in the current scope and returns the value, so it can feed a
                // surrounding condition.
                node.child("name")?.let { assignTarget(it, value, scope) }
                value
            }
            "parenthesized_expression" -> node.children.firstOrNull { !it.isExtra }?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
            "comment", "lambda" -> PyValue.Unknown
            "await", "keyword_argument" -> node.children.lastOrNull()?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
            else -> {
                // Any other node kind, such as a dict or a comprehension, has its children
                // evaluated isolated for their effects and gives Unknown.
                runIsolated(scope) { node.children.forEach { evaluateExpression(it, scope) } }
                PyValue.Unknown
            }
        }
    }

    private fun evaluateSequence(node: SyntaxNode, scope: Scope): PyValue {
        // All elements are evaluated even when the result turns out Unknown, so their effects are
        // still recorded; `[1, *xs]` gives Unknown because of the splat.
        val values = node.children.filterNot { it.isExtra }.map { evaluateExpression(it, scope) }
        return if (node.children.any { it.type == "list_splat" }) PyValue.Unknown else PyValue.Seq(values)
    }

    private fun evaluateAssignment(node: SyntaxNode, scope: Scope): PyValue {
        // The right side is evaluated before the target, and the value is returned, so `a = b = 1`
        // binds both names to Num(1) through the nested assignment.
        val value = node.child("right")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
        node.child("left")?.let { assignTarget(it, value, scope) }
        return value
    }

    private fun assignTarget(node: SyntaxNode, value: PyValue, scope: Scope) {
        when (node.type) {
            "identifier" -> {
                (value as? OpenRequest)?.closed = true
                // A file bound to a name is marked closed, so its writes are buffered and flushed
                // at close() or at the end of the run instead of after each write.
                scope.variables[text(node)] = value
            }
            "attribute" -> {
                // An open file kept on an instance is marked closed too, as when bound to a name.
                (value as? OpenRequest)?.closed = true
                val owner = node.child("object")?.let { evaluateExpression(it, scope) }
                val property = node.child("attribute")?.let(::text)
                // Only Instance owners store the attribute; an attribute set on any other value,
                // or a subscript target, is dropped.
                if (owner is PyValue.Instance && property != null) owner.values[property] = value
            }
            "pattern_list", "tuple_pattern", "list_pattern", "expression_list", "list", "tuple" -> {
                assignSequence(node, value, scope)
            }
            "parenthesized_expression" -> node.children.firstOrNull()?.let { assignTarget(it, value, scope) }
            else -> {}
        }
    }

    /**
     * Values are spread over targets only when the value is a Seq of exactly the same length;
     * otherwise every target becomes Unknown. For example `a, b = [1, 2]` binds 1 and 2, while `a,
     * b = [1, 2, 3]` leaves both Unknown.
     */
    private fun assignSequence(node: SyntaxNode, value: PyValue, scope: Scope) {
        val targets = node.children.filterNot { it.isExtra }
        val values = (value as? PyValue.Seq)?.items?.takeIf { it.size == targets.size }
        targets.forEachIndexed { index, target -> assignTarget(target, values?.get(index) ?: PyValue.Unknown, scope) }
    }

    private fun evaluateBinaryOp(node: SyntaxNode, scope: Scope): PyValue {
        val leftNode = node.child("left") ?: return PyValue.Unknown
        val rightNode = node.child("right") ?: return PyValue.Unknown
        val left = evaluateExpression(leftNode, scope)
        val right = evaluateExpression(rightNode, scope)
        // The operator is read from the source between the operands. Num subtraction and addition
        // are Long arithmetic, which wraps on overflow. For a PathValue, `Path("a") / "b"` gives
        // "a/b", and an absolute right side such as "/x" replaces the left.
        return when (sourceBetween(leftNode, rightNode)) {
            "+" -> addValues(left, right)
            "-" -> (left as? PyValue.Num)?.let { a -> (right as? PyValue.Num)?.let { b -> PyValue.Num(a.value - b.value) } }
                ?: PyValue.Unknown
            "/" -> when (left) {
                is PyValue.PathValue -> PyValue.PathValue(joinPaths(listOf(left.value, textOf(right) ?: return PyValue.Unknown)))
                else -> PyValue.Unknown
            }
            else -> PyValue.Unknown
        }
    }

    /**
     * Addition is modelled for two numbers, two strings or two sequences of the same kind; mixed
     * kinds give Unknown.
     */
    private fun addValues(left: PyValue, right: PyValue): PyValue = when {
        left is PyValue.Num && right is PyValue.Num -> PyValue.Num(left.value + right.value)
        left is PyValue.Str && right is PyValue.Str -> PyValue.Str(left.value + right.value)
        left is PyValue.Seq && right is PyValue.Seq -> PyValue.Seq(left.items + right.items)
        else -> PyValue.Unknown
    }

    private fun evaluateComparison(node: SyntaxNode, scope: Scope): PyValue {
        val children = node.children.filterNot { it.isExtra }
        // A chained comparison such as `a < b < c` has more than two operand children; its parts
        // are evaluated for effects and the result is Unknown.
        if (children.size != 2) return children.forEach { evaluateExpression(it, scope) }.let { PyValue.Unknown }
        val left = evaluateExpression(children[0], scope)
        val right = evaluateExpression(children[1], scope)
        // Runs of whitespace collapse to one space, so "not   in" still matches "not in".
        val operator = sourceBetween(children[0], children[1]).replace(Regex("\\s+"), " ")
        // Mixed kinds give Unknown rather than False, so `1 == "1"` leaves an if undecided; for
        // strings, `"a" in "abc"` gives Bool(true).
        return when {
            left is PyValue.Num && right is PyValue.Num -> when (operator) {
                "==" -> PyValue.Bool(left.value == right.value)
                "!=" -> PyValue.Bool(left.value != right.value)
                "<" -> PyValue.Bool(left.value < right.value)
                "<=" -> PyValue.Bool(left.value <= right.value)
                ">" -> PyValue.Bool(left.value > right.value)
                ">=" -> PyValue.Bool(left.value >= right.value)
                else -> PyValue.Unknown
            }
            left is PyValue.Str && right is PyValue.Str -> when (operator) {
                "==" -> PyValue.Bool(left.value == right.value)
                "!=" -> PyValue.Bool(left.value != right.value)
                "in" -> PyValue.Bool(right.value.contains(left.value))
                "not in" -> PyValue.Bool(!right.value.contains(left.value))
                else -> PyValue.Unknown
            }
            else -> PyValue.Unknown
        }
    }

    private fun evaluateSubscript(node: SyntaxNode, scope: Scope): PyValue {
        val value = node.child("value")?.let { evaluateExpression(it, scope) } ?: return PyValue.Unknown
        val subscript = node.child("subscript") ?: return PyValue.Unknown
        if (subscript.type == "slice") {
            // Slices are computed only on strings; a slice of anything else evaluates its bounds
            // for effects and gives Unknown.
            val string = (value as? PyValue.Str)?.value ?: return subscript.children.forEach { evaluateExpression(it, scope) }.let { PyValue.Unknown }
            val raw = source.bytes.copyOfRange(subscript.startOffset, subscript.endOffset).toString(Charsets.UTF_8)
            // Exactly one colon is required, so a step such as `s[::2]` gives Unknown.
            if (raw.count { it == ':' } != 1) return PyValue.Unknown
            val separator = subscript.startOffset + raw.indexOf(':')
            var start: Long? = 0L
            var end: Long? = string.length.toLong()
            // Bounds before the colon set the start, the rest set the end.
            for (child in subscript.children) {
                // A bound that is not a Num makes its side null and the whole slice Unknown. For
                // example "hello"[1:-1] clamps -1 to 4 over 5 code points and gives "ell".
                val bound = (evaluateExpression(child, scope) as? PyValue.Num)?.value
                if (child.endOffset <= separator) start = bound else end = bound
            }
            val length = string.codePointCount(0, string.length)
            val startIndex = (start ?: return PyValue.Unknown).clampIndex(length)
            val endIndex = (end ?: return PyValue.Unknown).clampIndex(length)
            return PyValue.Str(if (startIndex < endIndex) string.substring(string.offsetByCodePoints(0, startIndex), string.offsetByCodePoints(0, endIndex)) else "")
        }
        val index = evaluateExpression(subscript, scope) as? PyValue.Num ?: return PyValue.Unknown
        val sequence = value as? PyValue.Seq ?: return PyValue.Unknown
        // Negative indexes count from the end, so -1 on three items gives index 2; an index out of
        // range gives Unknown instead of an error. Indexing a string by number gives Unknown
        // because only Seq is handled.
        val actual = if (index.value < 0) sequence.items.size + index.value else index.value
        return sequence.items.getOrElse(actual.toInt()) { PyValue.Unknown }
    }

    /**
     * Python-style bound: a negative value is added to length, then the result is clamped to
     * 0..length; for length 5, -7 becomes 0 and 9 becomes 5.
     */
    private fun Long.clampIndex(length: Int): Int {
        val actual = if (this < 0) length + this else this
        return actual.coerceIn(0, length.toLong()).toInt()
    }

    private fun evaluateAttribute(node: SyntaxNode, scope: Scope): PyValue {
        val owner = node.child("object")?.let { evaluateExpression(it, scope) } ?: return PyValue.Unknown
        val access = node.child("attribute")?.let(::text) ?: return PyValue.Unknown
        // Instance attributes are read from the instance's own values only, so a class-level
        // attribute read through an instance is Unknown.
        if (owner is PyValue.Instance) return owner.values[access] ?: PyValue.Unknown
        val raw = (owner as? PyValue.PathValue)?.value ?: return PyValue.Unknown
        // Path.of can reject the text; that gives Unknown. For "/a/b", name is "b" and parent is
        // "/a"; "/" is its own parent and "b" has parent ".".
        val pathValue = runCatching { Path.of(raw) }.getOrElse { return PyValue.Unknown }
        return when (access) {
            "name" -> PyValue.Str(pathValue.fileName?.toString().orEmpty())
            "parent" -> PyValue.PathValue(pathValue.parent?.toString() ?: if (pathValue.isAbsolute) pathValue.toString() else ".")
            else -> PyValue.Unknown
        }
    }

    private fun evaluateCall(node: SyntaxNode, scope: Scope): PyValue {
        val functionNode = node.child("function") ?: return PyValue.Unknown
        val argumentNodes = node.child("arguments")?.children.orEmpty().filterNot { it.isExtra }
        // A plain name becomes its bound value, else its import alias, else the bare name, which
        // is how builtins like open and print are matched. An attribute chain over unbound names
        // becomes a dotted string such as "os.path.join"; otherwise the owner is evaluated and
        // paired with the method name.
        val callee: Any = when (functionNode.type) {
            "identifier" -> text(functionNode).let { name -> lookupName(name, scope) ?: importAliases[name] ?: name }
            "attribute" -> dottedName(functionNode.child("object"), scope)?.let { "$it.${functionNode.child("attribute")?.let(::text).orEmpty()}" }
                ?: Pair(functionNode.child("object")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown, functionNode.child("attribute")?.let(::text).orEmpty())
            else -> evaluateExpression(functionNode, scope)
        }
        val positional = ArrayList<PyValue>()
        val keywords = HashMap<String, PyValue>()
        // Arguments are evaluated in order for their effects; keywords are stored by name.
        var dynamicSplat = false
        for (argumentNode in argumentNodes) {
            when (argumentNode.type) {
                "keyword_argument" -> argumentNode.child("name")?.let { name ->
                    keywords[text(name)] = argumentNode.child("value")?.let { evaluateExpression(it, scope) } ?: PyValue.Unknown
                }
                "list_splat", "dictionary_splat" -> {
                    dynamicSplat = true
                    evaluateExpression(argumentNode, scope)
                }
                else -> positional += evaluateExpression(argumentNode, scope)
            }
        }
        // With a splat among the arguments the call returns Unknown here, so no function, builtin
        // or method body runs for it.
        if (dynamicSplat) return PyValue.Unknown
        // Open files passed to unknown code may be written in ways that cannot be tracked.
        if (callee is String && callee != "print" || callee is Pair<*, *> && callee.first !is PyValue.Instance) {
            ((positional + keywords.values).forEach { if (it is OpenRequest && it.isWriteMode) it.buffer = null })
        }
        // Any other callee value, such as a Str or Unknown, gives Unknown.
        return when (callee) {
            is PyValue.FunctionValue -> invokeFunction(callee, positional, keywords)
            is PyValue.ClassValue -> instantiateClass(callee, positional, keywords)
            is String -> callBuiltin(callee, positional, keywords)
            is Pair<*, *> -> callMethod(callee.first as PyValue, callee.second as String, positional, keywords)
            else -> PyValue.Unknown
        }
    }

    /**
     * A name bound as a variable yields null, so the caller treats the expression as a method call
     * on a value; with `import os.path as p`, `p.join` resolves to "os.path.join".
     */
    private fun dottedName(node: SyntaxNode?, scope: Scope): String? = when (node?.type) {
        "identifier" -> text(node).let { name -> if (lookupName(name, scope) == null) importAliases[name] ?: name else null }
        "attribute" -> dottedName(node.child("object"), scope)?.let { "$it.${node.child("attribute")?.let(::text) ?: return null}" }
        else -> null
    }

    /**
     * Only the current scope and the global scope are searched; a nested function does not see its
     * enclosing function's locals.
     */
    private fun lookupName(name: String, scope: Scope): PyValue? = scope.variables[name] ?: globalScope.variables[name]

    /**
     * Operators are recovered this way from the bytes between two nodes, trimmed; for `a  +  b`
     * the result is "+". A missing node or overlapping offsets give an empty string.
     */
    private fun sourceBetween(left: SyntaxNode?, right: SyntaxNode?): String {
        if (left == null || right == null) return ""
        return String(source.bytes, left.endOffset, (right.startOffset - left.endOffset).coerceAtLeast(0), Charsets.UTF_8).trim()
    }

    private fun invokeFunction(function: PyValue.FunctionValue, args: List<PyValue>, kwargs: Map<String, PyValue>): PyValue {
        if (callDepth >= 32) {
            effects.setComplete(false)
            return PyValue.Unknown
        }
        val local = Scope()
        var positionalIndex = 0
        // Parameters are bound in order: the positional argument at the same index, else a keyword
        // of that name, else the default evaluated in the global scope, else Unknown. For `def
        // f(a, b=2)` called as f(1), a is Num(1) and b is Num(2).
        for (parameter in function.node.child("parameters")?.children.orEmpty()) {
            val name = when (parameter.type) {
                "identifier" -> text(parameter)
                "typed_parameter" -> parameter.children.firstOrNull { it.type == "identifier" }?.let(::text)
                "default_parameter", "typed_default_parameter" -> parameter.child("name")?.let(::text)
                else -> null
            } ?: continue
            local.variables[name] = args.getOrNull(positionalIndex)
                ?: kwargs[name]
                ?: parameter.child("value")?.let { evaluateExpression(it, globalScope) }
                ?: PyValue.Unknown
            positionalIndex++
        }
        val wasSure = sure
        val wasBreakPending = breakPending
        breakPending = false
        callDepth++
        return try {
            // The body runs with the caller's certainty; falling off the end gives Unknown, and a
            // return from uncertain code also gives Unknown because the value may differ.
            function.node.child("body")?.let { executeBlock(it, local) }
            PyValue.Unknown
        } catch (signal: ReturnSignal) {
            if (local.tainted) PyValue.Unknown else signal.value
        } finally {
            // Certainty and breakPending are restored, so uncertainty inside the function body
            // does not carry over to the caller, unless an exit may have ended the script.
            callDepth--
            sure = wasSure && !exitPending
            breakPending = wasBreakPending
        }
    }

    private fun instantiateClass(cls: PyValue.ClassValue, args: List<PyValue>, kwargs: Map<String, PyValue>): PyValue {
        val instance = PyValue.Instance(cls)
        // Registered so runIsolated can track attribute changes on it. __init__ gets the instance
        // as its first argument, and its return value is ignored.
        instances += instance
        (cls.entries["__init__"] as? PyValue.FunctionValue)?.let { initializer ->
            invokeFunction(initializer, listOf(instance) + args, kwargs)
        }
        return instance
    }

    /**
     * Position wins over keyword, as in open(path, mode=...).
     */
    private fun argumentOrKeyword(args: List<PyValue>, kwargs: Map<String, PyValue>, position: Int, name: String): PyValue? =
        args.getOrNull(position) ?: kwargs[name]

    /**
     * Only Str counts; a PathValue argument gives null here.
     */
    private fun stringArgument(args: List<PyValue>, position: Int): String? = (args.getOrNull(position) as? PyValue.Str)?.value

    private fun callBuiltin(name: String, args: List<PyValue>, kwargs: Map<String, PyValue>): PyValue {
        // If os.chdir gets a path that cannot be resolved, cwd becomes null and os.getcwd gives
        // Unknown from then on. os.path.join needs every positional part to be known and ignores
        // keywords. dirname of "a/b/c" is "a/b", of "/c" is "/", and of "c" is "".
        return when (name) {
            "open", "io.open" -> openFile(argumentOrKeyword(args, kwargs, 0, "file"), argumentOrKeyword(args, kwargs, 1, "mode"))
            "os.chdir" -> PyValue.Unknown.also { cwd = toPath(argumentOrKeyword(args, kwargs, 0, "path")) }
            "os.getcwd" -> cwd?.let { PyValue.Str(it.toString()) } ?: PyValue.Unknown
            "os.system" -> PyValue.Unknown.also { textOf(argumentOrKeyword(args, kwargs, 0, "command"))?.let { processRunner.runScript(it, ShellEnv(cwd), sure) } ?: effects.setComplete(false) }
            "subprocess.run", "subprocess.call", "subprocess.check_call", "subprocess.check_output", "subprocess.Popen" ->
                PyValue.Unknown.also { runSubprocess(argumentOrKeyword(args, kwargs, 0, "args"), kwargs) }
            "shutil.rmtree" -> PyValue.Unknown.also { toPath(argumentOrKeyword(args, kwargs, 0, "path"))?.let { effects.recordDelete(it, true, sure) } ?: effects.setComplete(false) }
            "os.remove", "os.unlink" -> PyValue.Unknown.also { toPath(argumentOrKeyword(args, kwargs, 0, "path"))?.let { effects.recordDelete(it, false, sure) } ?: effects.setComplete(false) }
            "os.rename", "os.replace", "shutil.move" -> PyValue.Unknown.also {
                // Only shutil.move resolves the target into an existing destination directory;
                // os.rename and os.replace take the destination as given.
                copyOrMove(argumentOrKeyword(args, kwargs, 0, "src"), argumentOrKeyword(args, kwargs, 1, "dst"), false, name != "os.rename" && name != "os.replace")
            }
            "shutil.copy", "shutil.copy2", "shutil.copyfile", "shutil.copytree" -> PyValue.Unknown.also {
                // shutil.copy and copy2 may copy into a destination directory, while copyfile and
                // copytree take the destination as given.
                copyOrMove(argumentOrKeyword(args, kwargs, 0, "src"), argumentOrKeyword(args, kwargs, 1, "dst"), true, name != "shutil.copyfile" && name != "shutil.copytree")
            }
            "os.path.join" -> args.map(::textOf).takeIf { it.all { value -> value != null } }?.let { PyValue.Str(joinPaths(it.filterNotNull())) } ?: PyValue.Unknown
            "os.path.dirname" -> textOf(argumentOrKeyword(args, kwargs, 0, "p"))?.let { it.substringBeforeLast('/', "").ifEmpty { if (it.startsWith("/")) "/" else "" } }?.let(PyValue::Str) ?: PyValue.Unknown
            "os.path.basename" -> textOf(argumentOrKeyword(args, kwargs, 0, "p"))?.substringAfterLast('/')?.let(PyValue::Str) ?: PyValue.Unknown
            "os.path.abspath", "os.path.realpath", "os.path.normpath" -> toPath(argumentOrKeyword(args, kwargs, 0, "path"))?.toString()?.let(PyValue::Str) ?: PyValue.Unknown
            "Path", "PurePath", "pathlib.Path", "pathlib.PurePath", "PosixPath", "pathlib.PosixPath" ->
                args.map(::textOf).takeIf { it.all { value -> value != null } }
                    ?.let { PyValue.PathValue(joinPaths(it.filterNotNull()).ifEmpty { "." }) } ?: PyValue.Unknown
            "Path.cwd", "pathlib.Path.cwd" -> cwd?.let { PyValue.PathValue(it.toString()) } ?: PyValue.Unknown
            "str" -> args.singleOrNull()?.let { value ->
                val text = textOf(value) ?: (value as? PyValue.Num)?.value?.toString()
                text?.let(PyValue::Str)
            } ?: PyValue.Unknown
            "exit", "quit", "sys.exit" -> throw ExitSignal()
            "print" -> PyValue.Unknown.also {
                val file = kwargs["file"] as? OpenRequest ?: return@also
                if (!file.isWriteMode) return@also
                val separator = if (kwargs.containsKey("sep")) (kwargs["sep"] as? PyValue.Str)?.value else " "
                val end = if (kwargs.containsKey("end")) (kwargs["end"] as? PyValue.Str)?.value else "\n"
                val values = args.map { value -> when (value) {
                    is PyValue.Str -> value.value
                    is PyValue.PathValue -> value.value
                    is PyValue.Num -> value.value.toString()
                    is PyValue.Bool -> if (value.value) "True" else "False"
                    else -> null
                } }
                val content = file.buffer
                if (content == null || separator == null || end == null || !values.all { value -> value != null }) {
                    file.buffer = null
                } else {
                    content.append(values.joinToString(separator)).append(end)
                }
                // A file bound to a name is flushed later; an unbound one is flushed right after
                // this print.
                if (!file.closed) flushFile(file)
            }
            else -> PyValue.Unknown
        }
    }

    /**
     * An explicit cwd keyword that cannot be resolved marks the log incomplete and runs nothing.
     */
    private fun runSubprocess(target: PyValue?, kwargs: Map<String, PyValue>) {
        val workingDirectory = if (kwargs.containsKey("cwd")) toPath(kwargs["cwd"]) else cwd
        val shell = (kwargs["shell"] as? PyValue.Bool)?.value == true
        val script = textOf(target)
        if (kwargs.containsKey("cwd") && workingDirectory == null) {
            effects.setComplete(false)
            return
        }
        // An argument list of only text is passed on as separate words; a single string runs only
        // with shell=True, and every other form marks the log incomplete.
        if (target is PyValue.Seq && target.items.all { it is PyValue.Str || it is PyValue.PathValue }) {
            processRunner.runCommand(target.items.mapNotNull(::textOf), ShellEnv(workingDirectory), sure)
            return
        }
        if (shell && script != null) processRunner.runScript(script, ShellEnv(workingDirectory), sure) else effects.setComplete(false)
    }

    /**
     * Both paths must resolve or the log is marked incomplete. The destination is treated as a
     * directory to copy or move into only when intoDirectory is set and the EffectLog reports the
     * destination as affected.
     */
    private fun copyOrMove(source: PyValue?, destination: PyValue?, copy: Boolean, intoDirectory: Boolean) {
        val sourcePath = toPath(source)
        val destinationPath = toPath(destination)
        if (sourcePath == null || destinationPath == null) {
            effects.setComplete(false)
            return
        }
        val target = PathResolver.resolveTarget(sourcePath, destinationPath, intoDirectory && effects.isAffected(destinationPath))
        if (copy) effects.recordCopy(sourcePath, target, sure) else effects.recordMove(sourcePath, target, sure)
    }

    private fun openFile(pathValue: PyValue?, modeValue: PyValue?): PyValue {
        val path = toPath(pathValue)
        // A missing mode means "r"; a mode that is not a Str becomes null.
        val mode = if (modeValue == null) "r" else (modeValue as? PyValue.Str)?.value
        if (path == null || mode == null) {
            // An unresolved path or mode marks the log incomplete only when the mode could write,
            // that is it contains w, a, x or + or is unknown; a read of an unknown path just gives
            // Unknown.
            if (mode?.any { it in "wax+" } ?: true) effects.setComplete(false)
            return PyValue.Unknown
        }
        effects.mention(path)
        // The request captures certainty at open time, and flushFile records its write with that
        // certainty rather than the certainty at the write call.
        val request = OpenRequest(path, mode, sure)
        if (request.isWriteMode) {
            // Binary and read-plus modes keep the file tracked but make its content unknown from
            // the start.
            if (mode.contains('b') || (mode.contains('+') && mode.contains('r'))) request.buffer = null
            openFiles += request
        }
        return request
    }

    /**
     * Each request is recorded at most once; a read-only request is only marked flushed. In append
     * mode the existing text read through the EffectLog is prefixed, so a file holding "x"
     * appended with "y" is recorded as "xy", and an unknown part on either side gives null
     * content.
     */
    private fun flushFile(request: OpenRequest) {
        if (request.flushed) return
        request.flushed = true
        if (!request.isWriteMode) return
        val writtenContent = request.buffer?.toString()
        val finalContent = if (request.mode.contains('a')) {
            writtenContent?.let { effects.readText(request.path)?.plus(it) }
        } else {
            writtenContent
        }
        effects.recordWrite(request.path, finalContent, request.sure)
    }

    private fun callMethod(target: PyValue, name: String, args: List<PyValue>, kwargs: Map<String, PyValue>): PyValue {
        return when (target) {
            is PyValue.Instance -> {
                // An instance attribute shadows the class entry; only a FunctionValue is called,
                // with the instance prepended as self.
                val function = (target.values[name] ?: target.cls.entries[name]) as? PyValue.FunctionValue
                if (function == null) PyValue.Unknown else invokeFunction(function, listOf(target) + args, kwargs)
            }
            is PyValue.Str -> callStringMethod(target.value, name, args)
            is PyValue.PathValue -> callPathMethod(target.value, name, args, kwargs)
            is OpenRequest -> when (name) {
                "write" -> PyValue.Unknown.also {
                    val content = args.firstOrNull() as? PyValue.Str
                    // A write argument that is not a Str makes the whole buffer unknown; later
                    // writes then append nothing.
                    content?.let { target.buffer?.append(it.value) } ?: run { target.buffer = null }
                    if (!target.closed) flushFile(target)
                }
                "writelines" -> PyValue.Unknown.also {
                    val lines = (args.firstOrNull() as? PyValue.Seq)?.items
                    // Lines are appended with no separator, as in Python; any non-string item
                    // makes the buffer unknown.
                    lines?.takeIf { list -> list.all { item -> item is PyValue.Str } }
                        ?.forEach { line -> target.buffer?.append((line as PyValue.Str).value) }
                        ?: run { target.buffer = null }
                    if (!target.closed) flushFile(target)
                }
                "close" -> PyValue.Unknown.also { flushFile(target) }
                "read" -> if (target.isWriteMode && !target.mode.contains('+')) PyValue.Unknown else effects.readText(target.path)?.let(PyValue::Str) ?: PyValue.Unknown
                "seek", "truncate" -> PyValue.Unknown.also { if (target.isWriteMode) target.buffer = null }
                else -> PyValue.Unknown
            }
            // A write_text, write_bytes or unlink on an unresolved value is a file effect with no
            // known path, so the log is marked incomplete.
            PyValue.Unknown -> PyValue.Unknown.also { if (name in writeMethods) effects.setComplete(false) }
            else -> PyValue.Unknown
        }
    }

    private fun callStringMethod(value: String, name: String, args: List<PyValue>): PyValue {
        return when (name) {
            "startswith", "endswith", "strip", "lstrip", "rstrip", "replace", "find", "rfind", "index", "rindex",
            "join", "lower", "upper" -> when (name) {
                "startswith" -> stringArgument(args, 0)?.let { PyValue.Bool(value.startsWith(it)) } ?: PyValue.Unknown
                "endswith" -> stringArgument(args, 0)?.let { PyValue.Bool(value.endsWith(it)) } ?: PyValue.Unknown
                "join" -> (args.firstOrNull() as? PyValue.Seq)?.items?.map { (it as? PyValue.Str)?.value }
                    ?.takeIf { values -> values.all { it != null } }
                    ?.filterNotNull()?.joinToString(value)?.let(PyValue::Str) ?: PyValue.Unknown
                "lower" -> PyValue.Str(value.lowercase())
                "upper" -> PyValue.Str(value.uppercase())
                "replace" -> {
                    val old = stringArgument(args, 0) ?: return PyValue.Unknown
                    val new = stringArgument(args, 1) ?: return PyValue.Unknown
                    // A missing count means replace all; a count that is not a Num gives Unknown.
                    val count = args.getOrNull(2)?.let { (it as? PyValue.Num)?.value ?: return PyValue.Unknown } ?: -1L
                    PyValue.Str(value.replaceLimited(old, new, count))
                }
                "strip", "lstrip", "rstrip" -> {
                    // With no argument, characters that are Java whitespace or space characters
                    // are stripped; with a Str, its code points are stripped, so
                    // "xxhixx".strip("x") gives "hi". Any other argument gives Unknown.
                    val textValue = if (args.isEmpty()) null else stringArgument(args, 0) ?: return PyValue.Unknown
                    val characters = textValue?.codePoints()?.toArray()?.toSet()
                    PyValue.Str(value.stripChars(name != "rstrip", name != "lstrip") {
                        it in (characters ?: setOf()) || (characters == null && Character.isWhitespace(it)) || (characters == null && Character.isSpaceChar(it))
                    })
                }
                "find", "rfind" -> stringArgument(args, 0)?.let { text ->
                    val index = if (name == "find") value.indexOf(text) else value.lastIndexOf(text)
                    // The result is a code-point index, and a miss gives -1 as in Python.
                    PyValue.Num(value.codePointIndex(index))
                } ?: PyValue.Unknown
                "index", "rindex" -> stringArgument(args, 0)?.let { text ->
                    val index = if (name == "index") value.indexOf(text) else value.lastIndexOf(text)
                    // A miss gives Unknown rather than a raised error.
                    if (index < 0) PyValue.Unknown else PyValue.Num(value.codePointIndex(index))
                } ?: PyValue.Unknown
                else -> PyValue.Unknown
            }
            else -> PyValue.Unknown
        }
    }

    private fun callPathMethod(value: String, name: String, args: List<PyValue>, kwargs: Map<String, PyValue>): PyValue {
        // The resolved path may be null when PathResolver cannot resolve it; effect-recording
        // methods then mark the log incomplete.
        val path = PathResolver.resolveAgainst(cwd, value)
        return when (name) {
            "joinpath" -> args.map(::textOf).takeIf { it.all { part -> part != null } }
                ?.let { PyValue.PathValue(joinPaths(listOf(value) + it.filterNotNull())) } ?: PyValue.Unknown
            "with_name" -> (args.firstOrNull() as? PyValue.Str)?.value
                ?.let { replaceFileName(value, it) }?.let(PyValue::PathValue) ?: PyValue.Unknown
            "with_suffix" -> (args.firstOrNull() as? PyValue.Str)?.value?.let { suffix ->
                value.substringAfterLast('/').stripSuffix()?.let { stem -> replaceFileName(value, stem + suffix) }
            }?.let(PyValue::PathValue) ?: PyValue.Unknown
            "resolve", "absolute" -> path?.toString()?.let(PyValue::PathValue) ?: PyValue.Unknown
            "read_text" -> path?.let(effects::readText)?.let(PyValue::Str) ?: PyValue.Unknown
            "write_text" -> PyValue.Unknown.also {
                // The text comes from the first positional argument or the data keyword; anything
                // not a Str records null content. write_bytes always records null content.
                if (path == null) effects.setComplete(false)
                else effects.recordWrite(path, (args.firstOrNull() ?: kwargs["data"] as? PyValue.Str)?.let { value -> (value as? PyValue.Str)?.value }, sure)
            }
            "write_bytes" -> PyValue.Unknown.also { if (path == null) effects.setComplete(false) else effects.recordWrite(path, null, sure) }
            "unlink" -> PyValue.Unknown.also { if (path == null) effects.setComplete(false) else effects.recordDelete(path, false, sure) }
            "rename", "replace" -> PyValue.Unknown.also {
                // A rename is a move whose target is taken as given, never resolved into a
                // directory.
                copyOrMove(PyValue.PathValue(value), args.firstOrNull() ?: kwargs["target"], false, false)
            }
            "open" -> openFile(PyValue.PathValue(value), args.firstOrNull() ?: kwargs["mode"])
            else -> PyValue.Unknown
        }
    }

    /**
     * Parts are joined left to right: an absolute part restarts the result and a slash is added
     * only when missing, so ["a", "b/", "c"] gives "a/b/c".
     */
    private fun joinPaths(parts: List<String>): String = parts.fold("") { result, part ->
        when {
            part.startsWith("/") -> part
            result.isEmpty() -> part
            result.endsWith("/") -> result + part
            else -> "$result/$part"
        }
    }

    /**
     * Strings and paths both count as text; every other value gives null.
     */
    private fun textOf(value: PyValue?): String? = when (value) {
        is PyValue.Str -> value.value
        is PyValue.PathValue -> value.value
        else -> null
    }

    /**
     * Non-text values give null; otherwise the text is resolved against the current cwd by
     * PathResolver.
     */
    private fun toPath(value: PyValue?): Path? = textOf(value)?.let { PathResolver.resolveAgainst(cwd, it) }

    /**
     * Drops the last extension: "a.tar.gz" gives "a.tar", a leading dot as in ".bashrc" keeps the
     * whole name, and a trailing dot gives null.
     */
    private fun String.stripSuffix(): String? {
        if (endsWith(".")) return null
        val dot = lastIndexOf('.')
        return if (dot > 0) substring(0, dot) else this
    }

    /**
     * Swaps the last path segment, so "dir/a.txt" with "b.txt" gives "dir/b.txt"; an empty, "." or
     * ".." last segment, or a new name that is empty or contains a slash, gives null.
     */
    private fun replaceFileName(path: String, name: String): String? {
        val fileName = path.substringAfterLast('/')
        if (fileName.isEmpty() || fileName == "." || fileName == ".." || name.isEmpty() || '/' in name) return null
        return path.dropLast(fileName.length) + name
    }

    /**
     * Turns a UTF-16 index into a code-point index, so a surrogate pair before the match counts
     * once; -1 stays -1.
     */
    private fun String.codePointIndex(charIndex: Int): Long = if (charIndex < 0) -1L else substring(0, charIndex).codePointCount(0, charIndex).toLong()

    /**
     * Moves over whole code points from each requested end until remove rejects one.
     */
    private fun String.stripChars(leading: Boolean, trailing: Boolean, remove: (Int) -> Boolean): String {
        var start = 0
        var end = length
        if (leading) while (start < end && remove(codePointAt(start))) start += Character.charCount(codePointAt(start))
        if (trailing) while (end > start && remove(codePointBefore(end))) end -= Character.charCount(codePointBefore(end))
        return substring(start, end)
    }

    /**
     * A negative count replaces every occurrence and zero returns the string unchanged.
     */
    private fun String.replaceLimited(old: String, new: String, count: Long): String {
        if (count == 0L) return this
        // An empty pattern inserts the replacement before each code point and at the end, up to
        // count; "ab" gives "-a-b-" for all and "-a-b" for a count of 2.
        if (old.isEmpty()) {
            val result = StringBuilder()
            var replaced = 0L
            for (codePoint in codePoints()) {
                if (count < 0 || replaced < count) {
                    result.append(new)
                    replaced++
                }
                result.appendCodePoint(codePoint)
            }
            if (count < 0 || replaced < count) result.append(new)
            return result.toString()
        }
        val result = StringBuilder()
        var searchFrom = 0
        var replaced = 0L
        // Matches are found left to right without overlap, so "aaa" with "aa" replaced by "b"
        // gives "ba".
        while (count < 0 || replaced < count) {
            val index = indexOf(old, searchFrom)
            if (index < 0) break
            result.append(this, searchFrom, index).append(new)
            searchFrom = index + old.length
            replaced++
        }
        result.append(this, searchFrom, length)
        return result.toString()
    }

    companion object {
        /**
         * Names bound by a wildcard import for each module; nothing else reads this map.
         */
        private val moduleFunctions = mapOf(
            "os" to listOf("remove", "unlink", "rename", "replace", "system", "chdir", "getcwd"),
            "os.path" to listOf("join", "abspath", "normpath", "realpath", "dirname", "basename"),
            "shutil" to listOf("rmtree", "move", "copy", "copy2", "copyfile", "copytree"),
            "subprocess" to listOf("run", "call", "check_call", "check_output", "Popen"),
            "pathlib" to listOf("Path", "PurePath", "PosixPath"),
            "io" to listOf("open")
        )
        /**
         * Method names that mark the log incomplete when called on an Unknown value.
         */
        private val writeMethods = setOf("write_text", "write_bytes", "unlink")
        /**
         * Decorators that turn a class method into Unknown in defineClass.
         */
        private val decoratorNames = setOf("staticmethod", "classmethod", "property")
    }
}
